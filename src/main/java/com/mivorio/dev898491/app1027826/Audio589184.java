/*
 * Screen that lists audio tracks and drives playback through a bound AudioService, with play,
 * pause, previous and next buttons, a seek bar, shuffle and repeat indicators, and a per-track
 * context menu. The playlist is either built directly from resource arrays or loaded and expanded
 * by Audio589184_PlaylistManager, whose answers arrive as local broadcasts to
 * PlaylistManagerReceiver. AudioServiceReceiver keeps the controls in step with the service, and
 * the activity's playlist is reconciled with the service's copy on connect and after each load.
 * onStart binds and registers receivers, and onStop saves, unbinds and unregisters. Shuffle and
 * repeat modes persist in shared preferences.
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
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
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

/**
 * onCreate registers this activity as the click listener on the control buttons. It is also passed
 * to PlaylistAdapter as that adapter's item-click and context-menu listener, so row taps reach
 * onItemClick and long presses reach onCreateItemContextMenu.
 */
public class Audio589184 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    // Members
    private static boolean ready = true;
    /**
     * Static helper shared by every instance of this class; isParentReachable asks it whether the
     * parent screen can be reached.
     */
    private static MivorioActivity.ActivityHelper activityHelper = new MivorioActivity.ActivityHelper();
    /**
     * Starts at -1, meaning not yet known. onCreate fills it from ColorUtils, and both share paths
     * pass it along when they fall back to the app name.
     */
    int accentColor = -1;
    private int toolbarColor;
    /**
     * Last text passed to setTrackTitle, kept even when the title view is missing. It is saved
     * across recreation and compared with the no_track string to decide whether the shown title
     * may be overwritten or blanked.
     */
    private String statusText;
    /**
     * Taken from the binder in onServiceConnected and set to null in onDestroy. Most uses check it
     * for null because binding completes asynchronously.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Set by cacheServiceConnection. When audioCacheService is null, the cache actions in the
     * context menu fall back to sending intents to AudioCacheService.
     */
    private boolean cacheServiceBound;
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * Background cache reconciliation task; onStop cancels it and drops the reference.
     */
    private CacheSyncTask cacheSyncTask;
    // Track Info
    private View trackInfoView;
    /**
     * trackInfoScrollY through trackInfoDescription hold what the track info dialog shows.
     * onPrepareDialog rebuilds the dialog from them, and onSaveInstanceState carries them across a
     * rotation.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched while the progress dialog is up. It is saved as a
     * parcelable so a recreated activity knows a lookup was pending, and it is cleared when a
     * lookup completes or is cancelled.
     */
    AudioItem trackInfoItem;
    /**
     * The running lookup task; the progress dialog's cancel listener and onDestroy cancel it.
     */
    InfoLoadTask infoTask;
    /**
     * Url recorded by the item listener for error codes -3 and -1. For that same url,
     * onPrepareDialog skips a new lookup and shows an empty result instead. volatile makes a write
     * made on another thread visible here.
     */
    volatile String lastBadHtml;
    /**
     * True when the track resources must be expanded by the playlist manager rather than built
     * directly. In that case onStop saves the playlist to file, and onRestart reloads or
     * re-expands it.
     */
    private boolean playlistExpandable;
    /**
     * Request to play track 0 once both the playlist and the bound service exist;
     * onServiceConnected or refreshPlaylistView consumes it.
     */
    private boolean autoPlayPending;
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    // Options menu items
    private MenuItem refreshMenuItem;
    /**
     * Set when the refresh spinner was requested before the options menu existed.
     * onCreateOptionsMenu replays the request once refreshMenuItem has been found.
     */
    private boolean startProgressWhenReady;
    /**
     * Decides whether the refresh item stays in the options menu; it is set when the playlist is
     * expandable.
     */
    private boolean needRefreshAction;
    /**
     * True while the track info dialog is showing. Its OK button and cancel listener clear it, and
     * it is saved so the dialog returns after recreation.
     */
    boolean showingTrackInfo;
    /**
     * The activity's playlist. onServiceConnected may replace it with the service's own object
     * when both describe the same playlist, so changes made through either reference then affect
     * both.
     */
    private Playlist playlist;
    /**
     * Dropped when the cache service disconnects.
     */
    private CacheBinding.StatusListener cacheObserver;
    // Playback controls
    private SeekBar seekBar;
    /**
     * These control views are looked up lazily and cached. onStop nulls titleView and seekBar so
     * they are found again after a restart.
     */
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    // Pending actions
    private int pendingRequestCode = -1;
    /**
     * pendingRequestCode holds the sound type requested (1 ringtone, 2 notification, 3 alarm) and
     * pendingPermissionCode holds the track position. Both are kept across the permission dialogs
     * and the settings screen, and -1 in either means nothing is pending.
     */
    private int pendingPermissionCode = -1;
    /**
     * Refreshed from PodcastPreferences in onStart.
     */
    private PlayerType playbackMode = PlayerType.STREAM;
    private Toast toast = null;
    /**
     * controlColor tints the playback controls and the active indicators; indicatorColor tints the
     * inactive shuffle and repeat indicators. applyThemeColors replaces both starting values.
     */
    private int controlColor = -536870913;
    private int indicatorColor = -536870913;
    /**
     * serviceBindPending covers the gap between bindService and onServiceConnected. onStart binds
     * only when neither flag is set, and onStop unbinds when either is set, so each bind is
     * matched by one unbind.
     */
    private boolean serviceBound = false;
    private boolean serviceBindPending = false;
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * Tracks whether the blink has currently hidden the current time view.
     */
    private boolean timeBlinkHidden = false;
    /**
     * Created on the thread that constructs the activity, so posted runnables run on that thread.
     * Lookup results and failures are posted through it before they touch dialogs.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation read in onCreate.
     */
    private int rotation = -1;
    /**
     * Track position from the launching intent's AutoPlayTrack extra, or -1 for none. It is reset
     * to -1 once handled, so it can trigger playback at most once.
     */
    private int autoPlayTrack = -1;

    /**
     * Connection to AudioService; binding starts in onStart, or in playTrack when the service is
     * not yet bound.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The service comes from the binder's serviceRef; the steps below check audioService
            // for null before using it.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;
            // The UI is refreshed first, so the seek bar, title and buttons match the service's
            // state before the playlists are reconciled.
            refreshPlaybackUi();
            if (audioService != null && isPlayingThisPlaylist()
                    && audioService.getPlayerState() == AudioService.PlayerState.Paused) {
                startTitleBlink();
            }
            // If the service holds a non-empty copy of the same playlist, that copy replaces ours
            // so the selection and player state match what is playing. An empty or missing service
            // playlist receives ours instead. A different non-empty playlist is left alone.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        // The service is already playing this playlist, so use its copy
                        playlist = servicePlaylist;
                        // startIndex is reset to 0 and auto start is turned off, the same pair set
                        // at the playlist hand-offs in this class.
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                }
                // An explicit track takes priority over the generic request, and both are
                // consumed. For example, a launch with AutoPlayTrack 4 plays position 4 and also
                // clears autoPlayPending, so a later reconnect does not replay it.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
            // The icons are updated last because the mode getters may fall back to the playlist or
            // service just set up.
            updateModeIcons();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * Connection to AudioCacheService, which sets up the cache file as soon as it connects.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheServiceBound = true;
            // The shared file name audio_cache.dat is set before this activity's own cache file
            // name is handed to mergeAndDelete; the calls are made in this order.
            audioCacheService.switchToFile("audio_cache.dat");
            audioCacheService.mergeAndDelete("Audio589184_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // cacheObserver is dropped together with the connection.
            cacheServiceBound = false;
            cacheObserver = null;
        }
    };

    // Toggles the visibility of the current time while playback is paused
    private BlinkController blinkTimer = new BlinkController(new Runnable() {
        @Override
        public final void run() {
            // Each tick switches the current time view between visible and invisible.
            // stopTitleBlink forces the view visible again so stopping does not leave it hidden.
            if (currentTimeView != null) {
                if (timeBlinkHidden) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                timeBlinkHidden = !timeBlinkHidden;
            }
        }
    });

    // Updates the seek bar and current time once a second while playing
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            // Nothing happens without the service or the seek bar, and that also ends the repeat
            // loop.
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    // A position of -1 means the service reports none, and the label shows 0:00 in
                    // that case.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormat.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }
                    // The runnable reposts itself only while the service is playing, so pausing or
                    // stopping ends the loop; refreshPlaybackUi starts it again.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Constructs a message describing the item that can be shared.
     *
     * @param item Item to be shared (can be null)
     * @return Formatted message, or empty when the item has neither title nor url
     */
    private String buildShareText(AudioItem item) {
        // Starts empty, so a null item, or one with neither a title nor a url, yields an empty
        // string. The callers replace that with the app name.
        String what = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                // We have a track title
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean haveAlbum = album != null && album.length() > 0;
                boolean haveArtist = artist != null && artist.length() > 0;
                boolean haveYear = year != null && year.length() > 0;
                // The available fields are joined in the order album, artist, year. For example,
                // title Song with artist Band and year 1999 but no album gives Song (Band, 1999).
                if (haveAlbum || haveArtist || haveYear) {
                    // We have other metadata about this track
                    title = title + " (";
                    if (haveAlbum) {
                        title += album;
                        if (haveArtist) {
                            title += ", " + artist;
                        }
                        if (haveYear) {
                            title += ", " + year;
                        }
                    } else if (haveArtist) {
                        title += artist;
                        if (haveYear) {
                            title += ", " + year;
                        }
                    } else if (haveYear) {
                        title += year;
                    }
                    title += ")";
                }
                what = title;
                // Items that show their url get it appended after a space, following the title and
                // any bracketed details.
                if (item.showsUrl()) {
                    // And this is a live stream
                    String url = item.url;
                    if (what.length() > 0) {
                        what += " ";
                    }
                    what += url;
                }
            } else {
                // Not much to go on...track title is empty
                String url = item.url;
                // Without a title, the url alone is used, and only when it is non-empty.
                if (url != null && url.length() > 0) {
                    what = item.url;
                }
            }
        }
        // The text is wrapped in the listening_to string only when something was found.
        return what.length() > 0 ? getString(R.string.listening_to, what) : "";
    }

    /**
     * Stores both codes first, because the rationale dialog and onRequestPermissionsResult read
     * them later. requestCode selects the sound type and also serves as the permission request
     * code; permissionCode is the track position. If write access to storage is already granted,
     * the ringtone service starts at once.
     */
    private void handleStoragePermission(int requestCode, int permissionCode) {
        pendingRequestCode = requestCode;
        pendingPermissionCode = permissionCode;
        // Check if we have permission to write to external storage
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // We do not have permission to write to the file
            // Check for rationale
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Need to explain why we need to do it
                showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        switch (i) {
                            // OK asks the system again with the stored code, and the answer
                            // arrives in onRequestPermissionsResult. Cancel, any other button, or
                            // dismissing the dialog clears the pending codes.
                            case DialogInterface.BUTTON_POSITIVE:
                                // Ask for permission again
                                ActivityCompat.requestPermissions(Audio589184.this,
                                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingPermissionCode = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        pendingRequestCode = -1;
                        pendingPermissionCode = -1;
                    }
                });
            } else {
                // Ask for permission
                ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        } else {
            // We have permission, so set the ringtone
            switch (requestCode) {
                // Codes other than 1 to 3 start nothing, but they still clear the pending codes
                // below.
                case 1:
                    startSetRingtoneService(permissionCode, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    startSetRingtoneService(permissionCode, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    startSetRingtoneService(permissionCode, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingRequestCode = -1;
            pendingPermissionCode = -1;
        }
    }

    /**
     * Asks Audio589184_PlaylistManager to load the saved playlist file and passes the maximum
     * accepted age; callers pass DAY_IN_MILLIS or 0. PlaylistManagerReceiver handles the outcome.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent listIntent = Audio589184_PlaylistManager.createLoadIntent(this, "Audio589184_playlist.json");
        listIntent.putExtra("com.mivorio.dev898491.app1027826.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(listIntent);
    }

    /**
     * Clears the lookup state at once, then posts the dialog work to the handler so it runs on the
     * handler's thread even when the caller is a background callback.
     */
    void onTrackInfoLoaded(AudioItem item, ItemResult result) {
        infoTask = null;
        trackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // Close the modal progress dialog that is
                    // waiting for the metadata
                    removeDialog(3);
                    // Result of metadata retrieval
                    String shoutcast;
                    // The result is compared with ItemResult.empty() by identity, so any other
                    // non-null result takes the data branch even if its fields are empty.
                    if (result != null && result != ItemResult.empty()) {
                        // We have some data to display
                        String eol = System.getProperty("line.separator");
                        // A non-empty song title goes under the item title after a blank line: the
                        // item title, two line separators, then the song title.
                        if (result.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + eol + eol + result.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        // Build the metadata information block
                        boolean isStreaming = result.streamStatus != 0;
                        // The stream block has five lines: online or offline status (online when
                        // streamStatus is non-zero), current and unique listeners, peak listeners,
                        // maximum listeners, and bitrate. The lines are separated by the platform
                        // line separator.
                        int current = result.currentListeners;
                        int unique = result.uniqueListeners;
                        int peak = result.peakListeners;
                        int max = result.maxListeners;
                        int bitrate = result.bitrate;
                        shoutcast = getString((isStreaming) ? R.string.metadata_status_online : R.string.metadata_status_offline) + eol;
                        shoutcast += getString(R.string.metadata_current_listeners, current, unique) + eol;
                        shoutcast += getString(R.string.metadata_peak_listeners, peak) + eol;
                        shoutcast += getString(R.string.metadata_max_listeners, max) + eol;
                        shoutcast += getString(R.string.metadata_bitrate, bitrate);
                    } else {
                        trackInfoTitle = item.title;
                        shoutcast = "";
                    }
                    // Update what we know about this track so this data can be showed after a rotation
                    trackInfoShoutcast = shoutcast;
                    // Stream lookups give no artist, album or year, so these fields are blanked
                    // rather than left over from an earlier track.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    // Set the flag that we will be showing this info
                    showingTrackInfo = true;
                    // Show the modeless dialog
                    showDialog(2);
                    isDifferentFromLastHtml(item.url);
                }
            });
        }
    }

    /**
     * The active shuffle state is tinted with controlColor and the inactive one with
     * indicatorColor; an unknown mode is drawn like sequential.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode mode) {
        ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            int color;
            switch (mode) {
                case SEQUENTIAL:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = indicatorColor;
                    break;
                case SHUFFLE:
                    color = controlColor;
                    break;
                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies the mode to the activity's playlist and to the service's copy, updates the icon, and
     * stores the mode name under PLAYLIST_MODE. It then shows the message if one is given; the
     * options menu passes null to stay silent.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            // The service copy is shuffled only if its order differs from ours. When both
            // references hold the same object it was already shuffled above, so this avoids
            // shuffling it twice.
            if (mode == Playlist.ShuffleMode.SHUFFLE && (playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true)) {
                servicePlaylist.shuffle();
            }
        }
        updateShuffleIcon(mode);
        // commit writes synchronously, so the new mode is stored before the toast appears.
        SharedPreferences preferences = getModePreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * OFF uses the plain repeat icon in indicatorColor. ONE_TRACK uses the repeat-one icon and
     * ALL_TRACKS the plain icon, both ending in controlColor. An unknown mode is drawn like OFF.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        ImageView view = (ImageView) findViewById(R.id.indicator_repeat);
        if (view != null) {
            int color;
            switch (mode) {
                case OFF:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = indicatorColor;
                    break;
                case ONE_TRACK:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = controlColor;
                    break;
                case ALL_TRACKS:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(ThemeUtils.getThemeColor(this, R.attr.colorPrimary));
                    color = controlColor;
                    break;
                default:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            view.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies the mode to the service and to the activity's playlist, then refreshes the icon. It
     * stores the name under REPEAT_MODE with a synchronous commit and shows the message if it is
     * non-empty.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIcon(mode);
        SharedPreferences preferences = getModePreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * The same click listener serves both buttons, so it has to switch on the button id it
     * receives.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    private void updatePlayPauseButtons(boolean playing) {
        // Pause is shown only while the service is playing this playlist; in every other case play
        // is shown. When both views exist, exactly one of them is visible.
        boolean showPause = playing && isPlayingThisPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
                return;
            }
            pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * False when the cache service is unbound or the name is null or empty; otherwise the path
     * from the cache service is checked on disk.
     */
    private boolean cachedFileExists(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getFilePath(fileName)).exists();
    }

    /**
     * A null url returns false, so it is treated like the last failed url and no lookup is started
     * for it.
     */
    private boolean isDifferentFromLastHtml(String url) {
        return url != null && !url.equals(lastBadHtml);
    }

    /**
     * Stores both codes and asks the user to open the system write-settings screen for this
     * package. The screen is started with request code 50, which onActivityResult checks before
     * continuing with the storage permission.
     */
    private void requestWriteSettingsPermission(int requestCode, int permissionCode) {
        pendingRequestCode = requestCode;
        pendingPermissionCode = permissionCode;
        showPermissionDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                switch (i) {
                    case DialogInterface.BUTTON_POSITIVE:
                        {
                            // Let the user grant the write settings permission
                            Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                            intent.setData(Uri.parse("package:com.mivorio.dev898491.app1027826"));
                            startActivityForResult(intent, 50);
                            break;
                        }
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRequestCode = -1;
                        pendingPermissionCode = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                pendingRequestCode = -1;
                pendingPermissionCode = -1;
            }
        });
    }

    /**
     * Hands a newly loaded playlist to the service while keeping the track the service is playing
     * selected. If the service's copy does not match the activity's playlist and is not the same
     * playlist as the new one, the method returns early and the service keeps its own list.
     */
    private void mergePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist current = audioService.getPlaylist();
            if (current != null) {
                Playlist.prepare();
                // Both receivers set the playlist field to the new list before calling, so at
                // those call sites this compares the service copy with the new list.
                if (!current.matches(playlist)) {
                    if (!current.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // Keep the track that the service is playing selected
                    int index = current.getCurrentIndex();
                    // The service's stored index is kept only if it still points at the item being
                    // played. Otherwise the played item is searched for in the new list, first as
                    // the same item and then by url. For example, if the service plays index 2 and
                    // that url sits at index 5 in the new list, 5 becomes current.
                    if (index == -1 || !AudioItem.areSame(current.getItem(index), audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            index = newPlaylist.indexOf(item);
                            if (index == -1) {
                                index = newPlaylist.indexOfUrl(item.url);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index of -1, or one out of range, leaves the new list's selection
                    // unchanged.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // Copying the player state lets the rows show the current playback state.
                newPlaylist.playerState = audioService.getPlayerState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            // A single Toast is reused, so a new message replaces the one on screen instead of
            // queuing behind it.
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Colors the playback controls. A color of -1 means the color is derived from the toolbar
     * theme's text color; if that theme attribute is missing, controlColor keeps its previous
     * value. indicatorColor is then a secondary shade of controlColor from the same theme, or
     * controlColor itself when there is no theme.
     */
    private void applyThemeColors(int color) {
        if (color == -1) {
            int themeId = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                color = ThemeUtils.getTextColor(ThemeUtils.createThemedContext(this, themeId));
                controlColor = color;
            }
        } else {
            controlColor = color;
        }
        indicatorColor = controlColor;
        int themeId = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            indicatorColor = ThemeUtils.getSecondaryColor(ThemeUtils.createThemedContext(this, themeId), controlColor);
        }
        ImageView play = (ImageView) findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pause = (ImageView) findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(controlColor);
        }
        TextView timeCurrent = (TextView) findViewById(R.id.time_current);
        if (timeCurrent != null) {
            timeCurrent.setTextColor(controlColor);
        }
        ImageView prev = (ImageView) findViewById(R.id.prev);
        if (prev != null) {
            prev.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView next = (ImageView) findViewById(R.id.next);
        if (next != null) {
            next.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffle = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
        }
        TextView timeTotal = (TextView) findViewById(R.id.time_total);
        if (timeTotal != null) {
            timeTotal.setTextColor(controlColor);
        }
    }

    /**
     * Checks, in order, that external storage is mounted, a playlist exists, the index gives a
     * non-null item, the item is not a live stream, and, for a ringtone, a phone is present. Each
     * failure shows a long toast. Only when every check passes does it send the item, playlist
     * folder and type to SetRingtoneService.
     */
    private void startSetRingtoneService(int index, int ringtoneType) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item;
                if (playlist.isValidIndex(index)) {
                    item = playlist.getItem(index);
                } else {
                    item = null;
                }
                if (item != null) {
                    if (item.source.isLive()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)),
                                Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (!hasCellularPhone() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.mivorio.dev898491.app1027826.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.mivorio.dev898491.app1027826.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.mivorio.dev898491.app1027826.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(intent);
                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)),
                Toast.LENGTH_LONG).show();
    }

    private void setTotalTime(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        // Playback starts only when the adapter has an item at the index and the service is bound;
        // otherwise only the playlist's current index changes.
        if ((adapter != null ? adapter.getItem(index) : null) != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoStart(false);
            // The service receives the activity's playlist first, then a play intent carrying the
            // track position.
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev898491.app1027826.extra.TRACK_INDEX", index);
            startService(intent);
            // Nulling titleView makes refreshPlaybackUi set the title again from the service's
            // now-playing text.
            titleView = null;
            // If the service is not yet bound, it is bound now and onServiceConnected refreshes
            // the UI; otherwise the UI is refreshed right away.
            if (!serviceBound) {
                serviceBindPending = true;
                bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            refreshPlaybackUi();
        }
    }

    private void setCurrentTime(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Returns audio_event.
     */
    private static String getAnalyticsEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Alarm, ringtone and notification types map to their display names; any other type throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(int type) {
        int resId;
        if (type != RingtoneManager.TYPE_ALARM) {
            switch (type) {
                case RingtoneManager.TYPE_RINGTONE:
                    resId = R.string.ringtone;
                    break;
                case RingtoneManager.TYPE_NOTIFICATION:
                    resId = R.string.notification_sound;
                    break;
                default:
                    throw new IllegalArgumentException("Invalid type: " + type);
            }
        } else {
            resId = R.string.alarm_sound;
        }
        return getString(resId);
    }

    private void setTrackTitle(String text) {
        // statusText is updated even when the view is missing, so saved state and the later
        // comparisons still see the latest text.
        statusText = text;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(text);
        }
    }

    /**
     * Starts a playlist expansion. A playlist built with the storage key, the current modes and
     * this class name is placed in the manager's static slot. An EXPAND intent then passes the
     * track resource arrays and the file to save to. The result arrives as PLAYLIST_EXPANDED or an
     * ERROR broadcast, and the refresh spinner runs meanwhile.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev898491.app1027826.Audio589184.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio589184_PlaylistManager.class);
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.storageKey = "Audio589184/playlist_1027826_898491_589184";
        builder.loadMode = Playlist.LoadMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.playlistId = getClass().getName();
        Audio589184_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.mivorio.dev898491.app1027826.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio589184_track_files);
        intent.putExtra("com.mivorio.dev898491.app1027826.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio589184_track_titles);
        intent.putExtra("com.mivorio.dev898491.app1027826.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio589184_track_descriptions);
        intent.putExtra("com.mivorio.dev898491.app1027826.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio589184_track_types);
        intent.putExtra("com.mivorio.dev898491.app1027826.PlaylistManager.extra.FILENAME", "Audio589184_playlist.json");
        intent.putExtra("com.mivorio.dev898491.app1027826.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        updateRefreshState();
    }

    /**
     * Shows the playlist field in the list; the adapter is created once and later only swaps its
     * playlist. The method restores the scroll position saved by savePlaylistState, then handles
     * any pending auto play.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio589184));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        // Restore the list position
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if (preferences != null) {
            // listIndex defaults to 0, the top of the list.
            int listIndex = preferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean isSameList = playlist.isSamePlaylist(audioService.getPlaylist());
                // Auto play happens only when the service is stopped, or is paused on another
                // playlist (stopped OR (paused AND different)). For example, if the service is
                // paused on this same playlist nothing plays, and the user's paused track is kept.
                if (audioService.isStopped() || audioService.isPaused() && !isSameList) {
                    playTrack(autoPlayTrack);
                }
                // The explicit track is consumed even when nothing was played.
                autoPlayTrack = -1;
            } else {
                // Without any request the method returns here, and autoPlayPending stays as it
                // was.
                if (!autoPlayPending) {
                    return;
                }
                boolean isSameList = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !isSameList) {
                    playTrack(0);
                }
            }
            autoPlayPending = false;
        }
    }

    /**
     * A preferences file fixed by name rather than this activity's own preferences; it holds
     * PLAYLIST_MODE and REPEAT_MODE.
     */
    private SharedPreferences getModePreferences() {
        return getSharedPreferences("com.mivorio.dev898491.app1027826.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Reads REPEAT_MODE with OFF as the default. A stored name that is not a RepeatMode constant
     * makes valueOf throw IllegalArgumentException. The playlist, service and OFF fallbacks apply
     * only when the preferences object is null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        SharedPreferences preferences = getModePreferences();
        Playlist.RepeatMode mode;
        if (preferences != null) {
            mode = Playlist.RepeatMode.valueOf(preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        } else {
            mode = null;
        }
        if (mode == null) {
            if (playlist != null) {
                return playlist.repeatMode;
            }
            if (audioService != null) {
                return audioService.getRepeatMode();
            }
            mode = Playlist.RepeatMode.OFF;
        }
        return mode;
    }

    /**
     * Works like getRepeatMode, but reads PLAYLIST_MODE and defaults to SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        SharedPreferences preferences = getModePreferences();
        Playlist.ShuffleMode mode;
        if (preferences != null) {
            mode = Playlist.ShuffleMode.valueOf(preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        } else {
            mode = null;
        }
        if (mode == null) {
            if (playlist != null) {
                return playlist.shuffleMode;
            }
            if (audioService != null) {
                return audioService.getShuffleMode();
            }
            mode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return mode;
    }

    /**
     * Stores the first fully visible row as listIndex in this activity's private preferences,
     * which refreshPlaylistView reads back. When a playlist exists it also stores the player state
     * name and the current track.
     */
    private void savePlaylistState() {
        if (layoutManager != null) {
            // -1 means no row is fully visible, for example in an empty list, and is stored as 0.
            int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisible == -1) {
                firstVisible = 0;
            }
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisible);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    private boolean isPlayingThisPlaylist() {
        // Compares the service's playlist with ours using isSamePlaylist, not identity; false when
        // either side is missing.
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    private boolean canWriteSettings() {
        // From API 23, writing system settings needs a user grant; earlier versions always allow
        // it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    private boolean hasCellularPhone() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager is treated as a phone being present.
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Shows the refresh spinner by expanding the item's action view. If the menu is not built yet,
     * startProgressWhenReady makes onCreateOptionsMenu do this later.
     */
    private void updateRefreshState() {
        boolean pending;
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            pending = false;
        } else {
            // The menu item is not ready yet, so start the progress once it is
            pending = true;
        }
        startProgressWhenReady = pending;
    }

    /**
     * Moves the seek bar to 0 and the time label to 0:00, looking up the seek bar first if needed.
     */
    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    /**
     * Collapses the spinner and drops any deferred request, so a later rebuild of the menu does
     * not restart it.
     */
    private void hideRefreshProgress() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Brings the controls in line with the service. When the service plays this playlist, the seek
     * bar is enabled; if a track is loaded, the bar is set to its duration and position and the
     * progress loop starts while playing. Otherwise the controls reset to 0:00 with the no_track
     * title, and the rows are redrawn.
     */
    private void refreshPlaybackUi() {
        // The seek bar is always looked up again, because onStop nulls the cached reference.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingThisPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is taken from the service only when none is shown yet or it still
                    // reads no_track, so a title set by a broadcast is not overwritten.
                    if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int position = audioService.getPosition();
                    String time;
                    if (position != -1) {
                        seekBar.setProgress(position);
                        time = TimeFormat.format(position);
                    } else {
                        seekBar.setProgress(0);
                        time = "0:00";
                    }
                    setCurrentTime(time);
                    int duration = audioService.getDuration();
                    // A duration of -1 is shown as 0:00.
                    setTotalTime(duration != -1 ? TimeFormat.format(duration) : "0:00");
                    // The progress loop starts only while playing; a paused track keeps its
                    // position without updates.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // A new listener replaces the old one on every refresh.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                        // Only user drags seek, and only when the service plays this playlist; the
                        // time label follows the drag either way.
                        if (fromUser && audioService != null) {
                            if (isPlayingThisPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormat.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar bar) {}

                    @Override
                    public final void onStopTrackingTouch(SeekBar bar) {}
                });
                updatePlayPauseButtons(audioService.isPlaying());
                return;
            }
            // Not playing this playlist: the seek bar is disabled and the controls return to their
            // idle state.
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTime("0:00");
            setTotalTime("0:00");
            setTrackTitle(getString(R.string.no_track));
            stopTitleBlink();
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Puts the playlist in the manager's static slot and asks the manager to save it to
     * Audio589184_playlist.json; the outcome comes back as a PLAYLIST_SAVED or ERROR broadcast.
     */
    private void savePlaylistToFile() {
        Intent intent = new Intent("com.mivorio.dev898491.app1027826.Audio589184.PlaylistManager.action.SAVE", null,
                this, Audio589184_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev898491.app1027826.PlaylistManager.extra.FILENAME", "Audio589184_playlist.json");
        Audio589184_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private void startTitleBlink() {
        if (blinkTimer != null) {
            blinkTimer.start();
        }
    }

    /**
     * Stops the blink only when the time view exists, and then forces the view visible in case the
     * blink left it hidden.
     */
    private void stopTitleBlink() {
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Reads the stored modes and repaints both indicators.
     */
    private void updateModeIcons() {
        updateShuffleIcon(getShuffleMode());
        updateRepeatIcon(getRepeatMode());
    }

    // Listeners
    @Override
    public final void onItemClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
        if (position < 0) {
            return;
        }
        // Start playing the track at the given position
        playTrack(position);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu contextMenu, int position) {
        // Create the popup menu for the RecyclerView item at the given position
        if (playlist != null && playlist.isValidIndex(position)) {
            // The group id encodes the action and the item id the row position, and
            // onContextItemSelected dispatches on both. Track info is offered only for a non-null
            // item. The ringtone entry appears only when ringtones are enabled and the device has
            // a phone.
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                contextMenu.setHeaderTitle(item.title);
                contextMenu.add(6, position, Menu.NONE, R.string.audio_context_menu_track_info);
            } else {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled && hasCellularPhone()) {
                contextMenu.add(1, position, Menu.NONE, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                contextMenu.add(2, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                contextMenu.add(3, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                contextMenu.add(4, position, Menu.NONE, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio589184_activity_title);
    }

    // Application lifecycle
    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared static helper with the material key.
        return activityHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Returning from the write settings screen
        if (requestCode == 50) {
            // Back from the write-settings screen: if access was granted, the flow continues to
            // the storage permission with the stored codes; otherwise the codes are dropped.
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingPermissionCode != -1) {
                    handleStoragePermission(pendingRequestCode, pendingPermissionCode);
                }
            } else {
                pendingRequestCode = -1;
                pendingPermissionCode = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onBackPressed() {
        // Defer to the superclass
        super.onBackPressed();
    }

    /**
     * Dispatches control taps by view id. Play hands the playlist to the service and requests its
     * current track; pause and stop send the matching service actions. Previous and next go to the
     * service when it plays this playlist and otherwise move only the local selection. Shuffle
     * toggles between sequential and shuffle.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    // Without a playlist, position 0 is requested.
                    intent.putExtra("com.mivorio.dev898491.app1027826.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.mivorio.dev898491.app1027826.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    // Not playing this playlist: the selection moves locally and the rows are
                    // redrawn so the new current row shows.
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    // advance is told that the move was manual.
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // Shuffle
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    // Change to shuffled
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    // Change to sequential
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Repeat
                Playlist.RepeatMode current = getRepeatMode();
                // Each tap moves repeat from OFF to ONE_TRACK, then ALL_TRACKS, then back to OFF,
                // with a toast each time.
                switch (current) {
                    case OFF:
                        // Change to repeat current song
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        // Change to repeat all songs
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        // Change to repeat off
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Handles context menu picks: the group id chooses the action and the item id is the row
     * position. A known group that does not return early still returns true at the end. Unknown
     * groups, and an item id of -1, go to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        Intent sendIntent;

        // Check if an item is selected
        int itemId = menuItem.getItemId();
        if (itemId != -1) {
            switch (menuItem.getGroupId()) {
                case 3:
                    // Alarm sound
                    if (alarmEnabled) {
                        // Sound requests first need permission to write system settings and then
                        // the storage permission; handleStoragePermission finishes once both are
                        // available.
                        if (canWriteSettings()) {
                            handleStoragePermission(3, itemId);
                        } else {
                            requestWriteSettingsPermission(3, itemId);
                        }
                        return true;
                    }
                    break;
                case 2:
                    // Notification sound
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            handleStoragePermission(2, itemId);
                        } else {
                            requestWriteSettingsPermission(2, itemId);
                        }
                        return true;
                    }
                    break;
                case 1:
                    // Ringtone
                    if (ringtoneEnabled) {
                        if (canWriteSettings()) {
                            handleStoragePermission(1, itemId);
                        } else {
                            requestWriteSettingsPermission(1, itemId);
                        }
                        return true;
                    }
                    break;
                case 4:
                    // Share
                    if (shareEnabled) {
                        // Share falls back to the app name when the item yields no text, and shows
                        // a toast when there is no item or no playlist.
                        sendIntent = null;
                        if (playlist != null) {
                            // Get the selected item
                            AudioItem item = playlist.getItem(itemId);
                            if (item != null) {
                                String msg = buildShareText(item);
                                if (msg.length() == 0) {
                                    msg = getString(R.string.listening_to, ColorUtils.getAppName(this, accentColor));
                                }
                                sendIntent = new Intent(Intent.ACTION_SEND);
                                sendIntent.setType("text/plain");
                                sendIntent.putExtra(Intent.EXTRA_TEXT, msg);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            // No playlist
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (sendIntent != null) {
                            startActivity(sendIntent);
                            return true;
                        }
                    }
                    break;
                case 6:
                    // Track info
                    if (playlist != null) {
                        // Get the selected item
                        AudioItem item = playlist.getItem(itemId);
                        if (item != null) {
                            // The item is stored before showDialog because onPrepareDialog reads
                            // trackInfoItem to start the lookup.
                            trackInfoItem = item;
                            showDialog(3);
                        }
                    }
                    return true;
                case 12:
                    // Download
                    if (playlist != null) {
                        // Get the item
                        AudioItem item = playlist.getItem(itemId);
                        if (item != null) {
                            // If this is a remote file and not a live stream we can download it
                            if (item.isRemote() && !item.source.isLive()) {
                                // Remote items that are not live are downloaded through the bound
                                // cache service, or through a DOWNLOAD intent when the service is
                                // unbound.
                                if (audioCacheService != null) {
                                    audioCacheService.downloadFile(item.url);
                                    return true;
                                }
                                Intent intent = new Intent("com.mivorio.dev898491.app1027826.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev898491.app1027826.extra.FROM_URI", item.url);
                                intent.putExtra("com.mivorio.dev898491.app1027826.extra.AUTOPLAY", false);
                                startService(intent);
                                return true;
                            }
                        }
                    }
                    break;
                case 11:
                    // Download and play
                    if (playlist != null) {
                        // Get the item
                        AudioItem item = playlist.getItem(itemId);
                        if (item != null) {
                            // If this is a remote file and not a live stream we can prepare and play it
                            if (item.isRemote() && !item.source.isLive()) {
                                // Download and play. Fresh request codes from IdGenerator keep the
                                // two PendingIntents distinct; the system reuses an existing
                                // PendingIntent when both the code and the intent match.
                                int requestCode = IdGenerator.next();
                                Playlist currentPlaylist = playlist;
                                String title = item.title;
                                // Create the intent that will play the track
                                Intent playIntent = new Intent("com.mivorio.dev898491.app1027826.audio.action.PLAY", null,
                                        this, AudioService.class);
                                playIntent.putExtra("com.mivorio.dev898491.app1027826.extra.TRACK_INDEX", itemId);
                                playIntent.putExtra("com.mivorio.dev898491.app1027826.extra.PLAYER_TYPE", 0);
                                if (currentPlaylist != null) {
                                    playIntent.putExtra("com.mivorio.dev898491.app1027826.extra.PLAYLIST_ID",
                                            currentPlaylist.id);
                                }
                                playIntent.putExtra("com.mivorio.dev898491.app1027826.extra.PLAYLIST_MANAGER_PREFIX",
                                        Audio589184_PlaylistManager.getActionPrefix());
                                if (title != null && !title.isEmpty()) {
                                    playIntent.putExtra("com.mivorio.dev898491.app1027826.extra.TITLE", title);
                                }
                                // Get a pending intent that will load the playlist from storage
                                Intent loadPlaylistIntent = Audio589184_PlaylistManager.createLoadIntent(this,
                                        "Audio589184_playlist.json");
                                // Besides the track position, playlist id and manager prefix, the
                                // play intent carries a PendingIntent that loads the saved
                                // playlist file.
                                playIntent.putExtra("com.mivorio.dev898491.app1027826.extra.PLAYLIST_LOAD_INTENT",
                                        PendingIntent.getService(this, IdGenerator.next(), loadPlaylistIntent, 0));
                                // Pending intent that plays the track once it has been downloaded
                                PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                                // Without a PendingIntent nothing is downloaded; the error toast
                                // is shown and the pick still counts as handled.
                                if (pendingIntent == null) {
                                    // Could not get a pending intent
                                    Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                    return true;
                                }
                                if (audioCacheService != null) {
                                    audioCacheService.download(item.url, false, true, pendingIntent);
                                } else {
                                    // Start the AudioCacheService to do the download
                                    Intent downloadIntent = new Intent("com.mivorio.dev898491.app1027826.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("com.mivorio.dev898491.app1027826.extra.FROM_URI", item.url);
                                    downloadIntent.putExtra("com.mivorio.dev898491.app1027826.extra.AUTOPLAY", true);
                                    downloadIntent.putExtra("com.mivorio.dev898491.app1027826.extra.AUTOPLAY_INTENT",
                                            pendingIntent);
                                    startService(downloadIntent);
                                }
                                getAnalyticsEventName();
                                getActivityTitleForAnalytics();
                                return true;
                            }
                        }
                    }
                    break;
                case 13:
                    // Cancel the download
                    if (playlist != null && audioCacheService != null) {
                        // Get the item
                        AudioItem item = playlist.getItem(itemId);
                        if (item != null) {
                            audioCacheService.cancelDownload(item.url);
                            return true;
                        }
                    }
                    break;
                case 19:
                    // Delete the cached file
                    if (playlist != null) {
                        // Get the item
                        AudioItem item = playlist.getItem(itemId);
                        if (item != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteFromCache(item.url);
                                return true;
                            }
                            Intent intent = new Intent("com.mivorio.dev898491.app1027826.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev898491.app1027826.extra.FROM_URI", item.url);
                            startService(intent);
                            return true;
                        }
                    }
                    break;
                case 14:
                case 15:
                    // Play
                    playTrack(itemId);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    return true;
                case 16:
                    // Pause
                    if (audioService != null && playlist != null) {
                        boolean isSameList = playlist.isSamePlaylist(audioService.getPlaylist());
                        // Pause and stop act only on the row that is current in the playlist the
                        // service is playing. Other rows fall through and still return true.
                        if (isSameList && playlist.isCurrentIndex(itemId)) {
                            audioService.startIndex = 0;
                            audioService.setAutoStart(false);
                            Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(intent);
                            return true;
                        }
                    }
                    break;
                case 17:
                    // Stop
                    if (audioService != null && playlist != null) {
                        boolean isSameList = playlist.isSamePlaylist(audioService.getPlaylist());
                        if (isSameList && playlist.isCurrentIndex(itemId)) {
                            audioService.startIndex = 0;
                            audioService.setAutoStart(false);
                            Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(intent);
                            return true;
                        }
                    }
                    break;
                case 18:
                    // Reset the playback position
                    if (audioService != null && playlist != null) {
                        boolean isSameList = playlist.isSamePlaylist(audioService.getPlaylist());
                        boolean changed = false;
                        // Resetting the current row also seeks the service to 0. For any other
                        // row, only the cache's stored progress is reset, and that needs the cache
                        // service.
                        if (isSameList && playlist.isCurrentIndex(itemId)) {
                            audioService.startIndex = 0;
                            audioService.setAutoStart(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setItemProgress(playlist.urlAt(itemId), 0);
                            }
                            changed = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setItemProgress(playlist.urlAt(itemId), 0);
                            changed = true;
                        }
                        if (changed) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                                return true;
                            }
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(menuItem);
            }
            return true;
        }
        return super.onContextItemSelected(menuItem);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        ViewStub stub;
        boolean restoringTrackInfo;

        super.onCreate(savedInstanceState);
        // Get a reference to our local broadcast manager
        broadcastManager = LocalBroadcastManager.getInstance(this);
        // Initialize the action bar
        setToolbarTitle(R.string.Audio589184_activity_title);
        // The control bar is inflated from a stub. setInflatedId(-1) lets the inflated layout keep
        // its own id, and a failed inflate hides the stub.
        stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(-1);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton button = (ImageButton) findViewById(R.id.prev);
        if (button != null) {
            button.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setOnClickListener(this);
        }
        ImageButton repeatIndicator = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setOnClickListener(this);
        }

        // The recycler must exist in the layout, because later code calls recyclerView without
        // null checks.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        // Use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (accentColor == -1) {
            accentColor = ColorUtils.getAccentColor(this);
        }

        // On recreation, track info is restored if the dialog was showing or a lookup was pending.
        // restoringTrackInfo later decides the age limit passed when the stored playlist is
        // loaded.
        if (savedInstanceState != null) {
            // Show the track information dialog if it was visible
            restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoringTrackInfo;
            // The key LastBad7Html must match the one written in onSaveInstanceState.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null) {
                restoringTrackInfo = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // Passing the saved statusText through setTrackTitle puts the old title back before
            // the service reconnects.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            restoringTrackInfo = false;
        }
        Intent intent = getIntent();
        if (intent != null) {
            // Check for an auto play request
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        // autoPlayPending starts false here; a launch can request auto play only through
        // autoPlayTrack.
        autoPlayPending = false;

        // Get the play list if we don't already have it
        if (!Audio589184_PlaylistManager.isLoadingOrExpanding(this)) {
            // When the manager is idle, an expandable playlist is loaded from file. It accepts a
            // file at most a day old, or passes 0 when track info is showing or being restored.
            // Other playlists are built directly from the resource arrays.
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio589184_track_types, R.array.Audio589184_track_files);
            if (playlistExpandable) {
                // Load the playlist
                needRefreshAction = true;
                long maxAgeMillis = 0;
                // If we are not already showing or waiting for track info, limit the age of the stored playlist
                if (!showingTrackInfo && !restoringTrackInfo) {
                    maxAgeMillis = DateUtils.DAY_IN_MILLIS;
                }
                loadPlaylist(maxAgeMillis);
            } else {
                // Initialize the list
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.storageKey = "Audio589184/playlist_1027826_898491_589184";
                builder = builder.withTracks(this, R.array.Audio589184_track_files, R.array.Audio589184_track_titles, R.array.Audio589184_track_descriptions, R.array.Audio589184_track_types);
                builder.loadMode = Playlist.LoadMode.AUTOMATIC;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.playlistId = getClass().getName();
                // The built playlist is shown at once, with no round trip through the manager.
                playlist = builder.build();
                refreshPlaylistView();
            }
        } else {
            // The playlist manager is either loading or expanding...update state info
            if (savedInstanceState == null) {
                // While the manager is busy, no new request is sent. On a fresh start the flags
                // are recomputed, and the spinner shows if an expansion is running.
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio589184_track_types, R.array.Audio589184_track_files);
            }
            if (Audio589184_PlaylistManager.isExpanding(this)) {
                updateRefreshState();
            }
        }

        // Initialize the volume control
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Loads the banner into the content ad layout; onDelayedAdLoad repeats this call.
        AdHelper.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Remember which rotation we are
        WindowManager windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        // Records the current display rotation, if a display is available.
        Display display = windowManager.getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }

        // Apply the control colors
        applyThemeColors(-1);
    }

    // Dialogs
    @Override
    protected Dialog onCreateDialog(int id) {
        // Managed dialogs: 2 is the track info dialog and 3 is the progress dialog shown while
        // info is fetched. onPrepareDialog fills dialog 2 or starts the lookup for dialog 3 each
        // time showDialog is called.
        switch (id) {
            case 2:
                // Track info dialog
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                // trackInfoView is kept so onPrepareDialog and onSaveInstanceState can reach its
                // views. OK and cancel both clear showingTrackInfo, so the dialog is not restored
                // later.
                return new AlertDialog.Builder(this).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Dismiss the dialog and reset the flag
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        // Reset the flag
                        showingTrackInfo = false;
                    }
                }).create();
            case 3:
                // Progress dialog while the track info is retrieved
                ProgressDialog pd = new ProgressDialog(this);
                pd.setMessage(getString(R.string.getting_track_info));
                pd.setIndeterminate(true);
                pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        // Cancelling the progress dialog stops the lookup and removes the dialog,
                        // so the next showDialog(3) builds a new one.
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            trackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                return pd;
            default:
                break;
        }
        return super.onCreateDialog(id);
    }

    // Options menu
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        MenuInflater inflater = getMenuInflater();
        // When sharing is enabled, the share item is kept and shown as an action with its icon;
        // otherwise it is removed. The refresh item stays only when needRefreshAction is set, and
        // a deferred spinner request is replayed once that item exists.
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareMenuEnabled) {
            // Change the icon on the share menu item
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(2);
                if (item != null) {
                    item.setShowAsAction(2);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                updateRefreshState();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onDestroy() {
        // A running lookup is cancelled here; the service binding itself is released in onStop.
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        trackInfoItem = null;
        audioService = null;
        // Defer to the superclass
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Process options menu
        boolean handled = true;
        Intent intent;
        // The repeat choices need a playlist and otherwise fall to the superclass; the shuffle
        // choices apply in any case.
        switch (item.getItemId()) {
            case R.id.shuffle_mode_off:
                // Disable shuffle mode
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = true;
                break;
            case R.id.shuffle_mode_on:
                // Enable shuffle mode
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = true;
                break;
            case R.id.repeat_mode_off:
                // Disable repeat mode
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_single:
                // Enable repeat single track mode
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_all:
                // Enable repeat all track mode
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.share:
                // Share the currently playing track
                String what = "";
                // Share prefers the service's now-playing text and adds the url for items that
                // show it. Without a loaded track it uses the selected row, and with nothing at
                // all it uses the app name.
                if (audioService != null && audioService.hasTrack()) {
                    String trackTitle = audioService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
                        // Acquire the track title
                        what = getString(R.string.listening_to, trackTitle);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.showsUrl()) {
                        // And this is a live stream so get the url
                        String url = currentItem.url;
                        if (what.length() > 0) {
                            what += " ";
                        }
                        what += url;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    // Not playing, so get what is selected in the playlist
                    what = buildShareText(playlist.getCurrentItem());
                }
                // Check if we don't have anything
                if (what.length() == 0) {
                    // No playback
                    what = getString(R.string.listening_to, ColorUtils.getAppName(this, accentColor));
                }
                // Create the intent
                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, what);
                startActivity(sendIntent);
                break;
            case R.id.refresh:
                // Refresh saves the scroll position before expanding, so refreshPlaylistView can
                // return to it when the expanded playlist arrives.
                savePlaylistState();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;
            case R.id.stop:
                if (audioService != null) {
                    intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            default:
                handled = false;
                break;
        }
        // Unhandled items go to the superclass.
        if (!handled) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            }
            return false;
        }
        return true;
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Save list state information
        savePlaylistState();
        // onRetainCustomNonConfigurationInstance sets retainingInstance again.
        retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        View content;

        // Do standard stuff (display/inflate the dialog for the first time)
        super.onPrepareDialog(id, dialog);

        // Do our own custom stuff to the dialog
        switch (id) {
            // Starts the lookup for trackInfoItem. Live streams use AudioInfoTask unless the url
            // matches lastBadHtml, in which case an empty result is shown directly. Other items
            // use AssetInfoTask for assets and UrlInfoTask for everything else. The failure paths
            // and onTrackInfoLoaded post their dialog changes to the handler, so removeDialog runs
            // after this method returns.
            case 3:
                AudioItem item = trackInfoItem;
                if (item != null) {
                    if (item.source.isLive()) {
                        String url = item.url;
                        // A null url also lands here, because isDifferentFromLastHtml returns
                        // false for it.
                        if (!isDifferentFromLastHtml(url)) {
                            onTrackInfoLoaded(item, ItemResult.empty());
                        } else {
                            // Store this item
                            trackInfoItem = item;
                            Audio589184ItemListener listener = new Audio589184ItemListener(this, item);
                            AudioInfoTask remoteInfoTask = new AudioInfoTask(listener);
                            infoTask = remoteInfoTask;
                            remoteInfoTask.execute(new String[]{item.url});
                        }
                    } else {
                        // Store this item
                        trackInfoItem = item;
                        Audio589184TrackInfoCallback listener = new Audio589184TrackInfoCallback(this, item);
                        if (item.isAsset()) {
                            // We have an asset so get the metadata using it
                            AssetInfoTask assetTask = new AssetInfoTask(listener);
                            infoTask = assetTask;
                            try {
                                // Prefix the asset path with the playlist folder
                                String url = item.url;
                                String folder = playlist != null ? playlist.folder : null;
                                // Assets sit under the playlist folder when one is set. For
                                // example, folder music with url a.mp3 opens music/a.mp3.
                                if (folder != null && !"".equals(folder)) {
                                    url = folder + "/" + url;
                                }
                                // openFd throws for assets stored compressed, and such a failure
                                // ends up in the catch below.
                                assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(url)});
                            } catch (IOException e) {
                                e.printStackTrace();
                                // If the asset cannot be opened, the dialog still appears with the
                                // item's own title and description.
                                infoTask = null;
                                trackInfoItem = null;
                                if (handler != null) {
                                    handler.post(new Audio589184ResetTrackRunnable(this, item));
                                }
                            }
                        } else {
                            UrlInfoTask metadataTask = new UrlInfoTask(listener);
                            infoTask = metadataTask;
                            metadataTask.execute(new String[]{item.url});
                        }
                    }
                } else if (handler != null) {
                    // With no item to look up, the progress dialog is closed and an error toast is
                    // shown.
                    handler.post(new Audio589184UnableToGetTrackInfoRunnable(this));
                }
                break;
            case 2:
                // Fills the info dialog from the stored fields. Artist, album, year, stream and
                // description each show their heading, divider and text only when the value is
                // non-empty, and all three are hidden otherwise. An empty title shows
                // track_has_no_title.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (textView != null) {
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            textView.setText(trackInfoTitle);
                        } else {
                            textView.setText(getString(R.string.track_has_no_title));
                        }
                    }

                    content = trackInfoView.findViewById(R.id.artist_heading);
                    View line = trackInfoView.findViewById(R.id.artist_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (content != null) {
                            content.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (content != null) {
                            content.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    content = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (content != null) {
                            content.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (content != null) {
                            content.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    content = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (content != null) {
                            content.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (content != null) {
                            content.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    content = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (content != null) {
                            content.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (content != null) {
                            content.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    content = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (content != null) {
                            content.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // The scroll is posted so it runs after the new text is laid out.
                                // It is restored only when a description exists.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                        return;
                    }
                    if (content != null) {
                        content.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                        return;
                    }
                    return;
                }
                break;
            default:
                break;
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Each time the menu opens, checks the shuffle and repeat submenu entries that match the
        // stored modes.
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                int id = getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                item = subMenu.findItem(id);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int id = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    default:
                        break;
                }
                item = subMenu.findItem(id);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Codes 1 to 3 come from handleStoragePermission. On a grant, the stored track position goes
     * to the ringtone service with the matching type, and an empty grantResults counts as a
     * denial. The pending codes are cleared afterwards in every case.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Check for the response to the permission request we previously made
        switch (requestCode) {
            case 1:
                // If the permission was denied, then grantResults will be an
                // empty array
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Permission was granted so set the ringtone
                    startSetRingtoneService(pendingPermissionCode, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Permission was granted so set the notification sound
                    startSetRingtoneService(pendingPermissionCode, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Permission was granted so set the alarm sound
                    startSetRingtoneService(pendingPermissionCode, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingPermissionCode = -1;
    }

    @Override
    protected void onRestart() {
        // Defer to the superclass
        super.onRestart();
        // Returning to an expandable playlist: if the manager reports an expanded playlist, it is
        // expanded again. If the manager saved one, the file is loaded, accepting one at most a
        // day old.
        if (playlistExpandable) {
            AdHelper.resume();
            PlaylistStatus state = Audio589184_PlaylistManager.getStatus(this);
            if (state == PlaylistStatus.EXPANDED) {
                // Expand the playlist
                expandPlaylist();
                return;
            }
            if (state == PlaylistStatus.SAVED) {
                // Load the playlist
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // Let the base class do something with the bundle
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        // Defer to the superclass
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the activity is being recreated for a configuration change; onPause clears
        // the flag.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle persistentState) {
        // Save our UI state information
        super.onSaveInstanceState(persistentState);
        // Keys written here must match those read in onCreate. The lookup item is saved only when
        // one is pending.
        if (trackInfoItem != null) {
            persistentState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        persistentState.putString("LastBad7Html", lastBadHtml);
        persistentState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live dialog, so the description reopens at the same
        // place.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                persistentState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        persistentState.putString("TrackInfoTitle", trackInfoTitle);
        persistentState.putString("TrackInfoAlbum", trackInfoAlbum);
        persistentState.putString("TrackInfoArtist", trackInfoArtist);
        persistentState.putString("TrackInfoYear", trackInfoYear);
        persistentState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        persistentState.putString("TrackInfoDescription", trackInfoDescription);

        persistentState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        persistentState.putBoolean("NeedRefreshAction", needRefreshAction);
        persistentState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        persistentState.putString("StatusText", statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Binds only once; serviceBindPending prevents a second bind while the first is still
        // connecting.
        playbackMode = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !serviceBindPending) {
            serviceBindPending = true;
            Intent intent = new Intent("com.mivorio.dev898491.app1027826.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev898491.app1027826.extra.PLAYER_TYPE", 0);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        // Register to listen for audio service broadcasts
        if (audioServiceReceiver == null) {
            // Each receiver is registered with the local broadcast manager only if it is not
            // already registered. onStop unregisters and nulls each one, keeping registrations
            // paired.
            IntentFilter filter = new IntentFilter("com.mivorio.dev898491.app1027826.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev898491.app1027826.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev898491.app1027826.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev898491.app1027826.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev898491.app1027826.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            broadcastManager.registerReceiver(audioServiceReceiver, filter);
        }
        // Register to listen for ringtone service broadcasts
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev898491.app1027826.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev898491.app1027826.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            broadcastManager.registerReceiver(setRingtoneReceiver, filter);
        }
        // Register to listen for playlist manager broadcasts
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev898491.app1027826.Audio589184.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev898491.app1027826.Audio589184.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev898491.app1027826.Audio589184.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev898491.app1027826.Audio589184.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev898491.app1027826.Audio589184.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            broadcastManager.registerReceiver(playlistManagerReceiver, filter);
        }

        // Refreshes the controls at once; onServiceConnected refreshes them again when the
        // connection reports.
        refreshPlaybackUi();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // An expandable playlist is saved unless the manager is already saving or expanding.
        if (playlistExpandable && !Audio589184_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylistToFile();
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // unbindService is also called when a bind was only requested, since each bindService
        // needs a matching unbind.
        if (serviceBound || serviceBindPending) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBindPending = false;
        }
        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        // The cached views are dropped so they are looked up again after a restart, and any
        // refresh spinner is collapsed.
        titleView = null;
        seekBar = null;
        hideRefreshProgress();
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int textColor) {
        // A swatch of -1 leaves the control bar background unchanged. The text color, which may
        // also be -1, recolors the controls through applyThemeColors.
        if (swatchColor != -1) {
            toolbarColor = swatchColor;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(textColor);
    }

    @Override
    protected void onUserLeaveHint() {}

    // Helper functions
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Handle broadcasts sent by the service
            String action = intent.getAction();
            if (!"com.mivorio.dev898491.app1027826.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev898491.app1027826.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Handles the playlist manager's answers. LOADED and EXPANDED replace the playlist with the
     * manager's current one while keeping the stored modes, merge it into the service and redraw.
     * LOADED also saves the playlist and refreshes playback, NOT_LOADED starts an expansion, and
     * an expansion error stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev898491.app1027826.Audio589184.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Playlist was loaded...use it
                boolean updateServiceCopy = true;
                // The service copy is updated only when the service exists and either has no
                // playlist or plays the same playlist as before. This is decided before the
                // playlist field is replaced.
                if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
                    updateServiceCopy = false;
                }
                // Save the repeat and shuffle mode that we want to use
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // The modes are read before the swap, so they come from the preferences and not
                // from the new list.
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // Get the new playlist
                Playlist newPlaylist = Audio589184_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    // Keep the repeat and shuffle mode from the old playlist
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // mergePlaylist sees the new list both as its argument and in the playlist
                    // field.
                    mergePlaylist(playlist);
                    refreshPlaylistView();
                    updateModeIcons();
                    // The loaded playlist is written back to file right away.
                    savePlaylistToFile();
                    if (updateServiceCopy) {
                        // Update the audio service's copy of the playlist
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    // Playback UI is refreshed, and the blink restarts if the service is paused on
                    // this playlist.
                    refreshPlaybackUi();
                    if (audioService != null && isPlayingThisPlaylist() && audioService.getPlayerState() == AudioService.PlayerState.Paused) {
                        startTitleBlink();
                    }
                }
                return;
            }
            if ("com.mivorio.dev898491.app1027826.Audio589184.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Playlist was not loaded, so expand it
                expandPlaylist();
                return;
            }
            if ("com.mivorio.dev898491.app1027826.Audio589184.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Playlist has been expanded, so get it
                boolean updateServiceCopy = true;
                if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
                    updateServiceCopy = false;
                }
                // Save the repeat and shuffle mode that we want to use
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // Get the new playlist
                Playlist newPlaylist = Audio589184_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    // Keep the repeat and shuffle mode from the old playlist
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    mergePlaylist(playlist);
                    refreshPlaylistView();
                    updateModeIcons();
                    if (updateServiceCopy) {
                        // Update the audio service's copy of the playlist
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                // Stop the progress indicator
                hideRefreshProgress();
                return;
            }
            // Only ERROR broadcasts that carry a status extra are handled, and a status that is
            // not a PlaylistStatus name makes valueOf throw. Save and load errors do nothing here.
            if (!"com.mivorio.dev898491.app1027826.Audio589184.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.mivorio.dev898491.app1027826.Audio589184.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Handle the error
                String status = intent.getStringExtra("com.mivorio.dev898491.app1027826.PlaylistManager.extra.STATUS");
                if (status != null) {
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            hideRefreshProgress();
                            return;
                        default:
                            return;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Nothing to do for this class
        }
    }

    /**
     * Updates the controls from AudioService broadcasts. Every broadcast is ignored unless the
     * service plays this playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingThisPlaylist()) {
                // Ignore...this playlist isn't being played
                return;
            }
            if ("com.mivorio.dev898491.app1027826.broadcast.STATE_CHANGED".equals(action)) {
                String stateString = intent.getStringExtra("com.mivorio.dev898491.app1027826.extra.STATE");
                intent.getIntExtra("com.mivorio.dev898491.app1027826.extra.PLAYER_TYPE", 0);
                // valueOf throws if the state extra is missing or unknown.
                AudioService.PlayerState state = AudioService.PlayerState.valueOf(stateString);
                switch (state) {
                    // Preparing shows the new title and the pause button with progress reset.
                    // Stopped resets progress and blanks the title unless it reads no_track.
                    // Playing refreshes everything, which restarts the progress loop, and Paused
                    // shows play and starts the blink.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopTitleBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    case Stopped:
                        resetProgress();
                        updatePlayPauseButtons(false);
                        stopTitleBlink();
                        // Clear the title unless we are displaying No Track
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        stopTitleBlink();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        startTitleBlink();
                        break;
                    default:
                        break;
                }
                // Update the list items
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            if ("com.mivorio.dev898491.app1027826.broadcast.POSITION_CHANGED".equals(action)) {
                // Update the seek bar and current time
                if (seekBar != null) {
                    // The seek position defaults to 0 when the extra is absent.
                    int seekPosition = intent.getIntExtra("com.mivorio.dev898491.app1027826.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTime(TimeFormat.format(seekPosition));
                }
                return;
            }
            if ("com.mivorio.dev898491.app1027826.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Get the text to show
                String text = intent.getStringExtra("com.mivorio.dev898491.app1027826.extra.NOW_PLAYING_TEXT");
                // Empty text shows no_track. While the service is stopped, new text is blanked
                // unless no_track is already shown.
                if (text != null && text.length() != 0) {
                    if (audioService != null && audioService.getPlayerState() == AudioService.PlayerState.Stopped
                            && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        // Stopped, don't show the title
                        text = "";
                    }
                } else {
                    text = getString(R.string.no_track);
                }
                setTrackTitle(text);
                return;
            }
            // TRACK_CHANGED is ignored; an ERROR message, if present, replaces the title.
            if (!"com.mivorio.dev898491.app1027826.broadcast.TRACK_CHANGED".equals(action)
                    && "com.mivorio.dev898491.app1027826.broadcast.ERROR".equals(action)) {
                // Show the error message
                String message = intent.getStringExtra("com.mivorio.dev898491.app1027826.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    /**
     * Reconciles the cache service's records with the files on disk and with playback, then
     * redraws the rows if anything changed. activity must be set before execute, because
     * doInBackground reads its playlist and services on the background thread. The loops check
     * isCancelled on each pass, so cancelling in onStop stops them early.
     */
    final class CacheSyncTask extends AsyncTask {
        // Members
        Audio589184 activity;

        @Override
        protected final Object doInBackground(Object[] objects) {
            Playlist currentPlaylist = activity.playlist;
            boolean cacheInvalidated = false;
            if (currentPlaylist != null && activity.audioCacheService != null) {
                // Check cache preferences
                boolean diskCache = CachePrefs.isDiskCacheEnabled();
                boolean autoCache = CachePrefs.isAutoDownloadEnabled();
                // With a bound audio service, play states are reconciled as well; without one,
                // only the downloaded flags are checked.
                if (activity.audioService != null) {
                    boolean playingThisPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When another playlist is playing, rows are compared with AudioItem.empty(),
                    // so no row counts as the active one.
                    AudioItem activeItem = playingThisPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int size = activity.playlist.size();
                    cacheInvalidated = false;
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String url = item.url;
                            boolean currentItem = item.isSameAs(activeItem);
                            if (activity.audioCacheService.hasItem(url)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);
                                // A downloaded flag is cleared when disk caching is off or the
                                // file is gone. A DOWNLOADED state without the flag gets the flag
                                // back if the file exists, or is otherwise reset to NONE.
                                if (cacheItem.downloaded) {
                                    if (!(diskCache && activity.cachedFileExists(cacheItem.fileName))) {
                                        activity.audioCacheService.setItemFlag(url, false);
                                        cacheInvalidated = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (diskCache && activity.cachedFileExists(cacheItem.fileName)) {
                                        activity.audioCacheService.setItemFlag(url, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    cacheInvalidated = true;
                                }
                                CacheItem.CacheState status = cacheItem.state;
                                // With auto download on, queued remote items that are not live are
                                // downloaded. A row marked PLAYING or STREAMING that is not the
                                // active item of this playlist is set to STOPPED.
                                if (autoCache && status == CacheItem.CacheState.QUEUED) {
                                    if (item.isRemote() && !item.source.isLive()) {
                                        // This is a queued item
                                        activity.audioCacheService.downloadFile(item.url);
                                    }
                                } else if ((status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING)
                                        && (!playingThisPlaylist || !currentItem)) {
                                    activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
                                    cacheInvalidated = true;
                                }
                            }
                            // This is the track that is selected
                            if (playingThisPlaylist && currentItem) {
                                // The active row becomes STREAMING or PLAYING while playing and
                                // PAUSED while paused; otherwise it is left unchanged.
                                AudioCacheService cacheService;
                                CacheItem.CacheState newState;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        cacheService = activity.audioCacheService;
                                        newState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        cacheService = activity.audioCacheService;
                                        newState = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    cacheService = activity.audioCacheService;
                                    newState = CacheItem.CacheState.PAUSED;
                                }
                                cacheService.setItemStatus(url, newState);
                                cacheInvalidated = true;
                            }
                        }
                    }
                } else {
                    // Without the service, only the downloaded flags are reconciled, by the same
                    // rules as above.
                    int length = activity.playlist.size();
                    cacheInvalidated = false;
                    for (int i = 0; i < length && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String url = item.url;
                            if (activity.audioCacheService.hasItem(url)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);
                                if (cacheItem.downloaded) {
                                    if (diskCache && activity.cachedFileExists(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setItemFlag(url, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (diskCache && activity.cachedFileExists(cacheItem.fileName)) {
                                        activity.audioCacheService.setItemFlag(url, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                    }
                                }
                                cacheInvalidated = true;
                            }
                        }
                    }
                }
            }
            // True when any record was changed.
            return Boolean.valueOf(cacheInvalidated);
        }

        @Override
        protected final void onCancelled() {}

        @Override
        protected final void onPostExecute(Object changed) {
            Boolean cacheChanged = (Boolean) changed;
            // The rows are redrawn only if the task was not cancelled and something changed.
            if (!isCancelled() && cacheChanged && activity.recyclerView != null) {
                // Update only if the cache was changed
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
