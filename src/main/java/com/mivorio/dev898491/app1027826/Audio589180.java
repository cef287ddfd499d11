/*
 * Shows a list of audio tracks with transport controls and keeps that screen in step with a bound
 * playback service (AudioService) and an audio cache service. onStart binds the playback service
 * and registers three local broadcast receivers. onStop undoes both steps, saves an expandable
 * playlist, and cancels the cache sync task. The playlist comes from one of two places: it is
 * built directly from resource arrays, or it is loaded or expanded by Audio589180_PlaylistManager,
 * whose broadcasts swap in the new list and hand it to the playback service. Shuffle and repeat
 * modes persist in shared preferences and are pushed to both the local playlist and the service's
 * copy. Context menu actions can set a track as a phone sound after permission checks, share it,
 * show its info in managed dialogs, or drive cache downloads.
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
 * Acts as the click listener for the control buttons, and as the item-click and context-menu
 * listener for the PlaylistAdapter that refreshList creates with this activity passed three times.
 */
public class Audio589180 extends MivorioActivity implements
    View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
    //------------------------------------------------------------------------------------- class
    final class CacheSyncTask extends AsyncTask
    {
        @Override
        protected Object doInBackground(Object... params)
        {
            // Set whenever a cache record's flag or state is written; boxed and returned as the
            // task result.
            boolean bDidChanges = false;
            // Both the playlist and the cache service are needed. With either one missing, the
            // pass writes nothing and reports no change.
            if(playlist != null && cacheService != null)
            {
                // Both preferences are read once per pass, so a change made during a pass only
                // takes effect on the next one.
                boolean bDiskCacheEnabled = CachePrefs.isDiskCacheEnabled();
                boolean bAutoDownloadEnabled = CachePrefs.isAutoDownloadEnabled();

                // With a playback service, the pass also writes playing, paused and stopped
                // states. Without one (the else branch), only the downloaded flags are reconciled.
                if(audioService != null)
                {
                    // The service's current item counts only when this activity's playlist is the
                    // one the service holds. Otherwise an empty item stands in for it, and
                    // bCurrentTrack is computed against that.
                    boolean bIsPlaylistPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
                    AudioItem currentItem = bIsPlaylistPlaying ? audioService.getCurrentItem() : AudioItem.empty();

                    int nTrackCount = playlist.size();
                    // isCancelled is tested on every iteration, so cancel(true) from onStop ends
                    // the loop early instead of walking the whole list.
                    for(int nTrackIndex = 0; nTrackIndex < nTrackCount && !isCancelled(); nTrackIndex++)
                    {
                        AudioItem item = playlist.getItem(nTrackIndex);
                        // Null entries are skipped, so a gap in the playlist neither stops the
                        // loop nor touches the cache.
                        if(item == null) { continue; }
                        String uri = item.url;

                        // Computed before the cache lookup because the playing-state block after
                        // the cache section needs it even for tracks with no cache record.
                        boolean bCurrentTrack = item.isSameAs(currentItem);

                        // Tracks with no cache record skip the flag and queue checks, but can
                        // still get a playing or paused state below.
                        if(cacheService.hasItem(uri))
                        {
                            CacheItem cacheItem = cacheService.getCacheItem(uri);
                            // A record flagged as downloaded keeps its flag only if its file is
                            // really present.
                            if(cacheItem.downloaded)
                            {
                                // Stays false when disk caching is disabled, so with disk caching
                                // off every downloaded flag is cleared on the next pass.
                                boolean bFileExists = false;
                                if(bDiskCacheEnabled && cacheService != null)
                                {
                                    String filePath = cacheItem.fileName;
                                    // A null or empty stored file name is treated the same as a
                                    // missing file.
                                    if(filePath != null && filePath.length() > 0)
                                    {
                                        // The record stores only a file name; getFilePath turns it
                                        // into the full path that File.exists checks.
                                        String fullFilePath = cacheService.getFilePath(filePath);
                                        File file = new File(fullFilePath);
                                        if (file.exists())
                                        {
                                            bFileExists = true;
                                        }
                                    }
                                }
                                // The flag is cleared when the file is gone. Example: the file was
                                // deleted outside the app, so the row stops showing the track as
                                // downloaded.
                                if(!bFileExists)
                                {
                                    cacheService.setItemFlag(uri, false);
                                    bDidChanges = true;
                                }
                            }
                            else if(cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                            {
                                // A record in DOWNLOADED state whose flag is not set is checked
                                // against the disk. If the file is present the flag is set; if
                                // not, the state goes back to NONE. Either way a change is
                                // reported.
                                boolean bFileExists = false;
                                if(bDiskCacheEnabled && cacheService != null)
                                {
                                    String filePath = cacheItem.fileName;
                                    if(filePath != null && filePath.length() > 0)
                                    {
                                        String fullFilePath = cacheService.getFilePath(filePath);
                                        File file = new File(fullFilePath);
                                        if (file.exists())
                                        {
                                            bFileExists = true;
                                        }
                                    }
                                }
                                if(bFileExists)
                                {
                                    cacheService.setItemFlag(uri, true);
                                }
                                else
                                {
                                    cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                }
                                bDidChanges = true;
                            }

                            // Read from the cacheItem fetched above. It is not fetched again after
                            // the writes in the branches before it.
                            CacheItem.CacheState state = cacheItem.state;

                            // Queued tracks start downloading only while auto-download is enabled.
                            // Items that are not downloadable, or whose source is live, stay
                            // queued.
                            if(bAutoDownloadEnabled && state == CacheItem.CacheState.QUEUED)
                            {
                                if(item.isDownloadable() && !item.source.isLive())
                                {
                                    cacheService.downloadFile(item.url);
                                }
                            }
                            else if(state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                            {
                                // Clears a stale PLAYING or STREAMING state on any track that is
                                // not the service's current track in this playlist. Example: track
                                // 2 was playing and the user starts track 5; on the next pass
                                // track 2 becomes STOPPED.
                                if(!bIsPlaylistPlaying || !bCurrentTrack)
                                {
                                    cacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                    bDidChanges = true;
                                }
                            }
                        }

                        // The service's current track gets the live state: STREAMING or PLAYING
                        // depending on isStreaming, or PAUSED when paused. When the service is
                        // neither playing nor paused, the record is left as it is.
                        if(bIsPlaylistPlaying && bCurrentTrack)
                        {
                            if(audioService.isPlaying())
                            {
                                if(audioService.isStreaming())
                                {
                                    cacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
                                }
                                else
                                {
                                    cacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
                                }
                                bDidChanges = true;
                            }
                            else if(audioService.isPaused())
                            {
                                cacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
                                bDidChanges = true;
                            }
                        }
                    } // next item in playlist
                }
                else
                {
                    // Without a playback service, the same two file checks run as above. Queued
                    // downloads are not started and no playing states are written.
                    int nTrackCount = playlist.size();
                    for(int nTrackIndex = 0; nTrackIndex < nTrackCount && !isCancelled(); nTrackIndex++)
                    {
                        AudioItem item = playlist.getItem(nTrackIndex);
                        if(item == null) { continue; }
                        String uri = item.url;

                        boolean bIsCached = cacheService.hasItem(uri);
                        if(bIsCached)
                        {
                            CacheItem cacheItem = cacheService.getCacheItem(uri);
                            if(cacheItem.downloaded)
                            {
                                boolean bFileExists = false;
                                if(bDiskCacheEnabled && cacheService != null)
                                {
                                    String filePath = cacheItem.fileName;
                                    if(filePath != null && filePath.length() > 0)
                                    {
                                        String fullFilePath = cacheService.getFilePath(filePath);
                                        File file = new File(fullFilePath);
                                        if (file.exists())
                                        {
                                            bFileExists = true;
                                        }
                                    }
                                }
                                if(!bFileExists)
                                {
                                    cacheService.setItemFlag(uri, false);
                                    bDidChanges = true;
                                }
                            }
                            else if(cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                            {
                                boolean bFileExists = false;
                                if(bDiskCacheEnabled && cacheService != null)
                                {
                                    String filePath = cacheItem.fileName;
                                    if(filePath != null && filePath.length() > 0)
                                    {
                                        String fullFilePath = cacheService.getFilePath(filePath);
                                        File file = new File(fullFilePath);
                                        if (file.exists())
                                        {
                                            bFileExists = true;
                                        }
                                    }
                                }
                                if(bFileExists)
                                {
                                    cacheService.setItemFlag(uri, true);
                                }
                                else
                                {
                                    cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                }
                                bDidChanges = true;
                            }
                        }
                    }
                }
            }
            else if(playlist != null)
            {
                AudioCacheService service = cacheService;
            }

            // AsyncTask is used here with raw types, so the flag travels as an Object and is cast
            // back in onPostExecute.
            return new Boolean(bDidChanges);
        }

        @Override
        protected void onPostExecute(Object result)
        {
            // doInBackground returns a Boolean on every path, which is what this cast relies on.
            Boolean bDidChanges = (Boolean) result;

            // A second guard: AsyncTask normally calls onCancelled instead of this method after
            // cancel, but a late cancel must not touch the list either.
            if (isCancelled()) { return; }
            if (!bDidChanges) { return; }

            if(recyclerView != null)
            {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    // A full notify is used because any number of rows may have changed state
                    // during the pass.
                    adapter.notifyDataSetChanged();
                }
            }
        }

        /**
         * A cancelled pass leaves the list as it was; nothing needs undoing.
         */
        @Override
        protected void onCancelled()
        {
        }
    }



    //-------------------------------------------------------------------------------------- fields

    private static boolean defaultEnabled = true;
    /**
     * Shared by every instance; isParentReachable uses it.
     */
    private static MivorioActivity.ActivityHelper activityHelper = new MivorioActivity.ActivityHelper();


    /**
     * The list on screen. It can be replaced by the service's instance in onServiceConnected, or
     * by the manager's instance when a PLAYLIST_LOADED or PLAYLIST_EXPANDED broadcast arrives.
     */
    private Playlist playlist;
    /**
     * Set by cacheConnection and null until connected. The download and delete actions fall back
     * to starting AudioCacheService with an intent while it is null.
     */
    private AudioCacheService cacheService;


    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * -1 means not yet resolved; onCreate replaces it with the theme accent color before it is
     * used for the app-name fallback text.
     */
    int defaultColor = -1;

    private int pendingRequestCode = -1; // request code we ask for when permission requested
    private int pendingItemIndex = -1; // data index for pending result
    /**
     * Read from PodcastPreferences in each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Reused by showToast, so fast repeated mode changes replace the visible text instead of
     * queuing several toasts.
     */
    private Toast toast = null;

    /**
     * Present only while the options menu exists and needRefreshAction kept the refresh item;
     * showRefreshAction and hideRefreshAction expand and collapse its action view.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records a refresh requested before the menu existed, so onCreateOptionsMenu can start it
     * later. It is also saved across recreation.
     */
    private boolean refreshAnimating;


    private int toolbarColor;
    /**
     * Last text passed to setTrackTitle. It is saved in instance state and compared with the
     * no_track string to decide whether a title may be overwritten.
     */
    private String statusText;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Looked up lazily by setTrackTitle. playTrack and onStop set it to null, which also makes
     * refreshPlaybackUi reload the title from the service.
     */
    private TextView trackTitleView = null;
    /**
     * Found again by each refreshPlaybackUi and cleared in onStop. While it is null,
     * progressUpdater and POSITION_CHANGED broadcasts leave the UI alone.
     */
    private SeekBar seekBar;
    private TextView currentTimeView; // cache so we don't do lots of findViewById
    private TextView totalTimeView; // cache so we don't do lots of findViewById

    /**
     * Cancelled and cleared in onStop.
     */
    private CacheSyncTask cacheTask;

    /**
     * Both colors are recomputed by applyToolbarTheme, which runs at the end of onCreate and again
     * when the toolbar swatch is ready.
     */
    private int activeIconColor = 0xDFFFFFFF; // This is the default used by play and pause buttons
    private int inactiveIconColor = 0xDFFFFFFF;
    private AudioService audioService;
    /**
     * serviceBinding is set when bindService is called and serviceBound when the connection
     * arrives. onStart binds only while both are false, and onStop unbinds while either is true,
     * so a pending bind is never doubled.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * Receives the playback service binder. It then reconciles the service's playlist with this
     * activity's and runs any autoplay the launching intent asked for.
     */
    private ServiceConnection serviceConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder)
        {
            // The binder exposes the service through serviceRef. audioService is checked for null
            // before the playlist handoff below.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;


            // Run first so the seek bar, times, title and buttons reflect the service before any
            // playlist changes.
            refreshPlaybackUi();


            // A service that is already paused on this playlist shows the blinking time label as
            // soon as the screen reconnects.
            if(audioService != null && isPlayingPlaylist() && audioService.getPlayerState() == AudioService.PlayerState.Paused)
            {
                if(blinkScheduler != null)
                {
                    blinkScheduler.start();
                }
            }


            // If the service holds no playlist or an empty one, it takes this activity's list
            // without auto-starting. If it holds the same playlist, the activity adopts the
            // service's instance so both share one current index, and the adapter is repointed. A
            // different non-empty playlist in the service is left alone.
            if(playlist != null && audioService != null)
            {
                Playlist p = audioService.getPlaylist();
                if(p == null || p.size() == 0)
                {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                }
                else if(playlist.isSamePlaylist(p))
                {
                    // use audio service's playlist
                    playlist = p;

                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);

                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.setPlaylist(p);
                    }
                }

                // An explicit track index from the launching intent takes priority over
                // autoplayPending, which starts track 0. Both are cleared so a later reconnection
                // does not start playback again.
                if(autoPlayTrack >= 0)
                {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoplayPending = false;
                }
                else if(autoplayPending)
                {
                    playTrack(0);
                    autoplayPending = false;
                }
            }

            // The indicators are refreshed from the persisted modes, since the service may have
            // reset them.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName name)
        {
            // Only the bound flag is cleared; audioService keeps its last reference until
            // onDestroy.
            serviceBound = false;
        }
    };

    private boolean cacheBound;
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder)
        {
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;
            // The cache data file is selected first; then the file named after this screen is
            // passed to mergeAndDelete.
            cacheService.switchToFile("audio_cache.dat");
            cacheService.mergeAndDelete("Audio589180_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name)
        {
            // Both the bound flag and the cache handle are cleared when the cache service goes
            // away.
            cacheBound = false;
            cacheServiceHandle = null;
        }
    };


    private AudioServiceReceiver audioReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private SetRingtoneReceiver ringtoneReceiver;

    /**
     * True when the playlist is loaded or expanded by Audio589180_PlaylistManager rather than
     * built inline. It controls the refresh action, saving in onStop and reloading in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * These allow flags gate both the context menu entries and their handlers in
     * onContextItemSelected.
     */
    private boolean ringtoneAllowed = true;
    private boolean notificationAllowed = true;
    private boolean alarmAllowed = true;
    /**
     * When true, track 0 starts once both the service and the playlist are ready. onCreate resets
     * it, and refreshList or onServiceConnected consume it.
     */
    private boolean autoplayPending;
    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared in onPause.
     */
    private boolean retainingInstance;
    /**
     * Keeps the refresh item in the options menu. It is set when the playlist is expandable and
     * saved across recreation.
     */
    private boolean needRefreshAction;

    /**
     * Cleared when the cache service disconnects.
     */
    private CacheBinding cacheServiceHandle;

    /**
     * Each tick flips the current-time label between visible and invisible. It runs while playback
     * is paused, and stopBlinking ends it with the label left visible.
     */
    private BlinkController blinkScheduler = new BlinkController(new Runnable()
    {
        @Override
        public final void run()
        {
            if (currentTimeView != null)
            {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });
    private boolean shareAllowed = true;
    private boolean shareMenuVisible = true;
    /**
     * The visibility the next blink tick will apply; it is flipped after every tick.
     */
    private boolean blinkVisible = false;

    private LocalBroadcastManager localBroadcastManager;
    /**
     * Keeps the seek bar and time label moving by reposting itself every 1000 ms while the service
     * reports playing. A pause or stop ends the loop after one more tick. refreshPlaybackUi starts
     * it.
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public final void run()
        {
            if (audioService != null) // if player service has been freed, never fire again
            {
                if (seekBar != null)
                {
                    int position = audioService.getPosition();
                    if (position != -1) // -1 means that the player is not ready yet
                    {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormat.format(position));
                    }
                    else
                    {
                        // The -1 is passed straight to setProgress; SeekBar clamps it to its
                        // minimum, so the bar shows the start while the label reads 0:00.
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying())
                    {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };
    /**
     * Content of the track info dialog (id 2). showTrackInfo fills these fields, and
     * onSaveInstanceState and onCreate carry them across recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    private View trackInfoView;
    /**
     * Scroll position of the info dialog's description. It is captured in onSaveInstanceState and
     * reapplied in onPrepareDialog.
     */
    int trackInfoScrollY;
    boolean showingTrackInfo;
    /**
     * The item whose info is being fetched while dialog 3 is showing. It is saved as a Parcelable,
     * so a recreated activity reopens the fetch.
     */
    AudioItem pendingItem;
    InfoLoadTask pendingTask; // task that loads info for pendingItem
    /**
     * Holds the URL that isNewBadHtml compares against; live items with this URL skip the network
     * fetch. Marked volatile because it can be read and written off the main thread.
     */
    volatile String lastBadHtml;
    /**
     * Created during construction on the main thread, so posted runnables run on the UI thread.
     */
    private final Handler handler = new Handler();
    private int displayRotation = -1;

    /**
     * Track index from the launching intent's AutoPlayTrack extra; -1 means none. It is consumed
     * once, by onServiceConnected or refreshList.
     */
    private int autoPlayTrack = -1;

    //---------------------------------------------------------------------------------- overrides

    @Override
    public final void onItemClick(int index)
    {
        // Negative indexes are ignored, so playTrack never receives one from a row click.
        if(index < 0) return;

        playTrack(index);

        getEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position)
    {
        // The item id of each entry is the playlist position and the group id is the action: 6
        // track info, 1 ringtone, 2 notification sound, 3 alarm, 4 share. onContextItemSelected
        // dispatches on this pair.
        if(playlist != null && playlist.isValidIndex(position))
        {
            AudioItem item = playlist.getItem(position);
            if(item != null)
            {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            }
            else
            {
                // A null item still gets the sound and share entries under a generic title, but no
                // track info entry.
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry is offered only on devices that report a phone type.
            if(ringtoneAllowed && hasTelephony())
            {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if(notificationAllowed)
            {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if(alarmAllowed)
            {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if(shareAllowed)
            {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio589180_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() { return "Audio"; }

    @Override
    protected boolean getHandleCustomWindowColor() { return false; }

    @Override
    public String[] getParentClassNamesArray()
    {
        // The parent activity classes come from a resource array rather than being hard-coded.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() { return false; }

    @Override
    protected boolean isParentReachable()
    {
        // Parent reachability is delegated to the shared helper with the key "material".
        return activityHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() { return true; }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Return from the system write-settings screen opened by requestWriteSettingsPermission
        // with request code 50. If the permission is now granted and a request is pending, the
        // flow continues to the storage permission step; otherwise the pending request is dropped.
        if(requestCode == 50)
        {
            if(canWriteSettings())
            {
                if(pendingRequestCode != -1 && pendingItemIndex != -1)
                {
                    setSoundWithPermission(pendingRequestCode, pendingItemIndex);
                }
            }
            else
            {
                pendingRequestCode = -1;
                pendingItemIndex = -1;
            }
        }

        // The base class still sees every result, including this one.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view)
    {
        if(view == null) return;

        int viewId = view.getId();

        // Play hands this playlist to the service and sends its play action with the playlist's
        // current index, or 0 without a playlist. The service acts on the intent, not on
        // startIndex alone.
        if(viewId == R.id.play)
        {
            if(audioService != null)
            {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;

                // The intent targets the service's own class and play action, so the same service
                // this activity is bound to receives it.
                Intent playAudio = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                playAudio.putExtra("com.mivorio.dev898491.app1027826.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                playAudio.putExtra("com.mivorio.dev898491.app1027826.extra.PLAYER_TYPE", 0);
                startService(playAudio);

                getEventName();
                getActivityTitleForAnalytics();
            }
        }
        else if(viewId == R.id.pause)
        {
            // Pause and stop only forward the service's own action; nothing on screen changes
            // until the STATE_CHANGED broadcast arrives.
            if(audioService != null)
            {
                Intent i = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(i);
            }
        }

        else if(viewId == R.id.stop)
        {
            if(audioService != null)
            {
                Intent i = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(i);
            }
        }
        else if(viewId == R.id.prev)
        {
            // When the service is playing this playlist, the service moves to the previous track.
            // Otherwise only the local cursor moves and the list redraws to show the new
            // selection; no playback starts.
            if(isPlayingPlaylist())
            {
                Intent i = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                startService(i);
            }
            else if(playlist != null)
            {
                playlist.previous();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }

        else if(viewId == R.id.next)
        {
            // Same split as previous: the service skips when it plays this playlist; otherwise the
            // local cursor advances with reason MANUAL and only the list redraws.
            if(isPlayingPlaylist())
            {
                Intent i = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(i);
            }
            else if(playlist != null)
            {
                playlist.advance(Playlist.AdvanceReason.MANUAL);

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }


        else if(viewId == R.id.indicator_shuffle)
        {
            // Shuffle toggles between its two modes; any mode other than SEQUENTIAL counts as on,
            // so the next press turns it off.
            Playlist.ShuffleMode mode = getShuffleMode();
            if(mode == Playlist.ShuffleMode.SEQUENTIAL)
            {
                setShuffleMode(
                    Playlist.ShuffleMode.SHUFFLE,
                    getString(R.string.audio_shuffle_is_on));
            }
            else
            {
                setShuffleMode(
                    Playlist.ShuffleMode.SEQUENTIAL,
                    getString(R.string.audio_shuffle_is_off));
            }
        }
        else if(viewId == R.id.indicator_repeat)
        {
            Playlist.RepeatMode mode = getRepeatMode();


            // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast naming
            // each new mode.
            switch(mode)
            {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                            getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                            getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF,
                            getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        // The item id carries the playlist index that the entry was built with. An id of -1 goes
        // to the base class untouched.
        int menuItemId = item.getItemId();
        if(menuItemId == -1)
        {
            return super.onContextItemSelected(item);
        }

        int groupId = item.getGroupId();
        // Track info stores the item and shows progress dialog 3; onPrepareDialog then starts the
        // fetch for pendingItem. The menu event counts as handled even when there is no playlist.
        if(groupId == 6)
        {
            if(playlist != null)
            {
                AudioItem itemInfo = playlist.getItem(menuItemId);
                if(itemInfo != null)
                {
                    itemInfo.source.isLive();

                    pendingItem = itemInfo;
                    showDialog(3); // show getting track info
                }
            }
            return true;
        }

        switch(groupId)
        {
            // Ringtone, notification and alarm share one flow. With settings already writable, the
            // flow goes straight to the storage permission step; otherwise the user is asked to
            // open the write-settings screen. A disallowed type breaks out and the method still
            // returns true at the end.
            case 1:
                if(ringtoneAllowed)
                {
                    if(canWriteSettings())
                    {
                        setSoundWithPermission(1, menuItemId);
                    }
                    else
                    {
                        requestWriteSettingsPermission(1, menuItemId);
                    }

                    return true;
                }

                break;
            case 2:
                if(notificationAllowed)
                {
                    if(canWriteSettings())
                    {
                        setSoundWithPermission(2, menuItemId);
                    }
                    else
                    {
                        requestWriteSettingsPermission(2, menuItemId);
                    }

                    return true;
                }

                break;
            case 3:
                if(alarmAllowed)
                {
                    if(canWriteSettings())
                    {
                        setSoundWithPermission(3, menuItemId);
                    }
                    else
                    {
                        requestWriteSettingsPermission(3, menuItemId);
                    }

                    return true;
                }

                break;
            // Share builds text with describeItem; when that is empty it falls back to a
            // listening_to text with the app name. A missing playlist or item shows a toast
            // instead of sending anything.
            case 4:
                if(shareAllowed)
                {
                    int errorMessageResourceId = 0;
                    Intent sendIntent = null;
                    if(playlist != null)
                    {
                        AudioItem itemInfo = playlist.getItem(menuItemId);
                        if(itemInfo != null)
                        {
                            String sharedText = describeItem(itemInfo);
                            if(sharedText.length() == 0)
                            {
                                sharedText += getString(R.string.listening_to, ColorUtils.getAppName(this, defaultColor));
                            }

                            sendIntent = new Intent(Intent.ACTION_SEND);
                            sendIntent.setType("text/plain");
                            sendIntent.putExtra(Intent.EXTRA_TEXT, sharedText);
                        }
                        else
                        {
                            errorMessageResourceId = R.string.error_could_not_get_selected_item;
                        }
                    }
                    else
                    {
                        errorMessageResourceId = R.string.error_no_playlist;
                    }

                    if(sendIntent != null)
                    {
                        startActivity(sendIntent);
                        return true;
                    }
                    else
                    {
                        Toast.makeText(this, errorMessageResourceId, Toast.LENGTH_LONG).show();
                    }
                }

                break;
            // Download and play: builds a play intent for this track, plus a separate
            // PendingIntent that loads the saved playlist file. The combined PendingIntent goes to
            // the cache download, either directly or through a DOWNLOAD intent with AUTOPLAY set.
            // Live or non-downloadable items do nothing.
            case 11:
                if(playlist != null)
                {
                    AudioItem itemInfo = playlist.getItem(menuItemId);
                    if(itemInfo != null && itemInfo.isDownloadable() && !itemInfo.source.isLive())
                    {
                        // PendingIntents that differ only in extras are matched as one. Separate
                        // IdGenerator codes keep the play and load intents from replacing each
                        // other.
                        int requestCode = IdGenerator.next();
                        Playlist currentPlaylist = playlist;
                        String title = itemInfo.title;

                        Intent autoPlay = new Intent("com.mivorio.dev898491.app1027826.audio.action.PLAY", null, this, AudioService.class);
                        autoPlay.putExtra("com.mivorio.dev898491.app1027826.extra.TRACK_INDEX", menuItemId);
                        autoPlay.putExtra("com.mivorio.dev898491.app1027826.extra.PLAYER_TYPE", 0);
                        if(currentPlaylist != null)
                        {
                            autoPlay.putExtra("com.mivorio.dev898491.app1027826.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        autoPlay.putExtra("com.mivorio.dev898491.app1027826.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio589180_PlaylistManager.getPrefix());

                        if(title != null && !title.isEmpty())
                        {
                            autoPlay.putExtra("com.mivorio.dev898491.app1027826.extra.TITLE", title);
                        }

                        // add intent to load the playlist
                        Intent fetchList = Audio589180_PlaylistManager.createLoadIntent(
                            this, "Audio589180_playlist.json");
                        autoPlay.putExtra("com.mivorio.dev898491.app1027826.extra.PLAYLIST_LOAD_INTENT",
                            PendingIntent.getService(this, IdGenerator.next(), fetchList, 0));

                        PendingIntent start = PendingIntent.getService(
                            this, requestCode, autoPlay, 0);


                        // When no PendingIntent could be created, a toast is shown and no download
                        // starts.
                        if(start != null)
                        {
                            if(cacheService != null)
                            {
                                cacheService.download(
                                        itemInfo.url, false, true, start);
                            }
                            else
                            {
                                Intent download = new Intent("com.mivorio.dev898491.app1027826.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                download.putExtra("com.mivorio.dev898491.app1027826.extra.FROM_URI", itemInfo.url);
                                download.putExtra("com.mivorio.dev898491.app1027826.extra.AUTOPLAY", true);
                                download.putExtra("com.mivorio.dev898491.app1027826.extra.AUTOPLAY_INTENT", start);
                                startService(download);
                            }
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                            return true;
                        }

                        getEventName();
                        getActivityTitleForAnalytics();
                    }
                }
                return true;

            // Download only: same routing as above, but without an autoplay intent.
            case 12:
                if(playlist != null)
                {
                    AudioItem itemInfo = playlist.getItem(menuItemId);
                    if(itemInfo != null && itemInfo.isDownloadable() && !itemInfo.source.isLive())
                    {
                        if(cacheService != null)
                        {
                            cacheService.downloadFile(itemInfo.url);
                        }
                        else
                        {
                            Intent download = new Intent("com.mivorio.dev898491.app1027826.AudioCache.action.DOWNLOAD", null,
                                                         getApplicationContext(), AudioCacheService.class);
                            download.putExtra("com.mivorio.dev898491.app1027826.extra.FROM_URI", itemInfo.url);
                            download.putExtra("com.mivorio.dev898491.app1027826.extra.AUTOPLAY", false);
                            startService(download);
                        }
                    }
                }
                return true;
            // Cancel runs only while the cache service is bound; there is no intent fallback for
            // it.
            case 13:
                if(playlist != null && cacheService != null)
                {
                    AudioItem itemInfo = playlist.getItem(menuItemId);
                    if(itemInfo != null)
                    {
                        cacheService.cancelDownload(itemInfo.url);
                    }
                }
                return true;
            // Both play entries start the chosen track exactly like a row click.
            case 14:
            case 15:
                playTrack(menuItemId);

                getEventName();
                getActivityTitleForAnalytics();
                return true;
            // Pause acts only when the chosen row is the current track of the playlist the service
            // is playing; any other row is ignored.
            case 16:
                if(audioService != null && playlist != null)
                {
                    if(playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(menuItemId))
                    {
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);

                        Intent playAudio = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(playAudio);
                    }
                }
                return true;
            // Stop uses the same current-track check as pause.
            case 17:
                if(audioService != null && playlist != null)
                {
                    if(playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(menuItemId))
                    {
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);

                        Intent playAudio = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(playAudio);
                    }
                }
                return true;
            // Restart from the beginning. For the service's current track, it seeks to 0 and
            // clears the saved progress. For any other track, it clears the saved progress only,
            // and only while the cache is bound. Example: item 3 current gets seekTo(0) and
            // progress 0; item 5 just gets progress 0. The list then redraws.
            case 18:
                if(audioService != null && playlist != null)
                {
                    boolean flagged = false;
                    if(playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(menuItemId))
                    {
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                        audioService.seekTo(0);

                        if(cacheService != null)
                        {
                            cacheService.setItemProgress(playlist.urlAt(menuItemId), 0);
                        }
                        flagged = true;
                    }

                    if(!flagged && cacheService != null)
                    {
                        cacheService.setItemProgress(playlist.urlAt(menuItemId), 0);
                        flagged = true;
                    }

                    if(flagged)
                    {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                return true;
            // Remove from cache, directly or through a DELETE intent when the cache service is not
            // bound.
            case 19:
                if(playlist != null)
                {
                    AudioItem itemInfo = playlist.getItem(menuItemId);
                    if(itemInfo != null)
                    {
                        if(cacheService != null)
                        {
                            cacheService.deleteFromCache(itemInfo.url);
                        }
                        else
                        {
                            Intent intent = new Intent("com.mivorio.dev898491.app1027826.AudioCache.action.DELETE", null, getApplicationContext(),
                                                       AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev898491.app1027826.extra.FROM_URI", itemInfo.url);

                            startService(intent);
                        }
                    }
                }
                return true;
            default:
                return super.onContextItemSelected(item);
        }

        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Needed by onStart to register the receivers, so it is obtained before anything else.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);


        setToolbarTitle(R.string.Audio589180_activity_title);


        // The controls layout is inflated into the stub. With NO_ID as the inflated id, the
        // inflated root keeps the id from its own layout.
        ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
        if(controlsStub != null)
        {
            controlsStub.setLayoutResource(R.layout.music_controls);
            controlsStub.setInflatedId(View.NO_ID);
            View controls = controlsStub.inflate();
            if(controls == null)
            {
                controlsStub.setVisibility(View.GONE);
            }
        }


        // The buttons are cached in fields; updatePlayPauseButtons looks them up again if they are
        // still null.
        if(playButton == null) { playButton = ((ImageButton) findViewById(R.id.play)); }
        if(playButton != null) { playButton.setOnClickListener(this); }

        if(pauseButton == null) { pauseButton = ((ImageButton) findViewById(R.id.pause)); }
        if(pauseButton != null) { pauseButton.setOnClickListener(this); }

        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if(prevButton != null) { prevButton.setOnClickListener(this); }

        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if(nextButton != null) { nextButton.setOnClickListener(this); }

        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if(shuffleButton != null)
        {
            shuffleButton.setOnClickListener(this);
        }

        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if(repeatButton != null)
        {
            repeatButton.setOnClickListener(this);
        }


        // The recycler view is required; refreshList, playTrack and several handlers call
        // getAdapter on it without a null check.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if(defaultColor == -1)
        {
            defaultColor = ColorUtils.getAccentColor(this);
        }

        boolean restartTrackInfo = false;
        // restartTrackInfo is true when the info dialog was showing or a fetch was pending. It
        // makes the playlist load below use a max age of 0 instead of a day.
        if(savedInstanceState != null)
        {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            restartTrackInfo = showingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if(pendingItem != null) { restartTrackInfo = true; }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // The saved title is shown at once, before any service connection can update it.
            if(statusText != null) { setTrackTitle(statusText); }
            refreshAnimating = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        if(intent != null)
        {
            // -1 means the launching intent asked for no specific track.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            boolean fromNotification = intent.getBooleanExtra("fromNotification", false);
        }

        // No path in onCreate sets this back to true.
        autoplayPending = false;
        // The playlist manager is idle, so the expandable check decides the source. An expandable
        // list is loaded with a max age of 86,400,000 ms (24 × 60 × 60 × 1000, one day), or 0 when
        // restoring a track info dialog. Any other list is built here from the resource arrays.
        if(!Audio589180_PlaylistManager.isLoadingOrExpanding(this))
        {
            playlistExpandable = Playlist.isExpandable(
                this,
                R.array.Audio589180_track_types,
                R.array.Audio589180_track_files);

            if(playlistExpandable)
            {
                needRefreshAction = true;

                long maxAgeMilliseconds = !showingTrackInfo && !restartTrackInfo ? 86400000L : 0L;
                loadPlaylist(maxAgeMilliseconds);
            }
            else
            {
                // Built with the same storage key, modes and id that expandPlaylist uses, so both
                // paths produce a playlist with one identity.
                Playlist.PlaylistExpander pe = new Playlist.PlaylistExpander(this);
                pe.storageKey = "Audio589180/playlist_1027826_898491_589180";
                Playlist.PlaylistExpander expander = pe.withTracks(
                     this,
                     R.array.Audio589180_track_files,
                     R.array.Audio589180_track_titles,
                     R.array.Audio589180_track_descriptions,
                     R.array.Audio589180_track_types);
                expander.loadMode = Playlist.LoadMode.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.playlistId = getClass().getName();
                playlist = expander.build();
                refreshList();
            }
        }
        else
        {
            // The manager is busy. Expandability is recomputed only on a fresh start; after
            // recreation the saved flags stand. The playlist itself will arrive by broadcast.
            if(savedInstanceState == null)
            {
                playlistExpandable = Playlist.isExpandable(
                        this,
                        R.array.Audio589180_track_types,
                        R.array.Audio589180_track_files);

                needRefreshAction = playlistExpandable;
            }

            // An expansion in progress shows the refresh spinner straight away.
            if(Audio589180_PlaylistManager.isExpanding(this))
            {
                showRefreshAction();
            }
        }

        // The hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdHelper.loadBanner(
            this,
            (LinearLayout) findViewById(R.id.contentAdLayout));


        // The current rotation is recorded in displayRotation.
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if(display != null)
        {
            displayRotation = display.getRotation();
        }


        // -1 tells applyToolbarTheme to take the text color from the toolbar theme.
        applyToolbarTheme(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id)
    {
        // Managed dialogs are created once per id and reused until removeDialog is called.
        // onPrepareDialog fills them on every showDialog.
        switch(id)
        {
            // Both OK and cancel clear showingTrackInfo, so a closed dialog is not restored after
            // recreation.
            case 2: // show track info
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                    {
                        @Override
                        public final void onClick(DialogInterface dialog, int which)
                        {
                            showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener()
                    {
                        @Override
                        public final void onCancel(DialogInterface dialog)
                        {
                            showingTrackInfo = false;
                        }
                    })
                    .create();
            case 3: // show getting track info
            {
                // Indeterminate progress dialog shown while track info loads. Cancelling it stops
                // the fetch task and clears the pending item. Removing the dialog makes the next
                // showDialog(3) create a fresh one.
                ProgressDialog dlg = new ProgressDialog(this);
                dlg.setMessage(getString(R.string.getting_track_info));
                dlg.setIndeterminate(true);
                dlg.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(DialogInterface dialog)
                    {
                        if(pendingTask != null)
                        {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingItem = null;

                            removeDialog(3); // remove getting track info
                        }
                    }
                });
                return dlg;
            }
            default:
                return super.onCreateDialog(id);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater optionsMenuInflater = getMenuInflater();
        optionsMenuInflater.inflate(R.menu.audio_list_options_menu, menu);


        // Share is forced to show as a toolbar action with its icon whenever it is allowed;
        // otherwise the item is removed.
        if(shareMenuVisible)
        {
            MenuItem share = menu.findItem(R.id.share);
            if (share != null)
            {
                share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (share != null)
                {
                    share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    share.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }



        // The refresh item stays only when needRefreshAction is set. A refresh requested before
        // the menu existed is started now that the item can be expanded.
        if(needRefreshAction)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if(refreshAnimating)
            {
                showRefreshAction();
            }
        }
        else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }


        // The base class finishes the menu through its own overload, which takes the inflater.
        return super.onCreateOptionsMenu(optionsMenuInflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad()
    {
        // The banner is loaded again once the base class signals a delayed ad load.
        super.onDelayedAdLoad();

        AdHelper.loadBanner(
            this,
            (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onDestroy()
    {
        // The info fetch is stopped so its result does not try to show a dialog on a destroyed
        // activity.
        if(pendingTask != null)
        {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingItem = null;

        // Only the reference is dropped here; the unbind itself happens in onStop.
        audioService = null;

        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        int id = item.getItemId();
        boolean processed;



        // processed starts true. Unknown ids, and repeat choices made without a playlist, fall
        // through to the base class.
        processed = true;
        if(id == R.id.refresh)
        {
            // Scroll position and player state are saved before the playlist is replaced by an
            // expansion.
            savePlaybackState();

            expandPlaylist();

            getEventName();
            getActivityTitleForAnalytics();
        }
        else if(id == R.id.repeat_mode_off)
        {
            // The repeat choices require a playlist; the shuffle choices below do not.
            if(playlist != null)
            {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
            }
            else
            {
                processed = false;
            }
        }
        else if(id == R.id.repeat_mode_single)
        {
            if(playlist != null)
            {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
            }
            else
            {
                processed = false;
            }
        }
        else if(id == R.id.repeat_mode_all)
        {
            if(playlist != null)
            {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
            }
            else
            {
                processed = false;
            }
        }
        else if(id == R.id.shuffle_mode_off)
        {
            // A null toast text means menu choices change the mode silently; the indicator buttons
            // pass a text instead.
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            processed = true;
        }
        else if(id == R.id.shuffle_mode_on)
        {
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
            processed = true;
        }
        else if(id == R.id.stop)
        {
            if(audioService != null)
            {
                Intent i = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(i);
            }
        }
        else if(id == R.id.share)
        {
            // Share prefers the service's now-playing text, with the track URL added when the item
            // shows URLs. Without a track it uses describeItem on the local current item, and
            // finally an app-name text. Example: now playing "Song A" with URL u gives
            // listening_to("Song A") followed by " u".
            String sharedText = "";
            if(audioService != null && audioService.hasTrack())
            {
                String nowPlaying = audioService.getNowPlayingText();
                if(nowPlaying != null && nowPlaying.length() > 0 &&
                        !nowPlaying.equals(getString(R.string.no_track)))
                {
                    sharedText = getString(R.string.listening_to, nowPlaying);
                }

                AudioItem currentItem = audioService.getCurrentItem();
                if(currentItem != null && currentItem.showsUrl())
                {
                    if(sharedText.length() > 0)
                    {
                        sharedText += " ";
                    }
                    sharedText += currentItem.url;
                }
            }
            else if(playlist != null && playlist.getCurrentIndex() != -1)
            {
                AudioItem itemInfo = playlist.getCurrentItem();
                sharedText = describeItem(itemInfo);
            }


            if(sharedText.length() == 0)
            {
                sharedText += getString(R.string.listening_to, ColorUtils.getAppName(this, defaultColor));
            }


            Intent sendIntent = new Intent(Intent.ACTION_SEND);
            sendIntent.setType("text/plain");
            sendIntent.putExtra(Intent.EXTRA_TEXT, sharedText);
            startActivity(sendIntent);

        }
        else if(id == R.id.goto_current_track)
        {
            // This entry only reports that there is no current track.
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        }
        else
        {
            processed = false;
        }


        if(!processed)
        {
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    @Override
    protected void onPause()
    {
        super.onPause();

        // Saves the scroll row and the playlist's player state and index to the activity's
        // preferences each time the screen leaves the foreground.
        savePlaybackState();

        // Cleared here after onRetainCustomNonConfigurationInstance may have set it.
        retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);
        // Fills the info dialog from the trackInfo fields. The title falls back to
        // track_has_no_title. Each of the artist, album, year, trackInfoShoutcast and description
        // sections (heading, line and text) is shown only when its string is non-empty.
        if(id == 2) // show track info
        {
            if(showingTrackInfo && trackInfoView != null)
            {
                TextView titleTextView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if(titleTextView != null)
                {
                    titleTextView.setText(
                        trackInfoTitle != null && trackInfoTitle.length() > 0
                            ? trackInfoTitle
                            : getString(R.string.track_has_no_title));
                }

                // Each section hides its heading and divider together with its text, so an empty
                // field leaves no blank label.
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if(trackInfoArtist != null && trackInfoArtist.length() > 0 )
                {
                    if(artistHeading != null)
                    {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if(artistLine != null)
                    {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if(artistTextView != null)
                    {
                        artistTextView.setText(trackInfoArtist);
                        artistTextView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {

                    if(artistHeading != null)
                    {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if(artistLine != null)
                    {
                        artistLine.setVisibility(View.GONE);
                    }
                    if(artistTextView != null)
                    {
                        artistTextView.setVisibility(View.GONE);
                    }
                }

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumTextView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if(trackInfoAlbum != null && trackInfoAlbum.length() > 0 )
                {
                    if(albumHeading != null)
                    {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if(albumLine != null)
                    {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if(albumTextView != null)
                    {
                        albumTextView.setText(trackInfoAlbum);
                        albumTextView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if(albumHeading != null)
                    {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if(albumLine != null)
                    {
                        albumLine.setVisibility(View.GONE);
                    }
                    if(albumTextView != null)
                    {
                        albumTextView.setVisibility(View.GONE);
                    }
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearTextView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if(trackInfoYear != null && trackInfoYear.length() > 0 )
                {
                    if(yearHeading != null)
                    {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if(yearLine != null)
                    {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if(yearTextView != null)
                    {
                        yearTextView.setText(trackInfoYear);
                        yearTextView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if(yearHeading != null)
                    {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if(yearLine != null)
                    {
                        yearLine.setVisibility(View.GONE);
                    }
                    if(yearTextView != null)
                    {
                        yearTextView.setVisibility(View.GONE);
                    }
                }

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if(trackInfoShoutcast != null && trackInfoShoutcast.length() > 0 )
                {
                    if(shoutcastHeading != null)
                    {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if(shoutcastLine != null)
                    {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if(shoutcastTextView != null)
                    {
                        shoutcastTextView.setText(trackInfoShoutcast);
                        shoutcastTextView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if(shoutcastHeading != null)
                    {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if(shoutcastLine != null)
                    {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if(shoutcastTextView != null)
                    {
                        shoutcastTextView.setVisibility(View.GONE);
                    }
                }

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionTextView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if(trackInfoDescription != null && trackInfoDescription.length() > 0 )
                {
                    if(descriptionHeading != null)
                    {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if(descriptionLine != null)
                    {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if(descriptionTextView != null)
                    {
                        descriptionTextView.setText(trackInfoDescription);
                        descriptionTextView.setVisibility(View.VISIBLE);

                        // The scroll is posted so it runs after the dialog lays out the new text;
                        // scrolling earlier could be clamped to the old content height.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if(scrollView != null)
                        {
                            scrollView.post(new Runnable()
                            {
                                @Override
                                public final void run()
                                {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else
                {
                    if(descriptionHeading != null)
                    {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if(descriptionLine != null)
                    {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if(descriptionTextView != null)
                    {
                        descriptionTextView.setVisibility(View.GONE);
                    }
                }
            }
        }
        else if(id == 3) // show getting track info
        {
            // Starts the fetch for pendingItem. A live source uses AudioInfoTask, unless its URL
            // matches lastBadHtml, in which case the dialog shows an empty result. An asset opens
            // a file descriptor for AssetInfoTask; any other file uses UrlInfoTask. Results return
            // through handler objects built with this activity.
            final AudioItem item = pendingItem;
            if(item != null)
            {
                if(item.source.isLive())
                {
                    if(isNewBadHtml(item.url))
                    {
                        pendingItem = item;
                        Audio589180ItemListener resultHandler = new Audio589180ItemListener(this, item);
                        AudioInfoTask task = new AudioInfoTask(resultHandler);
                        // Kept in pendingTask so the progress dialog's cancel listener and
                        // onDestroy can stop it.
                        pendingTask = task; // So dialog can kill it
                        task.execute(new String[]{item.url});
                    }
                    else
                    {
                        showTrackInfo(item, ItemResult.empty());
                    }
                }
                else // a file or asset
                {
                    pendingItem = item;
                    Audio589180TrackInfoCallback resultHandler = new Audio589180TrackInfoCallback(this, item);
                    if(item.isAsset())
                    {
                        AssetInfoTask task = new AssetInfoTask(resultHandler);
                        pendingTask = task;
                        try
                        {
                            String uri = item.url;

                            // Assets sit under the playlist folder when one is set. Example:
                            // folder "music" and URL "a.mp3" open "music/a.mp3".
                            String folder = playlist != null ? playlist.folder : null;
                            if(folder != null && !"".equals(folder))
                            {
                                uri = folder + "/" + uri;
                            }

                            AssetFileDescriptor afd = getAssets().openFd(uri);
                            task.execute(new AssetFileDescriptor[]{afd});
                        }
                        catch(IOException e)
                        {
                            // When the asset cannot be opened, the pending state is cleared and a
                            // reset runnable is posted instead of leaving the progress dialog
                            // waiting.
                            e.printStackTrace();
                            pendingTask = null;
                            pendingItem = null;
                            if(handler != null)
                            {
                                handler.post(new Audio589180ResetTrackRunnable(this, item));
                            }
                        }
                    }
                    else
                    {
                        UrlInfoTask task = new UrlInfoTask(resultHandler);
                        pendingTask = task;
                        task.execute(new String[]{item.url});
                    }
                }
            }
            else
            {
                // Without a pending item, for example after a failed restore, a runnable reporting
                // that track info could not be loaded is posted.
                if(handler != null)
                {
                    handler.post(new Audio589180UnableToGetTrackInfoRunnable(this));
                }
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        // Checks the radio entries that match the persisted shuffle and repeat modes each time the
        // menu opens.
        MenuItem playlistSortSubmenuItem = menu.findItem(R.id.shuffle_mode);
        if(playlistSortSubmenuItem != null)
        {
            SubMenu sortSubmenu = playlistSortSubmenuItem.getSubMenu();
            if(sortSubmenu != null)
            {
                Playlist.ShuffleMode mode = getShuffleMode();
                MenuItem sortItem =
                    sortSubmenu.findItem(
                        mode == Playlist.ShuffleMode.SEQUENTIAL
                            ? R.id.shuffle_mode_off
                            : R.id.shuffle_mode_on);
                if(sortItem != null)
                {
                    sortItem.setChecked(true);
                }
            }
        }

        MenuItem playlistRepeatSubmenuItem = menu.findItem(R.id.repeat_mode);
        if(playlistRepeatSubmenuItem != null)
        {
            SubMenu repeatSubmenu = playlistRepeatSubmenuItem.getSubMenu();
            if(repeatSubmenu != null)
            {
                Playlist.RepeatMode mode = getRepeatMode();

                int id;
                // Any repeat mode other than the two shown, including OFF, checks the off entry.
                switch(mode)
                {
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                    default:
                        id = R.id.repeat_mode_off;
                        break;
                }
                MenuItem repeatItem = repeatSubmenu.findItem(id);
                if(repeatItem != null)
                {
                    repeatItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        // Request codes 1 to 3 are the same values as the context menu groups and map to ringtone,
        // notification and alarm. pendingItemIndex holds the chosen row. A denial does nothing
        // further.
        switch(requestCode)
        {
            case 1:
                if(grantResults.length > 0 &&
                    grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setItemAsSound(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case 2:
                if(grantResults.length > 0 &&
                    grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setItemAsSound(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case 3:
                if(grantResults.length > 0 &&
                    grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setItemAsSound(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }


        // The pending request is cleared whatever the outcome, including for codes passed to the
        // base class.
        pendingRequestCode = -1;
        pendingItemIndex = -1;
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();


        // Only expandable playlists are refreshed on restart. If the manager status is EXPANDED,
        // the list is expanded again; if it is SAVED, the file is loaded with a one-day max age.
        // Other statuses leave the list alone.
        if(playlistExpandable)
        {
            AdHelper.resume();

            PlaylistStatus status = Audio589180_PlaylistManager.getStatus(this);
            if(status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
            }
            else if(status == PlaylistStatus.SAVED)
            {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Marks that a configuration change is retaining state; onPause clears the flag.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        // The item is saved only while a fetch is pending; its presence makes onCreate reopen the
        // fetch.
        if(pendingItem != null)
        {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll position is read from the live dialog only while it is showing; otherwise the
        // last stored value is kept.
        if(showingTrackInfo && trackInfoView != null)
        {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if(scrollView != null)
            {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", refreshAnimating);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onStart()
    {
        super.onStart();


        // Read on every start, so a preference change takes effect when the user returns.
        playerType = PodcastPreferences.getPlayerType(this);

        // Binds with the START action and BIND_AUTO_CREATE, so the service is created if needed.
        // The connection arrives later in onServiceConnected.
        if(!serviceBound && !serviceBinding)
        {
            serviceBinding = true;
            Intent intent = new Intent("com.mivorio.dev898491.app1027826.audio.action.START", null, this, AudioService.class);
            intent.putExtra(
                "com.mivorio.dev898491.app1027826.extra.PLAYER_TYPE", 0);
            bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is registered only while its field is null, and onStop unregisters it and
        // sets the field back to null. Each start and stop pair therefore registers it once.
        if(audioReceiver == null)
        {
            IntentFilter audioFilter = new IntentFilter("com.mivorio.dev898491.app1027826.broadcast.STATE_CHANGED");
            audioFilter.addAction("com.mivorio.dev898491.app1027826.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioFilter.addAction("com.mivorio.dev898491.app1027826.broadcast.POSITION_CHANGED");
            audioFilter.addAction("com.mivorio.dev898491.app1027826.broadcast.TRACK_CHANGED");
            audioFilter.addAction("com.mivorio.dev898491.app1027826.broadcast.ERROR");
            audioFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            localBroadcastManager.registerReceiver(audioReceiver, audioFilter);
        }

        if(ringtoneReceiver == null)
        {
            IntentFilter ringtoneFilter =
                new IntentFilter("com.mivorio.dev898491.app1027826.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.mivorio.dev898491.app1027826.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            localBroadcastManager.registerReceiver(ringtoneReceiver, ringtoneFilter);
        }

        if(playlistReceiver == null)
        {

            IntentFilter playlistFilter = new IntentFilter("com.mivorio.dev898491.app1027826.Audio589180.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.mivorio.dev898491.app1027826.Audio589180.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.mivorio.dev898491.app1027826.Audio589180.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.mivorio.dev898491.app1027826.Audio589180.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.mivorio.dev898491.app1027826.Audio589180.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            localBroadcastManager.registerReceiver(playlistReceiver, playlistFilter);
        }

        // Refreshes the UI with whatever audioService reference is held. Without one, the screen
        // shows the idle state until the service connects.
        refreshPlaybackUi();
    }

    @Override
    protected void onStop()
    {
        super.onStop();

        // Saves only when the manager is not already saving or expanding, so two writes of the
        // playlist file never overlap.
        if(playlistExpandable && !Audio589180_PlaylistManager.isSavingOrExpanding(this))
        {
            savePlaylist();
        }

        // The cache pass is cancelled; its loop checks isCancelled and stops early.
        if(cacheTask != null)
        {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Unbinds whether the bind finished or is still pending, matching the guard in onStart.
        if(serviceBound || serviceBinding)
        {
            unbindService(serviceConnection);
            serviceBound = false;
            serviceBinding = false;
        }


        if(audioReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if(ringtoneReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if(playlistReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }


        // These views are looked up again after a restart. A null seekBar also stops
        // progressUpdater and POSITION_CHANGED from updating the UI.
        trackTitleView = null;
        seekBar = null;

        // The refresh spinner is collapsed; a running expansion shows it again on return when its
        // menu item exists.
        hideRefreshAction();
    }

    @Override
    protected void onToolbarSwatchReady(int colorPrimary, int textColor)
    {
        // -1 means no swatch color was found, so the controls keep their background. The text
        // color is passed on either way, and -1 there falls back to the theme.
        if(colorPrimary != -1)
        {
            toolbarColor = colorPrimary;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if(controls != null)
            {
                controls.setBackgroundColor(toolbarColor);
            }
        }

        applyToolbarTheme(textColor);
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }


    //------------------------------------------------------------------------------ inner classes

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // Both the success and the error broadcasts from SetRingtoneService are received, but
            // nothing is done with them.
            String action = intent.getAction();
            if("com.mivorio.dev898491.app1027826.SetRingtoneService.RINGTONE_SET".equals(action))
            {
            }
            else if("com.mivorio.dev898491.app1027826.SetRingtoneService.ERROR".equals(action))
            {
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            // Loaded from file. wasPlaying is taken before the swap: it is true when the service
            // has no playlist or holds the same one as the old local list. The modes from
            // preferences are applied to the loaded list, which is then synced with the service,
            // shown, saved back and, when wasPlaying is true, handed to the service.
            if("com.mivorio.dev898491.app1027826.Audio589180.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                boolean wasPlaying = false;
                if (audioService != null)
                {
                    if (audioService.getPlaylist() == null ||
                            audioService.getPlaylist().isSamePlaylist(playlist))
                    {
                        wasPlaying = true;
                    }
                }

                // The modes are read before the playlist is replaced, because getRepeatMode and
                // getShuffleMode can fall back to the playlist's own values.
                Playlist.RepeatMode savedRepeat = getRepeatMode();
                Playlist.ShuffleMode savedShuffle = getShuffleMode();

                Playlist p = Audio589180_PlaylistManager.getCurrentPlaylist();
                if(p != null)
                {
                    playlist = p;

                    playlist.repeatMode = savedRepeat;
                    playlist.shuffleMode = savedShuffle;

                    // Lets the service move to the new list while keeping the current track and
                    // player state where it can match them.
                    syncPlaylist(playlist);
                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    savePlaylist();

                    if(wasPlaying)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    // After the swap, the playback UI is redrawn and a paused service starts the
                    // time label blinking.
                    refreshPlaybackUi();


                    // Show paused state on UI immediately when paused player service comes back
                    if(audioService != null && isPlayingPlaylist() && audioService.getPlayerState() == AudioService.PlayerState.Paused)
                    {
                        if(blinkScheduler != null)
                        {
                            blinkScheduler.start();
                        }
                    }

                }
            }
            else if("com.mivorio.dev898491.app1027826.Audio589180.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // Nothing usable was loaded, so the list is expanded from the resource arrays
                // instead.
                expandPlaylist();
            }
            else if("com.mivorio.dev898491.app1027826.Audio589180.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // Same swap as the loaded case, except that nothing is saved here, since
                // expandPlaylist asked the manager to save after expanding. The refresh spinner is
                // hidden in every case.
                boolean wasPlaying = false;
                if(audioService != null)
                {
                    if(audioService.getPlaylist() == null ||
                            audioService.getPlaylist().isSamePlaylist(playlist))
                    {
                        wasPlaying = true;
                    }
                }

                Playlist.RepeatMode savedRepeat = getRepeatMode();
                Playlist.ShuffleMode savedShuffle = getShuffleMode();

                Playlist p = Audio589180_PlaylistManager.getCurrentPlaylist();
                if(p != null)
                {
                    playlist = p;
                    playlist.repeatMode = savedRepeat;
                    playlist.shuffleMode = savedShuffle;

                    syncPlaylist(playlist);

                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if(wasPlaying)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

                hideRefreshAction();
            }
            else if("com.mivorio.dev898491.app1027826.Audio589180.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {

            }
            else if("com.mivorio.dev898491.app1027826.Audio589180.PlaylistManager.broadcast.ERROR".equals(action))
            {
                // The status arrives as an enum name. Only ERROR_EXPANDING changes the UI, by
                // hiding the spinner. valueOf throws for a name that is not a constant.
                String statusName = intent.getStringExtra("com.mivorio.dev898491.app1027826.PlaylistManager.extra.STATUS");
                if(statusName != null)
                {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch(status)
                    {
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            break;
                        case ERROR_SAVING:
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {

        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();


            // Broadcasts are ignored unless the service is playing this activity's playlist, so
            // another screen's playback does not change these controls.
            if(!isPlayingPlaylist())
            {
                return;
            }

            if("com.mivorio.dev898491.app1027826.broadcast.STATE_CHANGED".equals(action))
            {
                String stateText = intent.getStringExtra("com.mivorio.dev898491.app1027826.extra.STATE");
                intent.getIntExtra("com.mivorio.dev898491.app1027826.extra.PLAYER_TYPE", 0);

                // Enum.valueOf throws for a null or unknown state name.
                AudioService.PlayerState state = AudioService.PlayerState.valueOf(stateText);
                switch(state)
                {
                    // Preparing shows the service's now-playing text, switches to the pause
                    // button, stops blinking and resets the time to zero.
                    case Preparing:

                        if(audioService != null)
                        {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        updatePlayPauseButtons(true);
                        stopBlinking();

                        if(seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }

                        setCurrentTimeText("0:00");

                        break;

                    // Stopped looks up the seek bar if onStop cleared it and resets it to zero.
                    // The title is cleared unless it already shows the no_track text.
                    case Stopped:
                        if(seekBar == null)
                        {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if(seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");

                        updatePlayPauseButtons(false);
                        stopBlinking();

                        if(statusText != null &&
                                !statusText.equals(getString(R.string.no_track)))
                        {
                            setTrackTitle("");
                        }
                        break;

                    case Playing:

                        // Playing refreshes the whole playback UI, which also restarts
                        // progressUpdater.
                        refreshPlaybackUi();


                        updatePlayPauseButtons(true);
                        stopBlinking();

                        break;

                    case Paused:

                        // Paused shows the play button and starts the blinking time label.
                        updatePlayPauseButtons(false);

                        if(blinkScheduler != null)
                        {
                            blinkScheduler.start();
                        }

                        break;

                    default:
                        break;
                }

                // The list is redrawn after every state change so the rows show the new playing
                // state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if(adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else if("com.mivorio.dev898491.app1027826.broadcast.POSITION_CHANGED".equals(action))
            {
                // Position updates are dropped while there is no seek bar, for example between
                // onStop and the next refreshPlaybackUi.
                if(seekBar != null)
                {
                    int position = intent.getIntExtra("com.mivorio.dev898491.app1027826.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormat.format(position));
                }
            }
            else if("com.mivorio.dev898491.app1027826.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String nowPlayingText =
                    intent.getStringExtra("com.mivorio.dev898491.app1027826.extra.NOW_PLAYING_TEXT");
                // Empty text becomes the no_track string. A stopped service that still has a title
                // on screen clears the title instead.
                if(nowPlayingText == null || nowPlayingText.length() == 0)
                {
                    nowPlayingText = getString(R.string.no_track);
                }
                else
                {
                    if(audioService != null && audioService.getPlayerState() == AudioService.PlayerState.Stopped &&
                        statusText != null &&
                                !statusText.equals(getString(R.string.no_track)))
                    {
                        nowPlayingText = "";
                    }
                }
                setTrackTitle(nowPlayingText);
            }
            else if("com.mivorio.dev898491.app1027826.broadcast.TRACK_CHANGED".equals(action))
            {
                // do nothing
            }
            else if("com.mivorio.dev898491.app1027826.broadcast.ERROR".equals(action))
            {
                // A service error message replaces the track title; a missing message leaves the
                // title as it is.
                String error =
                    intent.getStringExtra("com.mivorio.dev898491.app1027826.extra.ERROR_MESSAGE");
                if(error != null)
                {
                    setTrackTitle(error);
                }
            }
        }

    }

    //------------------------------------------------------------------------------- other methods


    private void applyToolbarTheme(int textColor)
    {
        // The active color is either the given text color or the text color of the toolbar_theme
        // attribute. The inactive color is the theme's secondary color derived from it. Transport
        // buttons, title and times use the active color; the shuffle and repeat indicators start
        // with the inactive one.
        if(textColor == -1)
        {
            int toolbarTheme = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
            if(toolbarTheme != 0)
            {
                Context toolbarContext = ThemeUtils.createThemedContext(this, toolbarTheme);
                this.activeIconColor = ThemeUtils.getTextColor(toolbarContext);
            }
        }
        else
        {
            this.activeIconColor = textColor;
        }


        // Without a toolbar theme, the inactive color equals the active one.
        this.inactiveIconColor = this.activeIconColor;
        int toolbarTheme = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
        if(toolbarTheme != 0)
        {
            Context toolbarContext = ThemeUtils.createThemedContext(this, toolbarTheme);
            inactiveIconColor = ThemeUtils.getSecondaryColor(toolbarContext, this.activeIconColor);
        }


        ImageView playButton = (ImageView) findViewById(R.id.play);
        if(playButton != null)
        {
            playButton.setColorFilter(this.activeIconColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseButton = (ImageView) findViewById(R.id.pause);
        if(pauseButton != null)
        {
            pauseButton.setColorFilter(this.activeIconColor, PorterDuff.Mode.SRC_IN);
        }

        TextView trackTitleView = (TextView) findViewById(R.id.track_title);
        if(trackTitleView != null)
        {
            trackTitleView.setTextColor(this.activeIconColor);
        }

        TextView currentTimeView = (TextView)findViewById(R.id.time_current);
        if(currentTimeView != null)
        {
            currentTimeView.setTextColor(this.activeIconColor);
        }


        ImageView prevButton = (ImageView) findViewById(R.id.prev);
        if(prevButton != null)
        {
            prevButton.setColorFilter(this.activeIconColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView nextButton = (ImageView) findViewById(R.id.next);
        if(nextButton != null)
        {
            nextButton.setColorFilter(this.activeIconColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffle = (ImageView) findViewById(R.id.indicator_shuffle);
        if(shuffle != null)
        {
            shuffle.setColorFilter(this.inactiveIconColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
        if(repeat != null)
        {
            repeat.setColorFilter(this.inactiveIconColor, PorterDuff.Mode.SRC_IN);
        }


        TextView totalTimeView = (TextView)findViewById(R.id.time_total);
        if(totalTimeView != null)
        {
            totalTimeView.setTextColor(this.activeIconColor);
        }
    }

    private boolean canWriteSettings()
    {
        // From API 23, writing system settings needs a separate user grant, checked with
        // Settings.System.canWrite. Earlier releases grant it at install, so true is returned.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            return Settings.System.canWrite(this);
        }

        return true;
    }

    private String describeItem(AudioItem itemInfo)
    {
        // Builds "title (album, artist, year)" with missing parts omitted. The URL is added when
        // the item shows URLs, and the URL alone is used when there is no title. The result is
        // wrapped in the listening_to string, or empty when nothing is known. Example: title
        // "Intro", artist "X", year "1999" gives "Intro (X, 1999)".
        String sharedText = "";
        if(itemInfo != null)
        {
            String track = itemInfo.title;
            String album = itemInfo.album;
            String artist = itemInfo.artist;
            String year = itemInfo.year;

            if(track != null && track.length() > 0)
            {
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if(hasAlbum || hasArtist || hasYear)
                {
                    String s = track + " (";
                    if(hasAlbum)
                    {
                        s += album;
                        if(hasArtist)
                        {
                            s += ", " + artist;
                        }
                        if(hasYear)
                        {
                            s += ", " + year;
                        }
                    }
                    else if(hasArtist)
                    {
                        s += artist;
                        if(hasYear)
                        {
                            s += ", " + year;
                        }
                    }
                    else if(hasYear)
                    {
                        s += year;
                    }
                    s += ")";

                    track = s;
                }
                sharedText = track;

                if(itemInfo.showsUrl())
                {
                    if(sharedText.length() > 0)
                    {
                        sharedText += " ";
                    }
                    sharedText += itemInfo.url;
                }
            }
            else
            {
                String uri = itemInfo.url;
                if(uri != null && uri.length() > 0)
                {
                    sharedText = itemInfo.url;
                }
            }
        }


        return sharedText.length() > 0 ? getString(R.string.listening_to, sharedText) : "";
    }

    private static String getEventName()
    {
        // Evaluates to "audio_event".
        return ("Audio").toLowerCase() + "_event";
    }

    private SharedPreferences getPrefs()
    {
        // Shared by name across instances, so the repeat and shuffle modes persist over restarts
        // of this screen.
        return getSharedPreferences("com.mivorio.dev898491.app1027826.AudioActivity", Context.MODE_PRIVATE);
    }

    private Playlist.RepeatMode getRepeatMode()
    {
        // The stored name is parsed with valueOf, which throws if the stored string is not a
        // constant name. The fallback to the playlist, the service, then OFF is reached only when
        // no preferences are returned.
        SharedPreferences prefs = getPrefs();
        Playlist.RepeatMode mode;
        if(prefs != null)
        {
            mode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        else
        {
            mode = null;
        }

        if(mode == null)
        {
            if(playlist != null)
            {
                return playlist.repeatMode;
            }
            if(audioService != null)
            {
                return audioService.getRepeatMode();
            }
            mode = Playlist.RepeatMode.OFF;
        }
        return mode;
    }

    private Playlist.ShuffleMode getShuffleMode()
    {
        // Same lookup as getRepeatMode, under the key PLAYLIST_MODE, defaulting to SEQUENTIAL.
        SharedPreferences prefs = getPrefs();
        Playlist.ShuffleMode mode;
        if(prefs != null)
        {
            mode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        else
        {
            mode = null;
        }

        if(mode == null)
        {
            if(playlist != null)
            {
                return playlist.shuffleMode;
            }
            if(audioService != null)
            {
                return audioService.getShuffleMode();
            }
            mode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return mode;
    }

    private String getSoundTypeName(int ringtoneType)
    {
        int resourceId;
        // Only the three RingtoneManager types have names; any other value throws.
        switch(ringtoneType)
        {
            case RingtoneManager.TYPE_RINGTONE:
                resourceId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resourceId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                resourceId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(resourceId);
    }

    private boolean hasTelephony()
    {
        // A missing TelephonyManager counts as having telephony; only PHONE_TYPE_NONE returns
        // false.
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if(telephonyManager != null)
        {
            int phoneType = telephonyManager.getPhoneType();
            if(phoneType == TelephonyManager.PHONE_TYPE_NONE)
            {
                return false;
            }
        }
        return true;
    }

    private void expandPlaylist()
    {
        // Sends the manager an EXPAND request with the four resource arrays and the playlist file
        // name, asking it to save after expanding. The result arrives as a PLAYLIST_EXPANDED
        // broadcast, and the refresh spinner shows until then.
        Intent expand = new Intent("com.mivorio.dev898491.app1027826.Audio589180.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio589180_PlaylistManager.class);

        // The manager's current playlist is set first, built with this screen's key, modes and id
        // but without withTracks.
        Playlist.PlaylistExpander pe = new Playlist.PlaylistExpander(this);
        pe.storageKey = "Audio589180/playlist_1027826_898491_589180";
        pe.loadMode = Playlist.LoadMode.AUTOMATIC;
        pe.shuffleMode = getShuffleMode();
        pe.repeatMode = getRepeatMode();
        pe.playlistId = getClass().getName();
        Audio589180_PlaylistManager.setCurrentPlaylist(pe.build());

        expand.putExtra("com.mivorio.dev898491.app1027826.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio589180_track_files);
        expand.putExtra("com.mivorio.dev898491.app1027826.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio589180_track_titles);
        expand.putExtra("com.mivorio.dev898491.app1027826.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio589180_track_descriptions);
        expand.putExtra("com.mivorio.dev898491.app1027826.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio589180_track_types);
        expand.putExtra("com.mivorio.dev898491.app1027826.PlaylistManager.extra.FILENAME", "Audio589180_playlist.json");
        expand.putExtra("com.mivorio.dev898491.app1027826.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expand);

        showRefreshAction();
    }

    private void loadPlaylist(long maxAgeMilliseconds)
    {
        // The result comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED; the latter triggers an
        // expansion. The max age is passed through unchanged.
        Intent retrieve = new Intent(
            "com.mivorio.dev898491.app1027826.Audio589180.PlaylistManager.action.LOAD", null, this, Audio589180_PlaylistManager.class);
        retrieve.putExtra(
            "com.mivorio.dev898491.app1027826.PlaylistManager.extra.FILENAME", "Audio589180_playlist.json");
        retrieve.putExtra(
            "com.mivorio.dev898491.app1027826.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
        startService(retrieve);
    }

    private boolean isNewBadHtml(String url)
    {
        // A null URL never counts as new. Any other URL is new unless it equals lastBadHtml.
        return url != null && !url.equals(lastBadHtml);
    }

    private boolean isPlayingPlaylist()
    {
        // True only when the service exists and holds this activity's playlist; most control and
        // broadcast decisions depend on it.
        return audioService != null &&
            playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    private void refreshList()
    {
        // Without a recycler view, the list is not built and no autoplay is attempted.
        if(recyclerView == null) return;

        // The adapter is created once, with this activity as click and context-menu listener;
        // later calls only swap its playlist.
        if(recyclerView.getAdapter() == null)
        {
            recyclerView.setAdapter(
                new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio589180));
        }
        else
        {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null)
            {
                adapter.setPlaylist(playlist);
            }
        }

        // Restores the scroll row that savePlaybackState stored, defaulting to the top.
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if(prefs != null)
        {
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null)
            {
                layoutManager.scrollToPosition(index);
            }
        }


        if(playlist != null && audioService != null)
        {

            // Autoplay starts only when the service is stopped, or paused on a different playlist.
            // Example: a service paused on this same playlist discards autoPlayTrack without
            // starting it.
            if(autoPlayTrack >= 0)
            {
                boolean sameList = playlist.isSamePlaylist(audioService.getPlaylist());
                if(audioService.isStopped() || (audioService.isPaused() && !sameList))
                {
                    playTrack(autoPlayTrack);
                }

                autoPlayTrack = -1;
            }
            else
            {
                // The early return leaves autoplayPending false, which it already is.
                if(!autoplayPending) return;

                boolean sameList = playlist.isSamePlaylist(audioService.getPlaylist());
                if(audioService.isStopped() || (audioService.isPaused() && !sameList))
                {
                    playTrack(0);
                }
            }

            autoplayPending = false;
        }
    }

    private void playTrack(int index)
    {
        if(playlist != null)
        {
            // The current index is set before the item lookup, so the list highlights the chosen
            // row even if playback cannot start.
            playlist.setCurrentIndex(index);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        // The item comes from the adapter, so nothing plays while the adapter is missing or the
        // index is out of its range.
        AudioItem info = adapter != null ? adapter.getItem(index) : null;
        if(info != null)
        {
            if(audioService != null)
            {
                // Tell audio service the new playlist
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                audioService.setAutoStart(false);

                Intent playAudio = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                playAudio.putExtra("com.mivorio.dev898491.app1027826.extra.TRACK_INDEX", index);

                // Now tell it to start new track
                startService(playAudio);

                // Cleared so the next refresh reads the title from the service again instead of
                // keeping the old one.
                trackTitleView = null;

                // If the service has been unbound, it is bound again with the play intent;
                // otherwise the UI is refreshed in place.
                if(!serviceBound)
                {
                    serviceBinding = true;
                    bindService(playAudio, serviceConnection, Context.BIND_AUTO_CREATE);
                }
                else
                {
                    refreshPlaybackUi(); // for normal case without service restart
                }

            }
        }
    }

    private void requestWriteSettingsPermission(final int requestCode, final int itemIndex)
    {
        // The chosen action and row are remembered for onActivityResult. OK opens the system
        // write-settings screen for this package with request code 50; cancel or dismissal drops
        // the pending request.
        pendingRequestCode = requestCode;
        pendingItemIndex = itemIndex;

        showConfirmDialog(
            getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener()
            {
                @Override
                public final void onClick(DialogInterface dialog, int which)
                {
                    switch(which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            intent.setData(Uri.parse("package:com.mivorio.dev898491.app1027826"));
                            startActivityForResult(intent, 50);
                            break;
                        case DialogInterface.BUTTON_NEGATIVE:
                        default:
                            pendingRequestCode = -1;
                            pendingItemIndex = -1;
                            break;
                    }
                }
            },
            new DialogInterface.OnCancelListener()
            {
                @Override
                public final void onCancel(DialogInterface dialogInterface)
                {
                    pendingRequestCode = -1;
                    pendingItemIndex = -1;
                }
            });
    }

    private void savePlaybackState()
    {
        // The first fully visible row is stored, with -1 (no fully visible row) mapped to 0.
        // commit writes the values synchronously.
        if(layoutManager != null)
        {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1)
            {
                index = 0;
            }

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null)
            {
                SharedPreferences.Editor prefsEditor = prefs.edit();
                if (prefsEditor != null)
                {
                    prefsEditor.putInt("listIndex", index);

                    if(playlist != null)
                    {
                        // The player state and current index are stored only when a playlist
                        // exists; the scroll row is stored either way.
                        prefsEditor.putString("playerState", playlist.playerState.name());
                        prefsEditor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    prefsEditor.commit();
                }
            }
        }
    }

    private void savePlaylist()
    {
        // The playlist is handed to the manager before the SAVE intent is sent, since the intent
        // carries only the file name.
        Intent save = new Intent("com.mivorio.dev898491.app1027826.Audio589180.PlaylistManager.action.SAVE", null, this, Audio589180_PlaylistManager.class);
        save.putExtra("com.mivorio.dev898491.app1027826.PlaylistManager.extra.FILENAME", "Audio589180_playlist.json");
        Audio589180_PlaylistManager.setCurrentPlaylist(playlist);

        startService(save);
    }

    private void refreshPlaybackUi()
    {
        // Fills the seek bar, times, title and buttons from the service when it is playing this
        // playlist; otherwise it shows the idle state. A position of -1 (player not ready) shows
        // progress 0 and "0:00".
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if(seekBar != null)
        {
            if(audioService != null && isPlayingPlaylist())
            {
                seekBar.setEnabled(true);

                if(audioService.hasTrack())
                {
                    seekBar.setMax(audioService.getDuration());

                    // The service's text replaces the title only when the title view was reset,
                    // nothing has been set yet, or the title shows no_track, so error text stays
                    // visible.
                    if(trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
                    {
                        setTrackTitle(audioService.getNowPlayingText());
                    }


                    int position = audioService.getPosition();
                    String text;
                    if(position != -1)
                    {
                        seekBar.setProgress(position);
                        text = TimeFormat.format(position);
                    }
                    else
                    {
                        seekBar.setProgress(0);
                        text = "0:00";
                    }
                    setCurrentTimeText(text);

                    int total = audioService.getDuration();
                    // A duration of -1 shows "0:00" as the total time.
                    text = total != -1 ? TimeFormat.format(total) : "0:00";
                    setTotalTimeText(text);

                    // progressUpdater is started only while playing; it stops itself once playback
                    // stops.
                    if(audioService.isPlaying())
                    {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
                else
                {
                    seekBar.setProgress(0);
                }

                // The listener is set on every refresh. Only user drags seek, and only while the
                // service plays this playlist; the time label follows the drag either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
                {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
                    {
                        if(fromUser && audioService != null)
                        {
                            if(isPlayingPlaylist())
                            {
                                audioService.seekTo(progress);
                            }

                            setCurrentTimeText(TimeFormat.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar sb)
                    {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar sb)
                    {
                    }
                });

                updatePlayPauseButtons(audioService.isPlaying());
            }
            else
            {
                // Idle state: a disabled bar, zero times, the play button, the no_track title, no
                // blinking, and a list redraw so no row shows as playing.
                seekBar.setEnabled(false);
                seekBar.setProgress(0);

                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlinking();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    private void setCurrentTimeText(String text)
    {
        // The view is found lazily and then cached; it is null when the controls were not
        // inflated.
        if(currentTimeView == null)
        {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if(currentTimeView != null)
        {
            currentTimeView.setText(text);
        }
    }

    private void setItemAsSound(int itemIndex, int ringtoneType)
    {
        // Refuses with a toast when external storage is not mounted, there is no playlist, the
        // index is invalid, the source is live, or a ringtone is chosen on a device without
        // telephony. Otherwise SetRingtoneService does the work from the item and playlist folder.
        if(!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
        {
            String error = getString(R.string.unable_to_set_no_external_storage,
                getSoundTypeName(ringtoneType));
            Toast.makeText(this, error, Toast.LENGTH_LONG).show();
            return;
        }

        if(playlist == null)
        {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }

        AudioItem item = null;
        if(playlist.isValidIndex(itemIndex))
        {
            item = playlist.getItem(itemIndex);
        }

        if(item != null)
        {
            if(item.source.isLive())
            {
                String error = getString(R.string.unable_to_set_live_stream,
                    getSoundTypeName(ringtoneType));
                Toast.makeText(this, error, Toast.LENGTH_LONG).show();
                return;
            }

            if(!hasTelephony())
            {
                if(ringtoneType == RingtoneManager.TYPE_RINGTONE)
                {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    return;
                }
            }

            Intent i = new Intent(this, SetRingtoneService.class);
            i.putExtra("com.mivorio.dev898491.app1027826.SetRingtoneService.AUDIO_ITEM", item);
            i.putExtra("com.mivorio.dev898491.app1027826.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
            i.putExtra("com.mivorio.dev898491.app1027826.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
            startService(i);
        }
        else
        {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
        }
    }

    private void setRepeatMode(Playlist.RepeatMode mode, String toastText)
    {
        // The mode is applied to the service, the local playlist and the indicator, and persisted
        // under REPEAT_MODE. A toast is shown only for non-empty text.
        if(audioService != null)
        {
            audioService.setRepeatMode(mode);
        }

        if(playlist != null)
        {
            playlist.repeatMode = mode;
        }

        updateRepeatIndicator(mode);

        SharedPreferences prefs = getPrefs();
        if(prefs != null)
        {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if(prefsEditor != null)
            {
                prefsEditor.putString("REPEAT_MODE", mode.name());
                prefsEditor.commit();
            }
        }

        if(toastText != null && toastText.length() > 0)
        {
            showToast(toastText);
        }
    }

    private void setShuffleMode(Playlist.ShuffleMode mode, String toastText)
    {
        // The local playlist is reshuffled whenever SHUFFLE is chosen.
        if(playlist != null)
        {
            playlist.shuffleMode = mode;
            if(mode == Playlist.ShuffleMode.SHUFFLE)
            {
                playlist.shuffle();
            }
        }

        Playlist audioServicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if(audioServicePlaylist != null)
        {
            audioServicePlaylist.shuffleMode = mode;
            if(mode == Playlist.ShuffleMode.SHUFFLE)
            {
                if(playlist != null)
                {
                    // The service's playlist is reshuffled only when hasSameOrder reports a
                    // different order from the local one. When the service holds the same
                    // instance, the shuffle above has already reordered it.
                    if(!audioServicePlaylist.hasSameOrder(playlist))
                    {
                        audioServicePlaylist.shuffle();
                    }
                }
                else
                {
                    audioServicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIndicator(mode);

        SharedPreferences prefs = getPrefs();
        if(prefs != null)
        {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if(prefsEditor != null)
            {
                // Persisted under PLAYLIST_MODE, which getShuffleMode reads back.
                prefsEditor.putString("PLAYLIST_MODE", mode.name());
                prefsEditor.commit();
            }
        }

        if(toastText != null && toastText.length() > 0)
        {
            showToast(toastText);
        }
    }

    private void setSoundWithPermission(final int requestCode, final int index)
    {
        // The pending pair is stored first, so onRequestPermissionsResult knows which action and
        // row to finish.
        pendingRequestCode = requestCode;
        pendingItemIndex = index;

        // Without storage permission, the user may first see a rationale dialog whose OK asks for
        // the permission. Either way the answer arrives in onRequestPermissionsResult, and this
        // method returns without setting anything.
        if(ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        {
            // permission is NOT granted. check if should show request rationale
            if(ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                showConfirmDialog(
                    getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener()
                    {
                        @Override
                        public final void onClick(DialogInterface dialog, int which)
                        {
                            switch(which) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    ActivityCompat.requestPermissions(Audio589180.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRequestCode);
                                    break;
                                case DialogInterface.BUTTON_NEGATIVE:
                                default:
                                    pendingRequestCode = -1;
                                    pendingItemIndex = -1;
                                    break;
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener()
                    {
                        @Override
                        public final void onCancel(DialogInterface dialogInterface)
                        {
                            pendingRequestCode = -1;
                            pendingItemIndex = -1;
                        }
                    });
                return;
            }

            // request the permission; the result arrives in onRequestPermissionsResult
            ActivityCompat.requestPermissions(this,
                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                requestCode);
            return;
        }

        // With storage permission already granted, codes 1 to 3 map straight to the ringtone,
        // notification and alarm types; other codes do nothing.
        switch(requestCode)
        {
            case 1:
                setItemAsSound(index, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setItemAsSound(index, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setItemAsSound(index, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }

        pendingRequestCode = -1;
        pendingItemIndex = -1;
    }

    private void setTotalTimeText(String text)
    {
        // The view is found lazily and then cached, like the current time view.
        if(totalTimeView == null)
        {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if(totalTimeView != null)
        {
            totalTimeView.setText(text);
        }
    }

    private void setTrackTitle(String t)
    {
        // statusText is updated even when the view is missing, so the text survives into instance
        // state.
        statusText = t;

        if(trackTitleView == null)
        {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if(trackTitleView != null)
        {
            trackTitleView.setText(t);
        }
    }

    private void showConfirmDialog(String text, DialogInterface.OnClickListener clickCallback, DialogInterface.OnCancelListener cancelCallback)
    {
        // One listener serves both buttons and tells them apart by the which argument; dismissing
        // the dialog goes to the separate cancel callback.
        new AlertDialog.Builder(this)
            .setMessage(text)
            .setPositiveButton(android.R.string.ok, clickCallback)
            .setNegativeButton(android.R.string.cancel, clickCallback)
            .setOnCancelListener(cancelCallback)
            .create()
            .show();
    }

    private void showRefreshAction()
    {
        // With a menu item, its action view is expanded now and nothing is left pending. Without
        // one, refreshAnimating is set so onCreateOptionsMenu starts the spinner once the item
        // exists.
        boolean animating;
        MenuItem refreshItem = refreshMenuItem;
        if(refreshItem != null)
        {
            MenuItemCompat.expandActionView(refreshItem);
            animating = false;
        }
        else
        {
            animating = true;
        }

        refreshAnimating = animating;
    }

    private void hideRefreshAction()
    {
        // refreshAnimating is cleared so a later menu rebuild does not start the spinner again.
        if(refreshMenuItem != null)
        {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }

        refreshAnimating = false;
    }

    private void stopBlinking()
    {
        // Only acts when the time view has been looked up. The label is forced visible because the
        // last blink tick may have hidden it.
        if(blinkScheduler != null && currentTimeView != null)
        {
            blinkScheduler.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void showToast(String text)
    {
        if(text != null && text.length() > 0)
        {
            // Text goes into the shared toast, which is created on first use.
            if(toast == null)
            {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if(toast != null)
            {
                toast.setText(text);
                toast.show();
            }
        }
    }

    void showTrackInfo(final AudioItem itemInfo, final ItemResult info)
    {

        // The pending state is cleared at once. The dialog work is posted to the main thread,
        // since the fetch results may be delivered from elsewhere.
        pendingTask = null;
        pendingItem = null;

        if(handler != null)
        {
            handler.post(new Runnable()
            {
                @Override
                public final void run()
                {
                    // The progress dialog is removed before the info dialog is shown, so the two
                    // never stack.
                    removeDialog(3); // remove getting track info

                    if(info != null && info != ItemResult.empty())
                    {
                        String newLine = System.getProperty("line.separator");

                        // A song title is appended after a blank line. Example: item title "Radio"
                        // with song "Tune" gives "Radio", a blank line, then "Tune".
                        trackInfoTitle = info.getSongTitle().length() > 0
                            ? itemInfo.title + newLine + newLine + info.getSongTitle()
                            : itemInfo.title;

                        // Any non-zero streamStatus shows as online. The listener, peak, maximum
                        // and bitrate lines follow, one per line.
                        String statusLine = getString(info.streamStatus != 0
                            ? R.string.metadata_status_online
                            : R.string.metadata_status_offline);

                        String currentListeners = getString(R.string.metadata_current_listeners,
                            info.currentListeners, info.uniqueListeners);
                        String peakListeners = getString(R.string.metadata_peak_listeners, info.peakListeners);
                        String maxListeners = getString(R.string.metadata_max_listeners, info.maxListeners);
                        String bitrate = getString(R.string.metadata_bitrate, info.bitrate);

                        trackInfoShoutcast = statusLine + newLine +
                            currentListeners + newLine +
                            peakListeners + newLine +
                            maxListeners + newLine +
                            bitrate;
                    }
                    else
                    {
                        trackInfoTitle = itemInfo.title;
                        trackInfoShoutcast = "";
                    }

                    // Artist, album and year are always blank here, so those dialog sections stay
                    // hidden; the description comes from the playlist item.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = itemInfo.description;
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    // showingTrackInfo is set first so onPrepareDialog fills the dialog when it
                    // opens.
                    showDialog(2); // show track info

                    isNewBadHtml(itemInfo.url);
                }
            });
        }
    }


    private void syncPlaylist(Playlist newPlaylist)
    {
        // Hands newPlaylist to the service while keeping its current track. If the service's list
        // differs from the one it holds, the service's current item is searched in the new list:
        // by its old index if that still points at it, else by value, then by URL. A valid match
        // becomes the new current index. The player state is copied over.
        if(audioService != null && newPlaylist != null)
        {
            Playlist oldPlaylist = audioService.getPlaylist();
            if(oldPlaylist != null)
            {
                Playlist.prepare();
                // Compares the service's list with the activity's playlist field, which the
                // callers in this class have already set to newPlaylist.
                if(!oldPlaylist.matches(playlist))
                {
                    // If the service is on a different playlist altogether, it is left alone and
                    // not handed the new list.
                    if(!oldPlaylist.isSamePlaylist(newPlaylist))
                    {
                        return;
                    }

                    // They are different lists; try to sync
                    int currentIndex = oldPlaylist.getCurrentIndex();

                    // Example: the old list had index 4 current, but item 4 is no longer the
                    // service's current item. The lookup then searches the new list, first by
                    // value and then by URL; no match leaves the new list's index unchanged.
                    if(currentIndex == -1 ||
                        !AudioItem.areSame(
                            oldPlaylist.getItem(currentIndex),
                            audioService.getCurrentItem()))
                    {
                        // find item by value
                        currentIndex = -1;
                        AudioItem curItemInfo = audioService.getCurrentItem();
                        if(curItemInfo != null)
                        {
                            currentIndex = newPlaylist.indexOf(curItemInfo);
                            if(currentIndex == -1)
                            {
                                currentIndex = newPlaylist.indexOfUrl(curItemInfo.url);
                            }
                        }
                    }

                    if(newPlaylist.isValidIndex(currentIndex))
                    {
                        newPlaylist.setCurrentIndex(currentIndex);
                    }
                }

                newPlaylist.playerState = audioService.getPlayerState();
            }

            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    private void updateRepeatIndicator(Playlist.RepeatMode mode)
    {
        // ONE_TRACK shows the repeat-one icon and ALL_TRACKS the repeat icon, both in the active
        // color. OFF shows the repeat icon in the inactive color.
        ImageView img = (ImageView) findViewById(R.id.indicator_repeat);
        if(img != null)
        {
            int color;
            switch(mode)
            {
                case ONE_TRACK:
                    img.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = activeIconColor;
                    break;
                case ALL_TRACKS:
                    img.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    img.setColorFilter(ThemeUtils.getThemeColor(this, R.attr.colorPrimary));
                    color = activeIconColor;
                    break;
                case OFF:
                default:
                    img.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = inactiveIconColor;
                    break;
            }
            img.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    private void updateShuffleIndicator(Playlist.ShuffleMode mode)
    {
        // SHUFFLE keeps the current drawable and tints it active; SEQUENTIAL and any other mode
        // set the shuffle icon and tint it inactive.
        ImageButton img = (ImageButton) findViewById(R.id.indicator_shuffle);
        if(img != null)
        {
            int color;
            switch(mode)
            {
                case SHUFFLE:
                    color = activeIconColor;
                    break;
                case SEQUENTIAL:
                default:
                    img.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = inactiveIconColor;
                    break;
            }
            img.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    private void updatePlayPauseButtons(boolean playing)
    {
        // The pause button shows only when playing and the service plays this playlist; in every
        // other case the play button shows.
        boolean visible = playing && isPlayingPlaylist();

        if(playButton == null)
        {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if(playButton != null)
        {
            if(visible) { playButton.setVisibility(View.GONE); }
            else { playButton.setVisibility(View.VISIBLE); }
        }


        if(pauseButton == null)
        {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if(pauseButton != null)
        {
            if(visible) { pauseButton.setVisibility(View.VISIBLE); }
            else { pauseButton.setVisibility(View.GONE); }
        }
    }

}
