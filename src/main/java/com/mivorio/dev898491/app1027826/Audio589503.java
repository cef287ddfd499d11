/*
 * Screen that lists one fixed playlist and drives its playback through a bound AudioService, with
 * play, pause, previous, next, shuffle, repeat and a seek bar. The playlist is either built at
 * once from resource arrays or, when expandable, loaded, expanded and saved in the background by
 * Audio589503_PlaylistManager, whose results come back as local broadcasts to
 * PlaylistManagerReceiver. Player state and position arrive as further broadcasts to
 * AudioServiceReceiver, which updates the controls only while isPlayingPlaylist reports that the
 * service holds this screen's playlist. The playlist field and audioService are the shared state
 * almost every method reads. Shuffle and repeat modes persist in shared preferences, and
 * track-info and set-as-sound requests run through managed dialogs, runtime permissions and helper
 * services.
 */
package com.mivorio.dev898491.app1027826;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

public class Audio589503 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    private static boolean initialized = true;

    /**
     * Static helper shared by all instances; isParentReachable asks it whether the parent screen
     * can be reached under the "material" key.
     */
    private static MivorioActivity.ActivityHelper parentChecker = new MivorioActivity.ActivityHelper();

    /**
     * Background cache reconciliation task. onStop cancels it and clears the reference, so its row
     * loop stops at the next isCancelled check.
     */
    private CacheSyncTask cacheTask;

    /**
     * Looked up lazily and toggled by updatePlayPauseButtons, which shows one of the two and hides
     * the other.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    private TextView titleView;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private Playlist playlist;

    /**
     * Set from the binder in playerConnection. onServiceDisconnected and onStop leave it in place;
     * only onDestroy clears it.
     */
    private AudioService audioService;
    /**
     * serviceBound becomes true once onServiceConnected has run, and bindPending covers the gap
     * between bindService and that callback. Together they keep onStart and playTrack from binding
     * twice, and onStop unbinds whenever either is set.
     */
    private boolean serviceBound = false;
    private boolean bindPending = false;

    /**
     * Filled in by cacheConnection. While it is null, the download and delete context actions fall
     * back to starting AudioCacheService with an intent.
     */
    private AudioCacheService cacheService;
    private boolean cacheBound;
    private CacheBinding.StatusListener boundService;

    /**
     * Refreshed from PodcastPreferences in each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Created on the thread that constructs the activity. showTrackInfo and the track-info failure
     * paths post their dialog work through it instead of running it inline.
     */
    private final Handler handler = new Handler();

    /**
     * Obtained in onCreate. The three receivers below are registered with it in onStart and
     * unregistered in onStop.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * Each receiver is non-null only while registered. onStart creates and registers one only when
     * its field is null, and onStop unregisters and nulls it, so a start after a stop registers
     * fresh receivers.
     */
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    /**
     * Feature switches read when the options and item context menus are built, and again when a
     * context action is chosen. An action whose switch is false is ignored even if its menu entry
     * arrives.
     */
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;

    /**
     * Last text passed to setTrackTitle, kept even while the title view is missing. It is saved
     * across recreation and compared with the no_track string to decide whether a stopped player
     * should blank the title.
     */
    private String statusText;

    /**
     * Managed dialog ids: 2 shows the filled track-info view, and 3 is the progress dialog whose
     * onPrepareDialog starts the info fetch.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * Vertical scroll of the track-info dialog. It is captured in onSaveInstanceState, restored in
     * onCreate, applied after layout in onPrepareDialog, and reset to 0 for each newly opened
     * info.
     */
    int trackInfoScrollY;

    /**
     * Texts shown in the track-info dialog. onPrepareDialog hides the heading, divider and value
     * of any field that is null or empty. They are saved and restored with the instance state, so
     * a rotated dialog keeps its content.
     */
    String trackTitle;
    String trackAlbum;
    String trackArtist;
    String trackYear;

    /**
     * trackShoutcast holds the multi-line stream summary built in showTrackInfo. It is blank
     * unless a live stream returned a non-empty result.
     */
    String trackShoutcast;
    String trackDescription;

    /**
     * Item whose info is being fetched, and the task fetching it. pendingItem survives recreation
     * as a Parcelable, so a restored progress dialog can start the fetch again. pendingTask is
     * cancelled when the progress dialog is cancelled and in onDestroy.
     */
    AudioItem pendingItem;
    InfoLoadTask pendingTask;
    /**
     * Compared by isNewHtml against a live item's url; when they are equal, onPrepareDialog skips
     * the network lookup and shows an empty result. It is volatile, so a write from another thread
     * is seen by the UI thread.
     */
    volatile String lastErrorText;

    /**
     * Whether the playlist comes from Audio589503_PlaylistManager rather than straight from
     * resource arrays. It decides the save in onStop and the reload in onRestart, and it is kept
     * across recreation.
     */
    private boolean playlistExpandable;
    /**
     * When true, the next service connection or playlist refresh starts track 0. onCreate resets
     * it to false, and the code that acts on it clears it afterwards.
     */
    private boolean pendingRefresh;

    /**
     * True between onRetainCustomNonConfigurationInstance and the next onPause.
     */
    private boolean retainingInstance;

    /**
     * refreshItem is the menu's refresh entry, or null when the menu has not been built or has no
     * refresh action. startProgressWhenReady records a request to show its progress that came
     * before the item existed. needRefreshAction decides whether the entry is kept at all. Both
     * flags are saved across recreation.
     */
    private MenuItem refreshItem;
    private boolean startProgressWhenReady;
    private boolean needRefreshAction;
    /**
     * True while the track-info dialog is meant to be open, and cleared by its OK and cancel
     * handlers. It decides whether onSaveInstanceState captures the scroll, and whether a playlist
     * load in onCreate uses the 24-hour limit.
     */
    boolean showingTrackInfo;

    /**
     * Last toolbar swatch color other than -1, applied as the music controls' background.
     */
    private int toolbarColor;

    /**
     * The value -1 means not yet set. onCreate replaces it once with the accent color, and the
     * share fallbacks pass it to ColorUtils.getAppName.
     */
    int defaultColor = -1;

    // Set as Sound
    private int pendingPermissionRequest = -1;
    /**
     * This field and pendingPermissionRequest remember which set-as-sound action (1 ringtone, 2
     * notification, 3 alarm) and which playlist row are waiting for a permission answer. -1 in
     * both means nothing is pending.
     */
    private int pendingTrackIndex = -1;

    /**
     * Runs a set-as-sound action once WRITE_EXTERNAL_STORAGE is granted. It first stores the
     * request. Then it either explains and asks, or asks directly with requestCode so
     * onRequestPermissionsResult can resume with pendingTrackIndex. If the permission is already
     * held, it maps 1, 2 and 3 to the ringtone, notification and alarm types and calls setAsSound
     * at once. Codes other than 1 to 3 do nothing but still clear the pending pair.
     */
    private void saveWithPermission(int requestCode, int trackIndex) {
        pendingPermissionRequest = requestCode;
        pendingTrackIndex = trackIndex;

        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {

            // When the platform advises a rationale, the request is sent only after the user
            // accepts the explanation. It reads pendingPermissionRequest, which still equals
            // requestCode at that point.
            if(ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        // showConfirmDialog gives this one listener to both buttons, so the button
                        // is told apart by which. Negative, or any other value, abandons the
                        // request.
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio589503.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionRequest);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingPermissionRequest = -1;
                                pendingTrackIndex = -1;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        pendingPermissionRequest = -1;
                        pendingTrackIndex = -1;
                    }
                });
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        } else {
            // Permission already held: run the action now and clear the pending pair, since no
            // permission callback will follow.
            switch (requestCode) {
                case 1:
                    setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }

            pendingPermissionRequest = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Resumes the set-as-sound action saved by saveWithPermission. An empty grantResults array,
     * which the platform delivers when the request is interrupted, counts as a denial. The pending
     * pair is cleared after every request code, including ones passed to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingPermissionRequest = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Return from the write-settings screen. resultCode is not consulted; canWriteSettings is read
     * again instead. If the grant is now present and both pending values are set, the stored
     * action re-enters saveWithPermission, which then checks the storage permission. Without the
     * grant the pending pair is dropped. The superclass always sees the result too.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_MANAGE_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingPermissionRequest != -1 && pendingTrackIndex != -1) {
                    saveWithPermission(pendingPermissionRequest, pendingTrackIndex);
                }
            } else {
                pendingPermissionRequest = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public String[] getParentClassNamesArray() {
        Resources res = getResources();
        return res.getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Builds the screen in a fixed order: inflate the controls, wire the buttons and the list,
     * restore saved state, then obtain the playlist, either by asking the manager service or by
     * building it in place. Service binding and broadcast receivers are left to onStart; results
     * from the manager service reach PlaylistManagerReceiver, which onStart registers.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio589503_activity_title);

        // The music controls come from a ViewStub. setInflatedId(View.NO_ID) keeps the id declared
        // in the inflated layout instead of replacing it.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Each control is wired only if the inflated layout contains it, and it routes its clicks
        // to onClick. Play and pause are kept in fields because updatePlayPauseButtons toggles
        // them later.
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }

        ImageButton nextButton = (ImageButton)findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }

        ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        // Later code dereferences recyclerView without null checks. The adapter itself is attached
        // by refreshPlaylistView once a playlist exists.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Set default color
        if (defaultColor == -1) {
            defaultColor = ColorUtils.getAccentColor(this);
        }

        // Set when the saved state holds an item whose info was still being fetched. Together with
        // showingTrackInfo, it makes the playlist load below pass 0 instead of the 24-hour limit.
        boolean gettingTrackInfo = false;

        // The keys read here must match those written in onSaveInstanceState, including the
        // "LastBad7Html" spelling. Missing strings come back null and missing booleans false.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastErrorText = savedInstanceState.getString("LastBad7Html");

            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                gettingTrackInfo = true;
            }

            trackTitle = savedInstanceState.getString("TrackInfoTitle");
            trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackArtist = savedInstanceState.getString("TrackInfoArtist");
            trackYear = savedInstanceState.getString("TrackInfoYear");
            trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // Pushes the restored status text into the title view right away rather than waiting
            // for the service's next report.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // AutoPlayTrack names a row to start once both the playlist and the service are ready; -1
        // means none. onServiceConnected or refreshPlaylistView consumes it, whichever finds both
        // present.
        Intent intent = this.getIntent();
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        pendingRefresh = false;

        // If the manager is already loading or expanding, no new request is sent, and the running
        // one's broadcast is left to deliver the playlist.
        if (!Audio589503_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio589503_track_types, R.array.Audio589503_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // The max age is 86400000 ms, that is 24 hours, on a plain start. It is 0 when the
                // track-info dialog is open or its fetch is being restored; for example, rotating
                // with the info dialog showing calls loadPlaylist(0L).
                boolean useMaxAge = (!(showingTrackInfo || gettingTrackInfo));
                loadPlaylist(useMaxAge ? 86400000L : 0L);
            } else {
                Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
                playlistExpander.storageKey = "Audio589503/playlist_1027826_898491_589503";
                playlistExpander = playlistExpander.withTracks(this, R.array.Audio589503_track_files, R.array.Audio589503_track_titles, R.array.Audio589503_track_descriptions, R.array.Audio589503_track_types);
                playlistExpander.loadMode = Playlist.LoadMode.AUTOMATIC;
                playlistExpander.shuffleMode = getSavedShuffleMode();
                playlistExpander.repeatMode = getSavedRepeatMode();
                playlistExpander.playlistId = this.getClass().getName();
                playlist = playlistExpander.build();

                refreshPlaylistView();
            }
        } else {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio589503_track_types, R.array.Audio589503_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Audio589503_PlaylistManager.isExpanding(this)) {
                showRefreshItem();
            }
        }

        // Volume keys adjust the music stream while this screen is in front.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadBanner(this, adLayout);

        // Records the current display rotation in displayRotationValue.
        WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        if (display != null) {
            int displayRotation = display.getRotation();
            displayRotationValue = displayRotation;
        }

        // -1 tells applyThemeColors to take the colors from the toolbar theme.
        applyThemeColors(-1);
    }

    /**
     * Colors the control icons and time texts. A color of -1 reads the text color of the toolbar
     * theme; if that theme attribute is missing, activeColor keeps its earlier value.
     * inactiveColor starts equal to activeColor and becomes the theme's secondary color when the
     * theme exists. Play, pause, prev, next and the three texts get the active color. Shuffle and
     * repeat get the inactive one until updateShuffleIcon and updateRepeatIcon recolor them by
     * mode.
     */
    private void applyThemeColors(int color) {
        if (color == -1) {
            // Use the toolbar theme's color
            int themeColorResId = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
            if (themeColorResId != 0) {
                color = ThemeUtils.getTextColor(ThemeUtils.createThemedContext(this, themeColorResId));
                activeColor = color;
            }
        } else {
            activeColor = color;
        }

        inactiveColor = activeColor;

        int colorResId = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
        if (colorResId != 0) {
            inactiveColor = ThemeUtils.getSecondaryColor(ThemeUtils.createThemedContext(this, colorResId), activeColor);
        }

        ImageView imageView;

        imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView;

        textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }

        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }

        imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
    }

    /**
     * Swatch callback. A toolbarColor of -1 leaves the controls' background as it was. The theme
     * color goes to applyThemeColors, where -1 again means derive from the toolbar theme.
     */
    @Override
    protected void onToolbarSwatchReady(int toolbarColor, int themeColor) {
        if (toolbarColor != -1) {
            this.toolbarColor = toolbarColor;

            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(this.toolbarColor);
            }
        }

        applyThemeColors(themeColor);
    }

    @Override
    protected void onUserLeaveHint() {
        // do nothing
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Tears down in order: save an expandable playlist unless the manager is already saving or
     * expanding, cancel the cache task, unbind the player, unregister the three receivers, forget
     * titleView and seekBar, and collapse the refresh progress. The two views are dropped so later
     * code looks them up again. The receivers and the binding are rebuilt in onStart.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable) {
            if (!Audio589503_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // A bind still waiting for onServiceConnected is released as well, not only a completed
        // one.
        if (serviceBound || bindPending) {
            unbindService(playerConnection);
            serviceBound = false;
            bindPending = false;
        }

        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        titleView = null;
        seekBar = null;

        hideRefreshItem();
    }

    /**
     * Binds to AudioService with the START action and player type 0 unless it is bound or already
     * binding. It registers any receiver whose field is null, then calls refreshPlaybackUi. On a
     * first start audioService is still null at that point, so the controls show the no-track
     * state until onServiceConnected refreshes them.
     */
    @Override
    protected void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !bindPending) {
            bindPending = true;

            Intent bindIntent = new Intent("com.mivorio.dev898491.app1027826.audio.action.START", null, this, AudioService.class);
            bindIntent.putExtra("com.mivorio.dev898491.app1027826.extra.PLAYER_TYPE", 0);
            bindService(bindIntent, playerConnection, BIND_AUTO_CREATE);
        }

        // Create the bindings and intent filter
        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev898491.app1027826.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev898491.app1027826.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev898491.app1027826.broadcast.POSITION_CHANGED");

            filter.addAction("com.mivorio.dev898491.app1027826.broadcast.TRACK_CHANGED");

            filter.addAction("com.mivorio.dev898491.app1027826.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioReceiver = new AudioServiceReceiver();

            broadcastManager.registerReceiver(audioReceiver, filter);
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev898491.app1027826.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev898491.app1027826.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();

            broadcastManager.registerReceiver(ringtoneReceiver, filter);
        }

        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev898491.app1027826.Audio589503.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev898491.app1027826.Audio589503.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");

            filter.addAction("com.mivorio.dev898491.app1027826.Audio589503.PlaylistManager.broadcast.PLAYLIST_SAVED");

            filter.addAction("com.mivorio.dev898491.app1027826.Audio589503.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev898491.app1027826.Audio589503.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();

            broadcastManager.registerReceiver(playlistReceiver, filter);
        }

        refreshPlaybackUi();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Saves the list's scroll row and the playlist's state and index on every pause.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePlaybackState();
        retainingInstance = false;
    }

    /**
     * Runs only after onStop, not on the first start. For expandable playlists it resumes ads and
     * reacts to the manager's stored status. EXPANDED starts a fresh expansion, SAVED reloads the
     * saved file with the 24-hour limit, and any other status sends nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdHelper.resume();

            PlaylistStatus status = Audio589503_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Writes the state that onCreate reads back. pendingItem is put only when set, so a missing
     * key restores as null. The dialog's scroll is captured only while the dialog is showing;
     * otherwise the key is absent and onCreate falls back to 0.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        if (pendingItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);
        }
        savedInstanceState.putString("LastBad7Html", lastErrorText);

        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                View scrollView = trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null) {
                    trackInfoScrollY = scrollView.getScrollY();
                    savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackArtist);
        savedInstanceState.putString("TrackInfoYear", trackYear);

        savedInstanceState.putString("TrackInfoShoutcast", trackShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackDescription);

        savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        savedInstanceState.putString("StatusText", statusText);
    }

    /**
     * Marks that the instance is being kept across a configuration change; onPause clears the
     * mark.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Cancels any track-info fetch still running, forgets its item, and releases the service
     * reference before the superclass's own teardown.
     */
    @Override
    protected void onDestroy() {
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingItem = null;

        audioService = null;

        super.onDestroy();
    }

    /**
     * Initial icon and text colors, used until applyThemeColors derives them from the theme.
     */
    private int activeColor = -536870913;
    private int inactiveColor = -536870913;

    /**
     * Connection to AudioService, shared by onStart, playTrack and onStop. On connect it marks the
     * binding done, refreshes the controls and resumes the pause blink. It then reconciles
     * playlists: an empty service gets this screen's playlist, a service holding the same playlist
     * lends its instance to the screen and the adapter, and a service playing another playlist is
     * left alone. Pending auto-play runs last, followed by the shuffle and repeat icons.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The binder exposes the service through serviceRef; the null checks below cover an
            // empty reference.
            ServiceBinder sb = (ServiceBinder)service;
            audioService = (AudioService)sb.serviceRef.get();

            serviceBound = true;

            // Set status info and start updater
            refreshPlaybackUi();

            // A paused player on this playlist resumes the blinking time display after
            // reconnection.
            if (audioService != null) {
                if (isPlayingPlaylist()) {
                    AudioService.PlayerState state = audioService.getPlayerState();
                    if (state == AudioService.PlayerState.Paused) {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }
            }

            if (playlist != null) {
                if (audioService != null) {
                    Playlist playlistFromService = audioService.getPlaylist();
                    // The service has no playlist, or an empty one. Hand over ours with start
                    // index 0 and auto-start switched off.
                    if (playlistFromService == null || playlistFromService.size() == 0) {
                        audioService.setPlaylist(playlist);

                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                    } else {
                        // Same playlist: the screen adopts the service's instance, so the current
                        // index and player state seen by the list are the service's own.
                        if (playlist.isSamePlaylist(playlistFromService)) {
                            playlist = playlistFromService;

                            audioService.startIndex = 0;
                            audioService.setAutoStart(false);

                            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.setPlaylist(playlistFromService);
                            }
                        }
                    }

                    // autoPlayTrack wins over pendingRefresh, and whichever runs is cleared.
                    // Example: opened with AutoPlayTrack 3 and a playlist already built, row 3
                    // starts here. With playlist still null this whole block is skipped, and
                    // refreshPlaylistView handles auto-play when the playlist arrives.
                    if (autoPlayTrack >= 0) {
                        playTrack(autoPlayTrack);
                        autoPlayTrack = -1;

                        pendingRefresh = false;
                    } else {
                        if (pendingRefresh) {
                            playTrack(0);

                            pendingRefresh = false;
                        }
                    }
                }
            }

            // The icons follow the saved preferences, not the service's modes.
            updateShuffleIcon(getSavedShuffleMode());
            updateRepeatIcon(getSavedRepeatMode());
        }

        // Only the flag is reset; audioService keeps pointing at the old instance until the next
        // connection or onDestroy.
        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            serviceBound = false;
        }
    };

    /**
     * Connection to AudioCacheService. On connect it records the service, switches it to the
     * shared "audio_cache.dat" file, then passes this screen's "Audio589503_cache.dat" to
     * mergeAndDelete. Disconnecting clears the flag and boundService but keeps cacheService.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder sb = (ServiceBinder)service;
            cacheService = (AudioCacheService)sb.serviceRef.get();
            cacheBound = true;

            String cacheFilename = "audio_cache.dat";
            cacheService.switchToFile(cacheFilename);

            String bundleName = "Audio589503";
            cacheService.mergeAndDelete(bundleName + "_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            cacheBound = false;
            boundService = null;
        }
    };

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev898491.app1027826.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.mivorio.dev898491.app1027826.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Blink driver for the paused state. Each tick flips currentTimeView between visible and
     * invisible, and a tick does nothing while that view has not been looked up.
     */
    private BlinkController blinker = new BlinkController(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Visibility the next tick applies. It starts at false, so the first tick hides the time.
     */
    private boolean blinkVisible = false;

    /**
     * Stops the blink and forces the time visible, so a view that a tick left hidden is shown
     * again. It acts only once currentTimeView has been looked up.
     */
    private void stopBlinking() {
        if (blinker != null) {
            if (currentTimeView != null) {
                blinker.stop();
                currentTimeView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Reacts to AudioService broadcasts. Every action is ignored unless the service's playlist is
     * this screen's, so playback of another playlist does not touch these controls through this
     * receiver.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isPlayingPlaylist()) {
                return;
            } else if ("com.mivorio.dev898491.app1027826.broadcast.STATE_CHANGED".equals(action)) {
                String stateStr = intent.getStringExtra("com.mivorio.dev898491.app1027826.extra.STATE");
                intent.getIntExtra("com.mivorio.dev898491.app1027826.extra.PLAYER_TYPE", 0);
                // valueOf needs the extra to be exactly one of the PlayerState names; a missing or
                // unknown name throws.
                AudioService.PlayerState state = AudioService.PlayerState.valueOf(stateStr);

                switch (state) {
                    // Preparing: show the service's now-playing text and the pause button, stop
                    // the blink, and reset the seek bar and time to zero while the new track
                    // loads.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        updatePlayPauseButtons(true);
                        stopBlinking();

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    case Stopped:
                        // onStop nulls seekBar, so it is looked up again before the reset.
                        if (seekBar == null) {
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");

                        updatePlayPauseButtons(false);
                        stopBlinking();

                        // The title is blanked unless it already shows the no_track text. For
                        // example, "Song A" becomes empty, but no_track stays.
                        if (statusText != null && !statusText.equals(Audio589503.this.getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    // Paused: show play and start blinking the time. Unlike Preparing and Stopped,
                    // the position and time are not reset.
                    case Paused:
                        updatePlayPauseButtons(false);

                        if (blinker != null) {
                            blinker.start();
                        }
                        break;
                    // Playing: a full refreshPlaybackUi restores the max, the times and the
                    // progress loop; then the pause button is shown and the blinking stopped.
                    case Playing:
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);

                        stopBlinking();
                        break;
                }

                // Every state change redraws all rows, including states the switch does not
                // handle.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.mivorio.dev898491.app1027826.broadcast.POSITION_CHANGED".equals(action)) {
                // Position updates are dropped while seekBar is null, which is the case after
                // onStop until refreshPlaybackUi runs again.
                if (seekBar != null) {
                    int progress = intent.getIntExtra("com.mivorio.dev898491.app1027826.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(progress);
                    setCurrentTimeText(TimeFormat.format(progress));
                }
            }
            else if ("com.mivorio.dev898491.app1027826.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.mivorio.dev898491.app1027826.extra.NOW_PLAYING_TEXT");
                // An empty or missing text becomes no_track. A non-empty text is replaced by an
                // empty one when the service is stopped and the title shows something other than
                // no_track. For example, when stopped with "Song A" showing, an incoming "Song B"
                // blanks the title instead of being shown.
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else {
                    if (audioService != null && audioService.getPlayerState() == AudioService.PlayerState.Stopped) {
                        if (statusText != null && !statusText.equals(Audio589503.this.getString(R.string.no_track))) {
                            text = "";
                        }
                    }
                }

                setTrackTitle(text);
            }
            else if ("com.mivorio.dev898491.app1027826.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev898491.app1027826.broadcast.ERROR".equals(action)) {
                // Service errors replace the title text; a missing message leaves the title alone.
                String errorMessage = intent.getStringExtra("com.mivorio.dev898491.app1027826.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Handles the manager service's results. LOADED and EXPANDED both install the manager's
     * current playlist with the saved modes, pass it to syncServicePlaylist and redraw; only
     * LOADED also saves it again and refreshes the controls. NOT_LOADED falls back to expanding
     * from resources. Errors matter only when expanding, where they end the refresh progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev898491.app1027826.Audio589503.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided before the field is replaced. It is true when the connected service has
                // no playlist or the same one as the screen. It is false with no service, which
                // also keeps the setPlaylist call below from running.
                boolean playingPlaylist = false;
                if (audioService != null) {
                    if (audioService.getPlaylist() != null) {
                        if (!audioService.getPlaylist().isSamePlaylist(playlist)) {
                            playingPlaylist = false;
                        } else {
                            playingPlaylist = true;
                        }
                    } else {
                        playingPlaylist = true;
                    }
                }

                Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();

                // A null playlist from the manager leaves everything unchanged.
                Playlist pl = Audio589503_PlaylistManager.getCurrentPlaylist();
                if (pl != null) {
                    playlist = pl;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // playlist already points at the new list here, so the matches check inside
                    // syncServicePlaylist compares the service's playlist with the new one.
                    syncServicePlaylist(playlist);

                    refreshPlaylistView();
                    updateShuffleIcon(getSavedShuffleMode());
                    updateRepeatIcon(getSavedRepeatMode());

                    // Writes the freshly loaded playlist back through the manager.
                    savePlaylist();

                    // The playlist is handed over again even after syncServicePlaylist.
                    // audioService is non-null here, because playingPlaylist can only be true with
                    // a service.
                    if (playingPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    refreshPlaybackUi();
                    if (audioService != null) {
                        if (isPlayingPlaylist()) {
                            AudioService.PlayerState state = audioService.getPlayerState();
                            if (state == AudioService.PlayerState.Paused) {
                                if (blinker != null) {
                                    blinker.start();
                                }
                            }
                        }
                    }
                }
            } else if ("com.mivorio.dev898491.app1027826.Audio589503.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved playlist: rebuild it from the resource arrays.
                // PlaylistManagerReceiver handles the expansion result as PLAYLIST_EXPANDED.
                expandPlaylist();
            } else if ("com.mivorio.dev898491.app1027826.Audio589503.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean playingPlaylist = false;
                if (audioService != null) {
                    if (audioService.getPlaylist() != null) {
                        if (!audioService.getPlaylist().isSamePlaylist(playlist)) {
                            playingPlaylist = false;
                        } else {
                            playingPlaylist = true;
                        }
                    } else {
                        playingPlaylist = true;
                    }
                }

                Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();

                Playlist pl = Audio589503_PlaylistManager.getCurrentPlaylist();
                if (pl != null) {
                    playlist = pl;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshPlaylistView();
                    updateShuffleIcon(getSavedShuffleMode());
                    updateRepeatIcon(getSavedRepeatMode());

                    if (playingPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                // The refresh progress ends even when the manager returned no playlist.
                hideRefreshItem();
            } else if ("com.mivorio.dev898491.app1027826.Audio589503.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev898491.app1027826.Audio589503.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status extra must name a PlaylistStatus constant, or valueOf throws. Loading
                // and saving errors change nothing on screen.
                String status = intent.getStringExtra("com.mivorio.dev898491.app1027826.PlaylistManager.extra.STATUS");
                if (status != null) {
                    PlaylistStatus ps = PlaylistStatus.valueOf(status);
                    switch (ps) {
                        case ERROR_LOADING:
                        case ERROR_SAVING:
                            break;
                        case ERROR_EXPANDING:
                            hideRefreshItem();
                            break;
                    }
                }
            }
        }
    }

    // Carries the current position over from the service's playlist and hands the new playlist to the service
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Runs only with a connected service and a non-null new playlist. With no service
        // playlist, the new one is handed over directly. If the service's playlist does not match
        // the screen's playlist field, the new one is handed over only when it is the same
        // playlist, with the play position carried across; a different playlist returns early and
        // the service keeps its own.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // Index transfer is skipped when the service's playlist matches the screen's
                // playlist field. The receivers assign that field before calling, so this compares
                // against the new playlist.
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }

                    // Start from the service's index, but trust it only if that row is the item
                    // the service is actually playing; otherwise search the new playlist by item,
                    // then by url. Example: the service index is -1 while X is playing, and X sits
                    // at row 5 of the new playlist, so 5 becomes its current index.
                    int playIndex = servicePlaylist.getCurrentIndex();
                    if (playIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(playIndex), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            playIndex = newPlaylist.indexOf(currentItem);
                            if (playIndex == -1) {
                                playIndex = newPlaylist.indexOfUrl(currentItem.url);
                            }
                        } else {
                            playIndex = -1;
                        }
                    }

                    // When isValidIndex rejects the index, the new playlist keeps its own current
                    // index.
                    if (newPlaylist.isValidIndex(playIndex)) {
                        newPlaylist.setCurrentIndex(playIndex);
                    }
                }
                // The new playlist inherits the live player state before it is handed to the
                // service.
                newPlaylist.playerState = audioService.getPlayerState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Row to play on start, from the AutoPlayTrack extra; -1 means none.
     */
    private int autoPlayTrack = -1;
    /**
     * Display rotation read in onCreate; -1 until then.
     */
    private int displayRotationValue = -1;

    /**
     * Once-per-second progress loop. It copies the service position into the seek bar and time
     * text, and posts itself again 1000 ms later only while the service is playing. It stops once
     * seekBar or the service is gone.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int time = audioService.getPosition();
                    // -1 means no position. The time shows "0:00", and the seek bar receives -1,
                    // which ProgressBar clamps to its minimum.
                    if (time != -1) {
                        seekBar.setProgress(time);
                        setCurrentTimeText(TimeFormat.format(time));
                    } else {
                        seekBar.setProgress(time);
                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Asks Audio589503_PlaylistManager to read the playlist JSON, passing the max age in ms:
     * 86400000 for 24 hours, or 0. PlaylistManagerReceiver handles the loaded and not-loaded
     * broadcasts.
     */
    private void loadPlaylist(long maxAge) {
        Intent loadIntent = new Intent("com.mivorio.dev898491.app1027826.Audio589503.PlaylistManager.action.LOAD", null, this, Audio589503_PlaylistManager.class);
        loadIntent.putExtra("com.mivorio.dev898491.app1027826.PlaylistManager.extra.FILENAME", "Audio589503_playlist.json");
        loadIntent.putExtra("com.mivorio.dev898491.app1027826.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(loadIntent);
    }

    private void savePlaylist() {
        Intent saveIntent = new Intent("com.mivorio.dev898491.app1027826.Audio589503.PlaylistManager.action.SAVE", null, this, Audio589503_PlaylistManager.class);
        saveIntent.putExtra("com.mivorio.dev898491.app1027826.PlaylistManager.extra.FILENAME", "Audio589503_playlist.json");
        // The playlist is placed in the manager's static slot before the SAVE intent starts,
        // because the intent itself carries only the filename.
        Audio589503_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    /**
     * Rebuilds the playlist from resources in the background. The expander here never gets
     * withTracks; it only sets the storage key, load mode, saved modes and id on the playlist
     * stored as the manager's current one. The four resource ids travel in the intent together
     * with a request to save afterwards. The intent uses the application context, and the refresh
     * progress stays shown until the expanded or error broadcast arrives.
     */
    private void expandPlaylist() {
        Intent expandIntent = new Intent("com.mivorio.dev898491.app1027826.Audio589503.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio589503_PlaylistManager.class);
        Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
        playlistExpander.storageKey = "Audio589503/playlist_1027826_898491_589503";
        playlistExpander.loadMode = Playlist.LoadMode.AUTOMATIC;
        playlistExpander.shuffleMode = getSavedShuffleMode();
        playlistExpander.repeatMode = getSavedRepeatMode();
        playlistExpander.playlistId = this.getClass().getName();
        Audio589503_PlaylistManager.setCurrentPlaylist(playlistExpander.build());
        expandIntent.putExtra("com.mivorio.dev898491.app1027826.PlaylistManager.extra.FILES_RES_ID", R.array.Audio589503_track_files);
        expandIntent.putExtra("com.mivorio.dev898491.app1027826.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio589503_track_titles);
        expandIntent.putExtra("com.mivorio.dev898491.app1027826.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio589503_track_descriptions);
        expandIntent.putExtra("com.mivorio.dev898491.app1027826.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio589503_track_types);
        expandIntent.putExtra("com.mivorio.dev898491.app1027826.PlaylistManager.extra.FILENAME", "Audio589503_playlist.json");
        expandIntent.putExtra("com.mivorio.dev898491.app1027826.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);

        showRefreshItem();
    }

    /**
     * Attaches the playlist to the list, restores the saved scroll row, then handles start-up play
     * once a service is connected. A requested autoPlayTrack or pendingRefresh start happens only
     * if the service is stopped, or paused on a different playlist, so playback of this playlist
     * is not interrupted here. Example: with AutoPlayTrack 2 while the service plays another list,
     * the service is neither stopped nor paused, so nothing starts, but the request is still
     * consumed.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }

        // The first call creates the adapter with this activity as click and context-menu
        // listener; later calls just swap in the new playlist.
        if (recyclerView.getAdapter() == null) {
            PlaylistAdapter playlistAdapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio589503);
            recyclerView.setAdapter(playlistAdapter);
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // listIndex is written by savePlaybackState into the activity's own preferences; it is 0
        // when never saved.
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        if (playlist != null) {
            if (audioService != null) {
                if (autoPlayTrack >= 0) {
                    boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

                    if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                        playTrack(autoPlayTrack);
                    }

                    autoPlayTrack = -1;
                } else {
                    if (pendingRefresh) {
                        boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

                        if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                            playTrack(0);
                        }
                    }
                }

                // pendingRefresh is cleared only when a service was available; without one it
                // waits for onServiceConnected.
                pendingRefresh = false;
            }
        }
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadBanner(this, adLayout);
    }

    /**
     * Managed dialog factory. The track-info view is inflated once per created dialog and kept in
     * trackInfoView for onPrepareDialog and for scroll capture; both dismiss paths clear
     * showingTrackInfo. Cancelling the progress dialog stops the fetch and removes the dialog, so
     * the next showDialog creates and prepares it anew.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch(id) {
            case DIALOG_TRACK_INFO:
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                Dialog dialog = new AlertDialog.Builder(this)
                                .setView(trackInfoView)
                                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int id) {
                                        showingTrackInfo = false;
                                    }
                                })
                                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                                    @Override
                                    public void onCancel(DialogInterface dialogInterface) {
                                        showingTrackInfo = false;
                                    }
                                })
                                .create();
                return dialog;

            case DIALOG_GETTING_TRACK_INFO:
                ProgressDialog progress = new ProgressDialog(this);
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                return progress;
        }

        return super.onCreateDialog(id);
    }

    /**
     * Fills dialogs before they are shown. For id 2, each optional field's heading, divider and
     * text are shown only when the field is non-empty. For id 3, this is where the info fetch
     * starts from pendingItem, so showing dialog 3 is what launches a lookup.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == DIALOG_TRACK_INFO) {
            if (showingTrackInfo) {
                if (trackInfoView != null) {
                    TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
                    if (titleText != null) {
                        // An empty title falls back to the track_has_no_title text rather than
                        // hiding the row.
                        if (trackTitle != null && trackTitle.length() > 0) {
                            titleText.setText(trackTitle);
                        } else {
                            titleText.setText(getString(R.string.track_has_no_title));
                        }
                    }

                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
                    // Artist, album, year, shoutcast and description all follow the same pattern:
                    // a null or empty value hides the heading, divider line and text together.
                    if (trackArtist != null && trackArtist.length() > 0) {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.VISIBLE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if (artistText != null) {
                            artistText.setText(trackArtist);
                            artistText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.GONE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.GONE);
                        }
                        if (artistText != null) {
                            artistText.setVisibility(View.GONE);
                        }
                    }

                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
                    if (trackAlbum != null && trackAlbum.length() > 0) {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.VISIBLE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.VISIBLE);
                        }
                        if (albumText != null) {
                            albumText.setText(trackAlbum);
                            albumText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.GONE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.GONE);
                        }
                        if (albumText != null) {
                            albumText.setVisibility(View.GONE);
                        }
                    }

                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
                    if (trackYear != null && trackYear.length() > 0) {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.VISIBLE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.VISIBLE);
                        }
                        if (yearText != null) {
                            yearText.setText(trackYear);
                            yearText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.GONE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.GONE);
                        }
                        if (yearText != null) {
                            yearText.setVisibility(View.GONE);
                        }
                    }

                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackShoutcast != null && trackShoutcast.length() > 0) {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastText != null) {
                            shoutcastText.setText(trackShoutcast);
                            shoutcastText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.GONE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.GONE);
                        }
                        if (shoutcastText != null) {
                            shoutcastText.setVisibility(View.GONE);
                        }
                    }

                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
                    if (trackDescription != null && trackDescription.length() > 0) {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }
                        if (descriptionText != null) {
                            descriptionText.setText(trackDescription);
                            descriptionText.setVisibility(View.VISIBLE);

                            // The saved scroll is applied in a posted runnable so it runs after
                            // the dialog's views are laid out. It is applied only when there is a
                            // description.
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.GONE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.GONE);
                        }
                        if (descriptionText != null) {
                            descriptionText.setVisibility(View.GONE);
                        }
                    }
                }
            }
        } else if (id == DIALOG_GETTING_TRACK_INFO) {
            // Three lookups, depending on the item. A live stream queries its url with
            // AudioInfoTask, an asset is read through its file descriptor, and anything else goes
            // to UrlInfoTask. Each records its task in pendingTask, so a dialog cancel and
            // onDestroy can stop it.
            if (pendingItem != null) {
                AudioItem item = pendingItem;

                if (item.source.isLive()) {
                    // A live url equal to lastErrorText is not queried again. showTrackInfo gets
                    // ItemResult.empty(), and the dialog shows only the title and description.
                    if (isNewHtml(item.url)) {
                        pendingItem = item;

                        Audio589503ItemListener listener = new Audio589503ItemListener(this, item);

                        AudioInfoTask task = new AudioInfoTask(listener);
                        pendingTask = task;
                        task.execute(new String[]{item.url});
                    } else {
                        showTrackInfo(item, ItemResult.empty());
                    }
                } else {
                    pendingItem = item;

                    Audio589503TrackInfoCallback callback = new Audio589503TrackInfoCallback(this, item);

                    if (item.isAsset()) {
                        AssetInfoTask task = new AssetInfoTask(callback);
                        pendingTask = task;

                        try {
                            String filename = item.url;

                            // Asset paths are relative to the playlist folder when it is set; for
                            // example, folder "sounds" and url "a.mp3" open "sounds/a.mp3".
                            String assetFolder = playlist != null ? playlist.folder : null;
                            if (assetFolder != null && !"".equals(assetFolder)) {
                                filename = assetFolder + "/" + filename;
                            }

                            AssetFileDescriptor fd = getAssets().openFd(filename);
                            task.execute(new AssetFileDescriptor[]{fd});
                        } catch (IOException ioe) {
                            // When the asset cannot be opened, the pending fields are cleared and
                            // Audio589503ResetTrackRunnable is posted with the item instead of
                            // running a task.
                            ioe.printStackTrace();

                            pendingTask = null;
                            pendingItem = null;

                            if (handler != null) {
                                handler.post(new Audio589503ResetTrackRunnable(this, item));
                            }
                        }
                    } else {
                        UrlInfoTask task = new UrlInfoTask(callback);
                        pendingTask = task;
                        task.execute(new String[]{item.url});
                    }
                }
                return;
            }

            // Reached only with no pending item. The posted runnable removes the progress dialog
            // after this call returns and shows the failure toast.
            if (handler != null) {
                handler.post(new Audio589503UnableToGetTrackInfoRunnable(this));
            }
        }
    }

    /**
     * Root of the track-info dialog's layout, set in onCreateDialog; null until that dialog is
     * first created.
     */
    private View trackInfoView;

    /**
     * The share entry is pinned to the action bar or removed, depending on shareMenuEnabled. The
     * refresh entry exists only when needRefreshAction is set. A progress request that came before
     * the menu existed is honoured here, now that refreshItem is available.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareMenuEnabled) {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            }

            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);

            if (startProgressWhenReady) {
                showRefreshItem();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    /**
     * Expands the refresh entry's action view when it exists; otherwise records the request in
     * startProgressWhenReady for onCreateOptionsMenu.
     */
    private void showRefreshItem() {
        boolean startLater = true;
        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
            startLater = false;
        }

        startProgressWhenReady = startLater;
    }

    /**
     * Collapses the refresh action view if present, and always drops any deferred request.
     */
    private void hideRefreshItem() {
        if (refreshItem != null) {
            MenuItemCompat.collapseActionView(refreshItem);
        }

        startProgressWhenReady = false;
    }

    /**
     * Checks the submenu entries matching the saved modes each time the menu opens. Any shuffle
     * mode other than SEQUENTIAL shows as on.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem playMode = menu.findItem(R.id.shuffle_mode);
        if (playMode != null) {
            SubMenu playModeSubmenu = playMode.getSubMenu();
            if (playModeSubmenu != null) {
                Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
                int menuItemId = shuffleMode == Playlist.ShuffleMode.SEQUENTIAL
                                ? R.id.shuffle_mode_off
                                : R.id.shuffle_mode_on;

                MenuItem item = playModeSubmenu.findItem(menuItemId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        MenuItem repeatMode = menu.findItem(R.id.repeat_mode);
        if (repeatMode != null) {
            SubMenu repeatModeSubmenu = repeatMode.getSubMenu();
            if (repeatModeSubmenu != null) {
                Playlist.RepeatMode mode = getSavedRepeatMode();

                int menuItemId = R.id.repeat_mode_off;
                switch (mode) {
                    case OFF:
                        menuItemId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        menuItemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        menuItemId = R.id.repeat_mode_all;
                        break;
                }

                MenuItem item = repeatModeSubmenu.findItem(menuItemId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Handles action bar entries; anything not handled here goes to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {
            // Shuffle entries pass no toast text, so the change is silent, unlike the shuffle
            // button.
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = true;
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = true;
                break;
            // Repeat entries do nothing without a playlist and then fall through to the
            // superclass, whereas shuffle works either way.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    handled = true;
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    handled = true;
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    handled = true;
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                }
                break;
            // Share text prefers the service: listening_to with the now-playing text, unless that
            // text is empty or no_track, plus the current item's url when the item shows urls.
            // Without a service track, it describes the playlist's current row.
            case R.id.share:
                handled = true;
                String text = "";

                if (audioService != null && audioService.hasTrack()) {
                    String trackTitle = audioService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, trackTitle);
                    }

                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.showsUrl()) {
                        if (text.length() > 0) {
                            text += " ";
                        }
                        text += currentItem.url;
                    }
                } else {
                    if (playlist != null && playlist.getCurrentIndex() != -1) {
                        AudioItem currentItem = playlist.getCurrentItem();
                        text = describeTrack(currentItem);
                    }
                }

                // Nothing usable found, so the app name is shared instead. For example, with no
                // service track and a current index of -1 the text stays empty and reaches this
                // fallback.
                if (text.length() == 0) {
                    int color = defaultColor;
                    text = getString(R.string.listening_to, ColorUtils.getAppName(this, color));
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, text);

                startActivity(shareIntent);
                break;
            // Always answers with the no_current_track toast.
            case R.id.goto_current_track:
                handled = true;
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();

                break;
            // Refresh saves the list position and re-expands the playlist from resources, showing
            // progress until the result broadcast.
            case R.id.refresh:
                handled = true;
                savePlaybackState();

                expandPlaylist();
                getEventKey();
                getActivityTitleForAnalytics();
                break;
            case R.id.stop:
                handled = true;
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;
        }

        if (!handled) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            } else {
                return false;
            }
        }

        return true;
    }

    /**
     * Handles the control buttons. Play hands the screen's playlist to the service and plays its
     * current row, or row 0 without a playlist. Previous and next go to the service only while it
     * plays this playlist; otherwise they just move the local playlist's cursor and redraw,
     * without starting playback.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            if (view.getId() == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;

                    Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

                    int currentIndex = 0;
                    if (playlist != null) {
                        currentIndex = playlist.getCurrentIndex();
                    }
                    playIntent.putExtra("com.mivorio.dev898491.app1027826.extra.TRACK_INDEX", currentIndex);
                    playIntent.putExtra("com.mivorio.dev898491.app1027826.extra.PLAYER_TYPE", 0);

                    startService(playIntent);
                    getEventKey();
                    getActivityTitleForAnalytics();
                }
            } else if (view.getId() == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            } else if (view.getId() == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            } else if (view.getId() == R.id.prev) {
                if (isPlayingPlaylist()) {
                    Intent startIntent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                    startService(startIntent);
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (view.getId() == R.id.next) {
                if (isPlayingPlaylist()) {
                    Intent startIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(startIntent);
                } else {
                    if (playlist != null) {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (view.getId() == R.id.indicator_shuffle) {
                // The shuffle button toggles between SEQUENTIAL and SHUFFLE with a toast. The
                // repeat button below cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, also with
                // a toast.
                Playlist.ShuffleMode mode = getSavedShuffleMode();
                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (view.getId() == R.id.indicator_repeat) {
                Playlist.RepeatMode mode = getSavedRepeatMode();
                switch (mode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                }
            }
        }
    }

    /**
     * Named preferences file for the shuffle and repeat modes. It is separate from the
     * activity-private getPreferences file that holds listIndex, playerState and currentTrack.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.mivorio.dev898491.app1027826.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Reads REPEAT_MODE, defaulting to OFF. A stored name that is not a RepeatMode constant makes
     * valueOf throw. The fallback to the playlist's or service's mode is used only if no
     * preferences object is returned.
     */
    private Playlist.RepeatMode getSavedRepeatMode() {
        Playlist.RepeatMode result = null;

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String enumName = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            result = Playlist.RepeatMode.valueOf(enumName);
        }

        if (result == null) {
            result = Playlist.RepeatMode.OFF;
            if (playlist != null) {
                result = playlist.repeatMode;
            } else if (audioService != null) {
                result = audioService.getRepeatMode();
            }
        }

        return result;
    }

    /**
     * Applies a repeat mode to the service and the playlist, updates the icon, and persists the
     * name with a synchronous commit. It shows the toast only when text is given.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastText) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        updateRepeatIcon(mode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * OFF uses the plain repeat icon in the inactive color. ONE_TRACK uses the repeat-one icon and
     * ALL_TRACKS the plain icon, both in the active color. The final SRC_IN filter is what decides
     * the tint.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        ImageView repeatImage = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatImage != null) {
            int activeColor = this.activeColor;
            switch (mode) {
                case OFF:
                    repeatImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    activeColor = inactiveColor;
                    break;
                case ONE_TRACK:
                    repeatImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    activeColor = this.activeColor;
                    break;
                case ALL_TRACKS:
                    repeatImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatImage.setColorFilter(ThemeUtils.getThemeColor(this, R.attr.colorPrimary));

                    activeColor = this.activeColor;
                    break;
                default:
                    repeatImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatImage.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }

            repeatImage.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Reads PLAYLIST_MODE, defaulting to SEQUENTIAL, with the same throw and fallback rules as
     * getSavedRepeatMode.
     */
    private Playlist.ShuffleMode getSavedShuffleMode() {
        Playlist.ShuffleMode result = null;

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String enumName = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            result = Playlist.ShuffleMode.valueOf(enumName);
        }

        if (result == null) {
            result = Playlist.ShuffleMode.SEQUENTIAL;
            if (playlist != null) {
                result = playlist.shuffleMode;
            } else if (audioService != null) {
                result = audioService.getShuffleMode();
            }
        }

        return result;
    }

    /**
     * Sets the mode on the screen's playlist, shuffling it for SHUFFLE, then on the service's
     * playlist. The service's copy is shuffled only if hasSameOrder reports a different order from
     * the screen's playlist, or when the screen has none. The mode is then shown and saved.
     * SEQUENTIAL calls no reordering method here.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toastText) {
        if (playlist != null) {
            playlist.shuffleMode = mode;

            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }

        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;

            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                boolean shouldShuffle = true;
                if (playlist != null) {
                    shouldShuffle = !servicePlaylist.hasSameOrder(playlist);
                }

                if (shouldShuffle) {
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIcon(mode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * SEQUENTIAL resets the shuffle icon and tints it inactive. SHUFFLE keeps the current drawable
     * and tints it active.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode mode) {
        ImageButton shuffleImage = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleImage != null) {
            int activeColor = this.activeColor;
            switch (mode) {
                case SEQUENTIAL:
                    shuffleImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    activeColor = inactiveColor;
                    break;
                case SHUFFLE:
                    activeColor = this.activeColor;
                    break;
                default:
                    shuffleImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));

                    activeColor = inactiveColor;

                    shuffleImage.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    return;
            }

            shuffleImage.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Records the first fully visible row and the playlist's player state name and current index
     * in the activity's private preferences. -1 from the layout manager, meaning no row is fully
     * visible, is stored as 0. Without a layout manager nothing is saved.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) {
                listIndex = 0;
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {

                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);

                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    /**
     * True only when both the service and the playlist exist and the service's playlist
     * isSamePlaylist as this screen's. Most control updates and all seek handling are gated on it.
     */
    private boolean isPlayingPlaylist() {
        return audioService != null && playlist != null ? playlist.isSamePlaylist(audioService.getPlaylist()) : false;
    }

    /**
     * From API 23 (M), writing system settings needs the special write-settings grant; older
     * versions count it as granted.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    /**
     * A device whose phone type is PHONE_TYPE_NONE gets no ringtone menu entry, and a ringtone
     * request on it is refused with a toast. Without a TelephonyManager the device is treated as
     * having telephony.
     */
    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        if (tm != null) {
            return tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        } else {
            return true;
        }
    }

    /**
     * Stores the action and row, then shows an explanation. On OK it opens the system
     * write-settings screen for this package with request code 50, and the answer comes back in
     * onActivityResult. Cancel, back or any other button clears the pending pair.
     */
    private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
        pendingPermissionRequest = requestCode;
        pendingTrackIndex = trackIndex;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int which) {
                switch(which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.mivorio.dev898491.app1027826"));
                        startActivityForResult(intent, REQUEST_MANAGE_WRITE_SETTINGS);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingPermissionRequest = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                pendingPermissionRequest = -1;
                pendingTrackIndex = -1;
            }
        });
    }

    /**
     * The same listener serves OK and Cancel, so callers must branch on which. Dismissing with
     * back goes to cancelListener instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener okListener, DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(Audio589503.this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, okListener)
                .setNegativeButton(android.R.string.cancel, okListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Turns a fetched stream result into dialog content. The pending fields are cleared
     * immediately, while reading resources and showing dialogs is posted to handler. A result
     * counts as empty when it is null or the very instance ItemResult.empty() returns, since !=
     * compares references. An empty result leaves only the item's title and description.
     */
    void showTrackInfo(AudioItem item, ItemResult itemResult) {
        pendingTask = null;
        pendingItem = null;

        if (handler != null) {
            final AudioItem finalItem = item;
            final ItemResult finalResult = itemResult;
            handler.post(new Runnable() {
                @Override
                public void run() {
                    AudioItem item = finalItem;
                    ItemResult result = finalResult;

                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    if (result != null && result != ItemResult.empty()) {
                        String lineSeparator = System.getProperty("line.separator");

                        if (result.getSongTitle().length() > 0) {
                            // A non-empty song title is appended after a blank line. For example,
                            // "Radio One" and "Song" give "Radio One", two line separators, then
                            // "Song".
                            trackTitle = item.title + lineSeparator + lineSeparator + result.getSongTitle();
                        } else {
                            trackTitle = item.title;
                        }

                        StringBuilder sb = new StringBuilder();

                        // Summary lines: online when streamStatus is non-zero, else offline; then
                        // current and unique listeners, peak, maximum and bitrate, each separated
                        // by the platform line separator.
                        sb.append(getString(result.streamStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)).append(lineSeparator);

                        sb.append(getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners)).append(lineSeparator);
                        sb.append(getString(R.string.metadata_peak_listeners, result.peakListeners)).append(lineSeparator);
                        sb.append(getString(R.string.metadata_max_listeners, result.maxListeners)).append(lineSeparator);
                        sb.append(getString(R.string.metadata_bitrate, result.bitrate));

                        trackShoutcast = sb.toString();
                    } else {
                        trackTitle = item.title;
                        trackShoutcast = "";
                    }

                    trackArtist = "";
                    trackAlbum = "";
                    trackYear = "";

                    trackDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);

                    isNewHtml(item.url);
                }
            });
        }
    }

    /**
     * True when the url is non-null and differs from lastErrorText; a null url counts as not new.
     */
    private boolean isNewHtml(String html) {
        return html != null && !html.equals(lastErrorText);
    }

    /**
     * True only when the cache service is bound, the name is non-empty, and the service's path for
     * it exists on disk.
     */
    private boolean cacheFileExists(String path) {
        return cacheService != null && path != null && path.length() > 0 && new File(cacheService.getFilePath(path)).exists();
    }

    /**
     * Checks, in order, that external storage is mounted, a playlist exists, the row is valid, the
     * item is not a live stream, and, for ringtones, that the device has telephony. Each failure
     * shows its own toast. Items that pass go to SetRingtoneService with the item, the playlist
     * folder and the RingtoneManager type.
     */
    private void setAsSound(int index, int type) {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            if (playlist != null) {
                AudioItem item = null;

                if (playlist.isValidIndex(index)) {
                    item = playlist.getItem(index);
                }

                if (item != null) {
                    if (item.source.isLive()) {
                        String typeName = getSoundTypeName(type);
                        String errorMessage = getString(R.string.unable_to_set_live_stream, typeName);
                        Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
                    } else {
                        boolean setRingtone = true;
                        if (type == RingtoneManager.TYPE_RINGTONE) {
                            if (hasTelephony()) {
                                setRingtone = true;
                            } else {
                                setRingtone = false;
                                Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                            }
                        }

                        if (setRingtone) {
                            Intent setSound = new Intent(this, SetRingtoneService.class);
                            setSound.putExtra("com.mivorio.dev898491.app1027826.SetRingtoneService.AUDIO_ITEM", item);
                            setSound.putExtra("com.mivorio.dev898491.app1027826.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            setSound.putExtra("com.mivorio.dev898491.app1027826.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(setSound);
                        }
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            String typeName = getSoundTypeName(type);
            String errorMessage = getString(R.string.unable_to_set_no_external_storage, typeName);
            Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Localised name of a RingtoneManager type for error texts. Types other than ringtone,
     * notification and alarm throw IllegalArgumentException.
     */
    private String getSoundTypeName(int type) {
        int resId;
        switch(type) {
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return getString(resId);
    }

    private Toast toast = null;

    /**
     * A single Toast is reused for mode changes, so quick repeated presses replace its text
     * instead of queueing several toasts.
     */
    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio589503_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    /**
     * Shows pause while playing and play otherwise. A playing flag is downgraded to false when the
     * service is not on this playlist, so playback of another list shows the play button here.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        if (isPlaying) {
            isPlaying = isPlayingPlaylist();
        }

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Re-reads seekBar and rebuilds the controls from the service. With a service playing this
     * playlist, it enables seeking, sets the max from the duration, fills the title and times, and
     * starts the progress loop when playing. Otherwise it disables the bar, zeroes both times,
     * shows no_track, stops blinking and redraws the list. Nothing happens when the layout has no
     * seek bar.
     */
    private void refreshPlaybackUi() {
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingPlaylist()) {
                seekBar.setEnabled(true);

                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());

                    // The service's title is taken only when no title view is cached, no text was
                    // recorded, or the no_track text is showing; otherwise the current text, such
                    // as an error message, is kept.
                    if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int time = audioService.getPosition();
                    // -1 from getPosition or getDuration is shown as "0:00".
                    if (time != -1) {
                        seekBar.setProgress(time);
                        setCurrentTimeText(TimeFormat.format(time));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }

                    time = audioService.getDuration();
                    if (time != -1) {
                        setTotalTimeText(TimeFormat.format(time));
                    } else {
                        setTotalTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // A fresh listener is set on each refresh. Only user drags seek, and only while
                // the service still plays this playlist; the time text follows the drag either
                // way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromTouch) {
                        if (fromTouch) {
                            if (audioService != null) {
                                if (isPlayingPlaylist()) {
                                    audioService.seekTo(progress);
                                }

                                setCurrentTimeText(TimeFormat.format(progress));
                            }
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });

                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);

                updatePlayPauseButtons(false);

                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");

                setTrackTitle(getString(R.string.no_track));

                stopBlinking();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Background pass that reconciles the cache service's records for each playlist row with the
     * files on disk and with what the player is doing. The activity field must be assigned before
     * execute, and doInBackground reads the activity's fields from the worker thread. It returns
     * whether any record changed, and onPostExecute then redraws the list.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio589503 activity;

        @Override
        protected final Object doInBackground(Object[] objects) {
            boolean changed = false;

            if (activity.playlist != null && activity.cacheService != null) {
                // With the disk cache disabled no file counts as existing, so every downloaded
                // record loses its flag; for example, a row cached earlier shows as not downloaded
                // after that setting is switched off.
                boolean saveCache = CachePrefs.isDiskCacheEnabled();
                boolean queueCache = CachePrefs.isAutoDownloadEnabled();

                if (activity.audioService != null) {
                    boolean matchesService = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());

                    // When the service plays another playlist, AudioItem.empty() is the comparison
                    // target for isCurrent.
                    AudioItem currentItem = matchesService ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int num = activity.playlist.size();
                    for (int i = 0; i < num; ++i) {
                        if (isCancelled()) break;

                        AudioItem item = activity.playlist.getItem(i);

                        if (item != null) {
                            String url = item.url;

                            boolean isCurrent = item.isSameAs(currentItem);

                            if (activity.cacheService.hasItem(url)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(url);
                                // Flag and state are made to agree with the disk. A downloaded
                                // flag without a file is cleared. A DOWNLOADED state without the
                                // flag gains the flag if the file exists, or drops to NONE if it
                                // does not.
                                if (cacheItem.downloaded) {
                                    boolean exists = saveCache && activity.cacheFileExists(cacheItem.fileName);
                                    if (!exists) {
                                        activity.cacheService.setItemFlag(url, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean exists = saveCache && activity.cacheFileExists(cacheItem.fileName);
                                    if (exists) {
                                        activity.cacheService.setItemFlag(url, true);
                                    } else {
                                        activity.cacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }

                                CacheItem.CacheState state = cacheItem.state;
                                // Queued rows start downloading when auto-download is on, skipping
                                // live streams and items that cannot be downloaded. PLAYING or
                                // STREAMING records on rows other than the service's current item
                                // are set to STOPPED.
                                if (queueCache && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.source.isLive()) {
                                        activity.cacheService.downloadFile(item.url);
                                    }
                                } else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                                    if (!matchesService || !isCurrent) {
                                        activity.cacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }

                            // The service's current row gets STREAMING or PLAYING while playing,
                            // and PAUSED while paused; a stopped player leaves the record as it
                            // is.
                            if (matchesService && isCurrent) {
                                if (activity.audioService.isPlaying()) {
                                    CacheItem.CacheState currentState = activity.audioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING;
                                    activity.cacheService.setItemStatus(url, currentState);

                                    changed = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setItemStatus(url, CacheItem.CacheState.PAUSED);

                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a service, only the flag and file reconciliation runs. continue
                    // skips rows whose record needed no change, so changed is set only after a
                    // real update.
                    int num = activity.playlist.size();
                    for (int i = 0; i < num; ++i) {
                        if (isCancelled()) break;

                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String url = item.url;
                            if (activity.cacheService.hasItem(url)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(url);
                                if (cacheItem.downloaded) {
                                    boolean exists = saveCache && activity.cacheFileExists(cacheItem.fileName);

                                    if (!exists) {
                                        activity.cacheService.setItemFlag(url, false);
                                    } else {
                                        continue;
                                    }
                                } else {
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        boolean exists = saveCache && activity.cacheFileExists(cacheItem.fileName);
                                        if (exists) {
                                            activity.cacheService.setItemFlag(url, true);
                                        } else {
                                            activity.cacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                        }
                                    } else {
                                        continue;
                                    }
                                }

                                changed = true;
                            }
                        }
                    }
                }
            }

            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * Redraws the list only when something changed and the task was not cancelled.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            if (!isCancelled()) {
                if (changed) {
                    if (activity.recyclerView != null) {
                        RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        }
    }

    /**
     * statusText is recorded even when no title view exists, so later comparisons and the saved
     * state see the text.
     */
    private void setTrackTitle(String title) {
        statusText = title;

        if (titleView == null) {
            titleView = (TextView)findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    /**
     * Lazy lookup of the current-time text, like the total-time one below. A call made before the
     * layout holds the view changes nothing.
     */
    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * Plays one row. It moves the playlist's cursor, hands the playlist to the service with
     * auto-start off, and starts the play action with the row index. The row must resolve through
     * the adapter; an unknown index still moves the cursor but plays nothing.
     */
    private void playTrack(final int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();

        AudioItem item = null;
        if (adapter != null) {
            item = adapter.getItem(index);
        }

        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                audioService.setAutoStart(false);

                Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

                playIntent.putExtra("com.mivorio.dev898491.app1027826.extra.TRACK_INDEX", index);

                startService(playIntent);

                // Dropping titleView makes the next refreshPlaybackUi take the service's
                // now-playing text for the new track.
                titleView = null;

                // An unbound service is bound with the play intent and refreshes the controls on
                // connection; a bound one refreshes them now.
                if (!serviceBound) {
                    bindPending = true;
                    bindService(playIntent, playerConnection, BIND_AUTO_CREATE);
                } else {
                    refreshPlaybackUi();
                }
            }
        }
    }

    /**
     * Ignores negative positions such as RecyclerView.NO_POSITION.
     */
    @Override
    public final void onItemClick(int position) {
        if (position < 0) {
            return;
        }

        playTrack(position);
        getEventKey();
        getActivityTitleForAnalytics();
    }

    /**
     * Request code for the system write-settings screen, matched in onActivityResult.
     */
    private static final int REQUEST_MANAGE_WRITE_SETTINGS = 50;

    /**
     * Builds a row's context menu. The group id names the action and the item id carries the row
     * position, which onContextItemSelected decodes: 6 track info, 1 ringtone, 2 notification, 3
     * alarm, 4 share. Ringtone also needs telephony, and the info entry needs a non-null item.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null) {
            if (playlist.isValidIndex(position)) {
                AudioItem item = playlist.getItem(position);

                if (item != null) {
                    menu.setHeaderTitle(item.title);
                    menu.add(6, position, 0, R.string.audio_context_menu_track_info);
                } else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }

                if (ringtoneEnabled && hasTelephony()) {
                    menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
                }
                if (notificationEnabled) {
                    menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
                }
                if (alarmEnabled) {
                    menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
                }
                if (shareEnabled) {
                    menu.add(4, position, 0, R.string.audio_context_menu_share);
                }
            }
        }
    }

    /**
     * Dispatches context actions by group id, with the row index taken from the item id; -1 and
     * unknown groups go to the superclass. Groups 1 to 3 first secure the write-settings grant,
     * then the storage permission, reusing the group number as the permission request code.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int index = item.getItemId();
        if (index != -1) {
            switch (item.getGroupId()) {
                case 1:
                    if (ringtoneEnabled) {
                        if (canWriteSettings()) {
                            saveWithPermission(1, index);
                        } else {
                            requestWriteSettingsPermission(1, index);
                        }
                    }
                    break;
                case 2:
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            saveWithPermission(2, index);
                        } else {
                            requestWriteSettingsPermission(2, index);
                        }
                    }
                    break;
                case 3:
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            saveWithPermission(3, index);
                        } else {
                            requestWriteSettingsPermission(3, index);
                        }
                    }
                    break;
                // Share builds its text with describeTrack and falls back to the app name. A
                // missing playlist or item shows an error toast and starts nothing.
                case 4:
                    if (shareEnabled) {
                        Intent shareIntent = null;

                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(index);
                            if (audioItem != null) {
                                String text = describeTrack(audioItem);
                                if (text.length() == 0) {
                                    int color = defaultColor;
                                    text = getString(R.string.listening_to, ColorUtils.getAppName(this, color));
                                }

                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, text);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                    break;
                // Track info only stores the item and shows the progress dialog; onPrepareDialog
                // starts the actual lookup.
                case 6:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            audioItem.source.isLive();
                            pendingItem = audioItem;
                            showDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                    break;
                // Download-then-play. It builds an AudioService play intent carrying this row, the
                // playlist id, the manager's action prefix, the title when present, and a pending
                // service intent that reloads the saved playlist. The cache service, or
                // AudioCacheService started with DOWNLOAD and AUTOPLAY, then receives that play
                // intent.
                case 11:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            if (audioItem.isDownloadable() && !audioItem.source.isLive()) {

                                // Each PendingIntent gets a new IdGenerator request code, because
                                // PendingIntents with equal request codes and filter-equal
                                // intents, whose comparison ignores extras, would be the same
                                // object.
                                int requestCode = IdGenerator.next();

                                Playlist currentPlaylist = playlist;
                                String title = audioItem.title;

                                Intent intent = new Intent("com.mivorio.dev898491.app1027826.audio.action.PLAY", null, this, AudioService.class);
                                intent.putExtra("com.mivorio.dev898491.app1027826.extra.TRACK_INDEX", index);
                                intent.putExtra("com.mivorio.dev898491.app1027826.extra.PLAYER_TYPE", 0);

                                if (currentPlaylist != null) {
                                    intent.putExtra("com.mivorio.dev898491.app1027826.extra.PLAYLIST_ID", currentPlaylist.id);
                                }

                                intent.putExtra("com.mivorio.dev898491.app1027826.extra.PLAYLIST_MANAGER_PREFIX", Audio589503_PlaylistManager.getActionPrefix());

                                if (title != null && !title.isEmpty()) {
                                    intent.putExtra("com.mivorio.dev898491.app1027826.extra.TITLE", title);
                                }

                                Intent loadIntent = Audio589503_PlaylistManager.createLoadIntent(this, "Audio589503_playlist.json");
                                intent.putExtra("com.mivorio.dev898491.app1027826.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

                                PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, intent, 0);
                                if (pendingIntent != null) {
                                    if (cacheService != null) {
                                        cacheService.download(audioItem.url, false, true, pendingIntent);
                                    } else {
                                        Intent startIntent = new Intent("com.mivorio.dev898491.app1027826.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                        startIntent.putExtra("com.mivorio.dev898491.app1027826.extra.FROM_URI", audioItem.url);
                                        startIntent.putExtra("com.mivorio.dev898491.app1027826.extra.AUTOPLAY", true);
                                        startIntent.putExtra("com.mivorio.dev898491.app1027826.extra.AUTOPLAY_INTENT", pendingIntent);
                                        startService(startIntent);
                                    }

                                    getEventKey();
                                    getActivityTitleForAnalytics();
                                } else {
                                    Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                    }
                    break;
                // Download only. A bound cache service downloads directly; otherwise
                // AudioCacheService is started with AUTOPLAY false. Live and non-downloadable
                // items are skipped.
                case 12:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            if (audioItem.isDownloadable() && !audioItem.source.isLive()) {
                                if (cacheService != null) {
                                    cacheService.downloadFile(audioItem.url);
                                } else {
                                    Intent startIntent = new Intent("com.mivorio.dev898491.app1027826.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                    startIntent.putExtra("com.mivorio.dev898491.app1027826.extra.FROM_URI", audioItem.url);
                                    startIntent.putExtra("com.mivorio.dev898491.app1027826.extra.AUTOPLAY", false);
                                    startService(startIntent);
                                }
                            }
                        }
                    }
                    break;
                // Cancelling needs a bound cache service; without one nothing happens.
                case 13:
                    if (playlist != null && cacheService != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            cacheService.cancelDownload(audioItem.url);
                        }
                    }
                    break;
                // Groups 14 and 15 both play the row.
                case 14:
                case 15:
                    playTrack(index);
                    getEventKey();
                    getActivityTitleForAnalytics();
                    break;
                // Pause, and stop below, act only when the row is the current row of this playlist
                // on the service; both switch auto-start off first.
                case 16:
                    if (audioService != null) {
                        if (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                            audioService.startIndex = 0;
                            audioService.setAutoStart(false);

                            Intent startIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(startIntent);
                        }
                    }
                    break;
                case 17:
                    if (audioService != null) {
                        if (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                            audioService.startIndex = 0;
                            audioService.setAutoStart(false);

                            Intent startIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(startIntent);
                        }
                    }
                    break;
                // Restart. On the current row it seeks to 0 and zeroes the stored progress. On
                // another row only the stored progress is zeroed, and only with a bound cache
                // service. The list redraws when anything changed.
                case 18:
                    if (audioService != null) {
                        if (playlist != null) {
                            boolean isPlaying = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index);
                            boolean changed = false;

                            if (isPlaying) {
                                audioService.startIndex = 0;
                                audioService.setAutoStart(false);

                                audioService.seekTo(0);

                                if (cacheService != null) {
                                    String url = playlist.urlAt(index);
                                    cacheService.setItemProgress(url, 0);
                                }

                                changed = true;
                            } else {
                                if (cacheService != null) {
                                    String url = playlist.urlAt(index);
                                    cacheService.setItemProgress(url, 0);

                                    changed = true;
                                }
                            }

                            if (changed) {
                                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                                if (adapter != null) {
                                    adapter.notifyDataSetChanged();
                                }
                            }
                        }
                    }
                    break;
                // Delete from cache goes to the bound cache service or, without it, to
                // AudioCacheService via a DELETE intent.
                case 19:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            if (cacheService != null) {
                                cacheService.deleteFromCache(audioItem.url);
                            } else {
                                Intent startIntent = new Intent("com.mivorio.dev898491.app1027826.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                                startIntent.putExtra("com.mivorio.dev898491.app1027826.extra.FROM_URI", audioItem.url);
                                startService(startIntent);
                            }
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(item);
            }

            return true;
        }

        return super.onContextItemSelected(item);
    }

    /**
     * Share text for one item. With a title, any non-empty artist, album and year are appended in
     * that order inside parentheses, then the url when the item shows urls. Without a title, the
     * url stands alone with no details. A non-empty result is wrapped in listening_to, and an
     * empty one stays empty. Example: title "Song", artist "A", no album and year "1999" give
     * "Song (A, 1999)".
     */
    private String describeTrack(AudioItem item) {
        String title = "";
        if (item != null) {
            title = item.title;
            if (title == null || title.length() <= 0) {
                if (item.url != null && item.url.length() > 0) {
                    title = item.url;
                } else {
                    title = "";
                }
            } else {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;

                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                boolean hasDetails = (hasArtist || hasAlbum || hasYear);
                if (hasDetails) {
                    title += " (";

                    if (hasArtist) {
                        title += artist;

                        if (hasAlbum) {
                            title += ", " + album;
                        }

                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasAlbum) {
                        title += album;

                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasYear) {
                        title += year;
                    }

                    title += ")";
                }

                if (item.showsUrl()) {
                    if (title.length() > 0) {
                        title += " ";
                    }

                    title += item.url;
                }
            }
        }

        title = title.length() > 0 ? getString(R.string.listening_to, title) : "";

        return title;
    }

    /**
     * Always returns "audio_event".
     */
    private static String getEventKey() {
        String key = "Audio".toLowerCase() + "_event";
        return key;
    }
}
