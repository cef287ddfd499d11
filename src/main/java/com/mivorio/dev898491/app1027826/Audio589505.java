/*
 * Drives a playlist screen. It builds or loads a playlist, shows it in a RecyclerView, and
 * controls playback by sending action intents to a bound AudioService. Loading, expanding and
 * saving the playlist run in Audio589505_PlaylistManager, which hands results over through its
 * static current playlist and announces them with local broadcasts that PlaylistManagerReceiver
 * applies. AudioServiceReceiver keeps the seek bar, time labels, title and play/pause buttons in
 * step with the player, but only while isPlayingPlaylist confirms that the service holds this
 * screen's playlist. onStart binds the service and registers the receivers, and onStop unbinds and
 * unregisters them, so broadcast-driven updates happen only between those two calls. Shuffle and
 * repeat modes persist in a named preferences file; list position and current track go to the
 * activity's own preferences.
 */
package com.mivorio.dev898491.app1027826;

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
 * Implements the button, row-click and row-context-menu callbacks itself, so the buttons and the
 * PlaylistAdapter send every user event back into methods of this class.
 */
public class Audio589505 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
  private static boolean flagEnabled = true;
  /**
   * Static, so all instances share it; isParentReachable is its only user here and asks it about
   * the "material" parent.
   */
  private static MivorioActivity.ActivityHelper parentChecker = new MivorioActivity.ActivityHelper();
  /**
   * URL of the live stream whose info was last fetched; isNewHtml compares against it, and it
   * survives recreation under the "LastBad7Html" state key. volatile makes a write from any thread
   * visible to readers on other threads.
   */
  volatile String lastHtml;
  /**
   * Track whose info lookup is in progress. It is set before showDialog(3) and read by
   * onPrepareDialog(3). It is cleared when showTrackInfo runs or the lookup is cancelled, and
   * saved as a Parcelable so a recreated activity knows a lookup was under way.
   */
  AudioItem pendingItem;
  /**
   * Running info lookup, kept so the progress dialog's cancel handler and onDestroy can cancel it.
   */
  InfoLoadTask infoTask;
  /**
   * The trackInfo fields feed dialog 2. showTrackInfo fills them, onSaveInstanceState and onCreate
   * carry them across recreation, and onPrepareDialog shows one section per non-empty field.
   * trackInfoScrollY restores the description's scroll offset.
   */
  int trackInfoScrollY;
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;
  /**
   * True from showTrackInfo until the info dialog's OK or cancel handler; when it is restored as
   * true, onCreate loads the playlist with a maxAge of 0.
   */
  boolean showingTrackInfo;
  private View trackInfoView;
  /**
   * Playlist shown in the list. After onServiceConnected or playTrack it can be the very object
   * the service holds. Otherwise it is a separate copy, and isSamePlaylist decides whether service
   * state applies to it.
   */
  private Playlist playlist;
  /**
   * Cache reconciliation task; onStop cancels it and drops the reference.
   */
  private CacheSyncTask cacheTask;
  private boolean cacheBound;
  /**
   * Null until cacheConnection connects. While it is null, the download and delete menu actions
   * start AudioCacheService with intents instead, and the cancel-download action does nothing.
   */
  private AudioCacheService audioCacheService;
  private TextView titleView;
  private TextView currentTimeView;
  /**
   * Re-read from PodcastPreferences on every onStart.
   */
  private PlayerType playerType = PlayerType.STREAM;
  /**
   * Null before onCreateOptionsMenu runs, or when refresh is removed from the menu.
   * startRefreshAnimation then only records the request in refreshAnimationPending.
   */
  private MenuItem refreshMenuItem;
  private int toolbarColor;
  /**
   * Switches for the ringtone, notification, alarm and share entries; onCreateItemContextMenu
   * checks them when adding entries, and onContextItemSelected checks them again before acting.
   */
  private boolean ringtoneMenuEnabled = true;
  private boolean notificationMenuEnabled = true;
  private boolean alarmMenuEnabled = true;
  private boolean shareMenuEnabled = true;
  private boolean shareOptionEnabled = true;
  /**
   * serviceBinding marks a bindService call whose connection has not arrived yet, so onStart and
   * playTrack do not bind twice. onStop unbinds if either flag is set and clears both.
   */
  private boolean serviceBound = false;
  private boolean serviceBinding = false;
  /**
   * On connect it caches the service and refreshes the controls, then reconciles playlists. If the
   * service has no playlist, it takes this screen's with auto-start off. If it holds the same
   * playlist, this screen adopts the service's instance, so both share one object with its current
   * index and player state.
   */
  private ServiceConnection serviceConnection = new ServiceConnection()
  {
    @Override
    public final void onServiceConnected(ComponentName comp, IBinder binder)
    {
      ServiceBinder sBinder = (ServiceBinder)binder;
      // The cast assumes the service returns a ServiceBinder; the reference may still come back
      // null, so every step below tests audioService first.
      audioService = ((AudioService)sBinder.serviceRef.get());
      serviceBound = true;
      updateControls();
      if (audioService != null)
      {
        // The paused-time blink resumes only when the service is paused on this screen's own
        // playlist.
        if (isPlayingPlaylist())
        {
          if ((audioService.getPlayerState() == AudioService.PlayerState.Paused) && 
            (blinker != null)) {
            blinker.start();
          }
        }
      }
      if ((playlist != null) && (audioService != null))
      {
        Playlist curPlaylist = audioService.getPlaylist();
        // With no playlist, or an empty one, in the service, this screen's playlist is handed over
        // with startIndex 0 and auto-start off.
        if ((curPlaylist == null) || (curPlaylist.size() == 0))
        {
          audioService.setPlaylist(playlist);
          audioService.startIndex = 0;
          audioService.setAutoStart(false);
        }
        else if (playlist.isSamePlaylist(curPlaylist))
        {
          // Same playlist: swap in the service's instance and point the adapter at it, so the list
          // shows the service's current index rather than a stale copy's.
          playlist = curPlaylist;
          
          audioService.startIndex = 0;
          audioService.setAutoStart(false);
          PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
          if (adapter != null) {
            adapter.setPlaylist(curPlaylist);
          }
        }
        // A start requested by the launching intent's AutoPlayTrack extra wins over a pending
        // playback start. Both are one-shot: for example, AutoPlayTrack 3 plays index 3, then
        // autoPlayTrack becomes -1 and startPlaybackPending false.
        if (autoPlayTrack >= 0)
        {
          playTrack(autoPlayTrack);
          autoPlayTrack = -1;
          startPlaybackPending = false;
        }
        else if (startPlaybackPending)
        {
          playTrack(0);
          startPlaybackPending = false;
        }
      }
      // The icons come from the stored preferences, not the playlist, so they are right even when
      // no playlist is loaded yet.
      updateShuffleIcon(getPlaylistModePref());
      updateRepeatIcon(getRepeatModePref());
    }
    
    @Override
    public final void onServiceDisconnected(ComponentName comp)
    {
      // Only the bound flag is cleared; audioService keeps its last reference until onDestroy sets
      // it to null.
      serviceBound = false;
    }
  };
  private AudioServiceReceiver audioServiceReceiver;
  private CacheBinding cacheBinding;
  /**
   * When the cache service connects, it is switched to the shared "audio_cache.dat" file, and
   * mergeAndDelete is called with this activity's own cache file name.
   */
  private ServiceConnection cacheConnection = new ServiceConnection()
  {
    @Override
    public final void onServiceConnected(ComponentName comp, IBinder binder)
    {
      ServiceBinder sBinder = (ServiceBinder)binder;
      audioCacheService = ((AudioCacheService)sBinder.serviceRef.get());
      cacheBound = true;
      
      String targetFile = "audio_cache.dat";
      audioCacheService.switchToFile(targetFile);
      audioCacheService.mergeAndDelete("Audio589505_cache.dat");
    }
    
    @Override
    public final void onServiceDisconnected(ComponentName comp)
    {
      cacheBound = false;
      // Dropping cacheBinding with the flag leaves no stale binding object after an unexpected
      // disconnect.
      cacheBinding = null;
    }
  };
  private SetRingtoneReceiver setRingtoneReceiver;
  private PlaylistManagerReceiver playlistReceiver;
  private LocalBroadcastManager broadcastManager;
  private boolean retainingInstance;
  private boolean startPlaybackPending;
  int accentColor = -1;
  private int pendingRequestCode = -1;
  private int pendingRequestValue = -1;
  private SeekBar seekBar;
  private ImageButton playButton;
  private ImageButton pauseButton;
  private String statusText;
  private Toast toast = null;
  private int lightIconColor = -536870913;
  private int darkIconColor = -536870913;
  protected RecyclerView recyclerView;
  protected LinearLayoutManager layoutManager;
  private boolean playlistExpandable;
  private boolean refreshAnimationPending;
  private boolean needsRefresh;
  private boolean blinkVisible = false;
  private final Handler handler = new Handler();
  private int rotation = -1;
  /**
   * Track index from the AutoPlayTrack intent extra; -1 means none. Consumed once, either by
   * onServiceConnected or by refreshPlaylistView.
   */
  private int autoPlayTrack = -1;
  // Toggles the current time between visible and invisible on each tick while paused
  private BlinkController blinker = new BlinkController(new Runnable()
  {
    @Override
    public final void run()
    {
      if (currentTimeView != null)
      {
        // 0 is View.VISIBLE and 4 is View.INVISIBLE. INVISIBLE keeps the label's space, so the
        // controls beside it do not shift while it blinks.
        if (blinkVisible) {
          currentTimeView.setVisibility(0);
        } else {
          currentTimeView.setVisibility(4);
        }
        blinkVisible = !blinkVisible;
      }
    }
  });
  /**
   * Polls the service position once a second. It reposts itself only while isPlaying is true, so
   * it ends on its own after a pause or stop. updateControls starts it.
   */
  private Runnable progressUpdater = new Runnable()
  {
    @Override
    public final void run()
    {
      int time;
      if (audioService == null) {
        return;
      }
      if (seekBar == null) {
        return;
      }
      time = audioService.getPosition();
      // A position of -1 means the service has none; the label then reads 0:00.
      if (time != -1)
      {
        seekBar.setProgress(time);
        setCurrentTimeText(TimeFormat.format(time));
      }
      else
      {
        seekBar.setProgress(time);
        setCurrentTimeText("0:00");
      }
      if (audioService.isPlaying()) {
        seekBar.postDelayed(progressUpdater, 1000L);
      }
    }
  };
  
  /**
   * Background pass that reconciles each playlist item's cache record with the disk and with
   * playback. It clears downloaded flags whose files are gone, settles DOWNLOADED records, starts
   * queued downloads, turns stale PLAYING or STREAMING marks into STOPPED, and marks the service's
   * current track. It returns whether any record changed, so onPostExecute redraws the list once
   * rather than per item.
   */
  final class CacheSyncTask
    extends AsyncTask<Void,Void,Boolean>
  {
    CacheSyncTask() {}
    
    @Override
    protected final Boolean doInBackground(Void... params)
    {
      int i;
      boolean changed = false;
      // Without both a playlist and a bound cache service there is nothing to reconcile, and the
      // result is false.
      if ((owner.playlist != null) && (owner.audioCacheService != null))
      {
        boolean diskCacheEnabled = CachePrefs.isDiskCacheEnabled();
        boolean queueEnabled = CachePrefs.isAutoDownloadEnabled();
        // With the player service available, playback marks are synced too; the branch below, used
        // without a service, only reconciles files.
        if (owner.audioService != null)
        {
          boolean isCurrentPlaylist = owner.playlist.isSamePlaylist(owner.audioService.getPlaylist());
          // When the service plays another playlist, AudioItem.empty() is the comparison target,
          // so matchesCurrent is whatever isSameAs reports against that empty item.
          AudioItem current = isCurrentPlaylist ? owner.audioService.getCurrentItem() : AudioItem.empty();
          
          int count = owner.playlist.size();
          // isCancelled is checked on every step, so onStop's cancel(true) ends a long pass early.
          for (i = 0; (i < count) && (!isCancelled()); i++)
          {
            AudioItem ai = owner.playlist.getItem(i);
            if (ai != null)
            {
              String url = ai.url;
              boolean matchesCurrent = ai.isSameAs(current);
              if (owner.audioCacheService.hasItem(url))
              {
                CacheItem ci = owner.audioCacheService.getCacheItem(url);
                boolean hasFile;
                // A downloaded record loses its flag when the disk cache is off or its file no
                // longer exists under the cache service's path.
                if (ci.downloaded)
                {
                  hasFile = (diskCacheEnabled) && (owner.hasCachedFile(ci.fileName));
                  if (!hasFile)
                  {
                    owner.audioCacheService.setItemFlag(url, false);
                    changed = true;
                  }
                }
                else if (ci.state == CacheItem.CacheState.DOWNLOADED)
                {
                  // A DOWNLOADED record without the flag gets the flag if its file exists, or
                  // falls back to NONE otherwise. Either outcome counts as a change.
                  hasFile = (diskCacheEnabled) && (owner.hasCachedFile(ci.fileName));
                  if (hasFile) {
                    owner.audioCacheService.setItemFlag(url, true);
                  } else {
                    owner.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                  }
                  changed = true;
                }
                // state is taken from ci as it was fetched above, before the flag and status calls
                // in this iteration.
                CacheItem.CacheState state = ci.state;
                // Queued items start downloading only while auto-download is enabled, and only if
                // they are downloadable and not a live source.
                if ((queueEnabled) && (state == CacheItem.CacheState.QUEUED))
                {
                  if ((ai.isDownloadable()) && (!ai.source.isLive())) {
                    owner.audioCacheService.downloadFile(ai.url);
                  }
                }
                else if (((state == CacheItem.CacheState.PLAYING) || 
                  (state == CacheItem.CacheState.STREAMING)) && ((
                  (!isCurrentPlaylist) || (!matchesCurrent))))
                {
                  // A PLAYING or STREAMING mark on anything but the service's current track of
                  // this playlist is stale, so it becomes STOPPED.
                  owner.audioCacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
                  changed = true;
                }
              }
              // The current track gets STREAMING or PLAYING while the service plays, or PAUSED
              // while it is paused. A stopped service leaves the mark as it is.
              if ((isCurrentPlaylist) && (matchesCurrent))
              {
                if (owner.audioService.isPlaying())
                {
                  if (owner.audioService.isStreaming()) {
                    owner.audioCacheService.setItemStatus(url, CacheItem.CacheState.STREAMING);
                  } else {
                    owner.audioCacheService.setItemStatus(url, CacheItem.CacheState.PLAYING);
                  }
                  changed = true;
                }
                else if (owner.audioService.isPaused())
                {
                  owner.audioCacheService.setItemStatus(url, CacheItem.CacheState.PAUSED);
                  changed = true;
                }
              }
            }
          }
        }
        else
        {
          // No player service: only the downloaded flag and the DOWNLOADED state are reconciled,
          // with the same rules as above.
          int count = owner.playlist.size();
          for (i = 0; (i < count) && (!isCancelled()); i++)
          {
            AudioItem ai = owner.playlist.getItem(i);
            if (ai != null)
            {
              String url = ai.url;
              if (owner.audioCacheService.hasItem(url))
              {
                CacheItem ci = owner.audioCacheService.getCacheItem(url);
                boolean hasFile;
                if (ci.downloaded)
                {
                  hasFile = (diskCacheEnabled) && (owner.hasCachedFile(ci.fileName));
                  if (!hasFile)
                  {
                    owner.audioCacheService.setItemFlag(url, false);
                    changed = true;
                  }
                }
                else if (ci.state == CacheItem.CacheState.DOWNLOADED)
                {
                  hasFile = (diskCacheEnabled) && (owner.hasCachedFile(ci.fileName));
                  if (hasFile) {
                    owner.audioCacheService.setItemFlag(url, true);
                  } else {
                    owner.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                  }
                  changed = true;
                }
              }
            }
          }
        }
      }
      else if (owner.playlist != null)
      {
        AudioCacheService service = owner.audioCacheService;
      }
      // Boxed for the AsyncTask result type; onPostExecute unboxes it in its condition.
      return new Boolean(changed);
    }
    
    @Override
    protected final void onPostExecute(Boolean changed)
    {
      // Skipped after cancellation or when nothing changed, and also when the list view is gone.
      if ((!isCancelled()) && (changed) && (owner.recyclerView != null))
      {
        RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
    }
    
    @Override
    protected final void onCancelled() {}

    /**
     * Activity whose fields the task reads. doInBackground dereferences it immediately, so it must
     * be set before execute.
     */
    Audio589505 owner;
  }
  
  /**
   * True only for a non-empty name whose path, resolved by the cache service, exists on disk;
   * false whenever the cache service is unbound.
   */
  private boolean hasCachedFile(String path)
  {
    return (audioCacheService != null) && 
      (path != null) && 
      (path.length() > 0) && 
      (new File(audioCacheService.getFilePath(path)).exists());
  }
  
  /**
   * Evaluates to "audio_event": "Audio" lowercased plus "_event".
   */
  private static String getEventName()
  {
    return "Audio".toLowerCase() + "_event";
  }
  
  /**
   * Parent class names come from the activity_000_classes string array resource.
   */
  @Override
  public String[] getParentClassNamesArray()
  {
    return getResources().getStringArray(R.array.activity_000_classes);
  }
  
  /**
   * Handles toolbar items. handled stays false for items not matched here, and for repeat items
   * with no playlist; those go to the base class, whose answer is returned. Anything handled here
   * returns true.
   */
  @Override
  public boolean onOptionsItemSelected(MenuItem item)
  {
    boolean handled = false;
    switch (item.getItemId())
    {
      // Repeat entries need a loaded playlist; without one they fall through to the base class.
      case R.id.repeat_mode_off: 
        if (playlist != null)
        {
          Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
          setRepeatMode(repeatMode, null);
          handled = true;
        }
        break;
      case R.id.repeat_mode_all: 
        if (playlist != null)
        {
          Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ALL_TRACKS;
          setRepeatMode(repeatMode, null);
          handled = true;
        }
        break;
      case R.id.repeat_mode_single: 
        if (playlist != null)
        {
          Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ONE_TRACK;
          setRepeatMode(repeatMode, null);
          handled = true;
        }
        break;
      // Shuffle entries work with no playlist, because setPlaylistMode also updates the service's
      // playlist and the stored preference.
      case R.id.shuffle_mode_off: 
      {
        Playlist.ShuffleMode playlistMode = Playlist.ShuffleMode.SEQUENTIAL;
        setPlaylistMode(playlistMode, null);
        handled = true;
        break;
      }
      case R.id.shuffle_mode_on: 
      {
        Playlist.ShuffleMode playlistMode = Playlist.ShuffleMode.SHUFFLE;
        setPlaylistMode(playlistMode, null);
        handled = true;
        break;
      }
      // This entry only shows the no-current-track toast, whatever the service is playing.
      case R.id.goto_current_track: 
        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        handled = true;
        break;
      // Refresh saves the list position, then re-runs expansion through the playlist manager,
      // which also starts the refresh animation.
      case R.id.refresh: 
        savePlaylistState();
        
        expandPlaylist();
        
        getEventName();
        getActivityTitleForAnalytics();
        
        handled = true;
        break;
      // Share text is chosen in order. First the service's now-playing text, wrapped in
      // listening_to, plus the item URL when showsUrl allows; then the playlist's current item via
      // buildNowPlayingText; and finally listening_to with the app name.
      case R.id.share: 
      {
        String nowPlaying = "";
        AudioItem ai;
        if ((audioService != null) && (audioService.hasTrack()))
        {
          String runningTitle = audioService.getNowPlayingText();
          // The no_track placeholder is never shared as a title, so a loaded but untitled track
          // shares only its URL, if any.
          if ((runningTitle != null) && (runningTitle.length() > 0) && 
            (!runningTitle.equals(getString(R.string.no_track))))
          {
            nowPlaying = getString(R.string.listening_to, runningTitle);
          }
          ai = audioService.getCurrentItem();
          if ((ai != null) && (ai.showsUrl()))
          {
            if (nowPlaying.length() > 0) {
              nowPlaying = nowPlaying + " ";
            }
            nowPlaying = nowPlaying + ai.url;
          }
        }
        else if ((playlist != null) && (playlist.getCurrentIndex() != -1))
        {
          ai = playlist.getCurrentItem();
          nowPlaying = buildNowPlayingText(ai);
        }
        // Empty at this point means neither the service nor the playlist gave any text, so the app
        // name fills the message.
        if (nowPlaying.length() == 0) {
          nowPlaying = getString(R.string.listening_to, ColorUtils.getAppName(this, accentColor));
        }
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
        
        startActivity(shareIntent);
        
        handled = true;
        break;
      }
      // Stop reaches the service as a start command carrying its stop action. It counts as handled
      // even with no service, so the base class never sees it.
      case R.id.stop: 
        if (audioService != null)
        {
          Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
          
          startService(stopIntent);
        }
        handled = true;
        break;
    }
    if (!handled) {
      if (!super.onOptionsItemSelected(item)) {
        return false;
      }
    }
    return true;
  }
  
  /**
   * Formats "title (artist, album, year)", leaving out empty parts and the parentheses when all
   * three are empty. It appends the URL when showsUrl allows, and uses the bare URL when the title
   * is empty. Example: title "A", no artist, album "B", year "1999" gives "A (B, 1999)", then
   * listening_to wraps it. A null item, or one with neither title nor URL, returns "".
   */
  private String buildNowPlayingText(AudioItem ai)
  {
    String text = "";
    if (ai != null)
    {
      String title = ai.title;
      if ((title != null) && (title.length() > 0))
      {
        String artist = ai.artist;
        String album = ai.album;
        String year = ai.year;
        boolean hasArtist = (artist != null) && (artist.length() > 0);
        boolean hasAlbum = (album != null) && (album.length() > 0);
        boolean hasYear = (year != null) && (year.length() > 0);
        if ((hasArtist) || (hasAlbum) || (hasYear))
        {
          text = title + " (";
          if (hasArtist)
          {
            text = text + artist;
            if (hasAlbum)
            {
              text = text + ", " + album;
            }
            if (hasYear)
            {
              text = text + ", " + year;
            }
          }
          else if (hasAlbum)
          {
            text = text + album;
            if (hasYear) {
              text = text + ", " + year;
            }
          }
          else if (hasYear)
          {
            text = text + year;
          }
          text = text + ")";
        }
        else
        {
          text = title;
        }
        // The URL is appended only on the titled path; for an untitled item the URL is the whole
        // text.
        if (ai.showsUrl())
        {
          if (text.length() > 0) {
            text = text + " ";
          }
          text = text + ai.url;
        }
      }
      else
      {
        String url = ai.url;
        if ((url != null) && (url.length() > 0)) {
          text = ai.url;
        }
      }
    }
    return text.length() > 0 ? getString(R.string.listening_to, text) : "";
  }
  
  /**
   * Pushes the mode to the service and to this screen's playlist, redraws the icon, and commits it
   * under REPEAT_MODE so getRepeatModePref returns it later. The toast appears only for a
   * non-empty message; menu paths pass null, and button taps pass text.
   */
  private void setRepeatMode(Playlist.RepeatMode repeatMode, String message)
  {
    if (audioService != null) {
      audioService.setRepeatMode(repeatMode);
    }
    if (playlist != null) {
      playlist.repeatMode = repeatMode;
    }
    updateRepeatIcon(repeatMode);
    
    SharedPreferences prefs = getPrefs();
    if (prefs != null)
    {
      SharedPreferences.Editor prefsEditor = prefs.edit();
      if (prefsEditor != null)
      {
        prefsEditor.putString("REPEAT_MODE", repeatMode.name());
        // commit writes synchronously, so the new mode is stored before the toast shows.
        prefsEditor.commit();
      }
    }
    if ((message != null) && (message.length() > 0)) {
      showToast(message);
    }
  }
  
  /**
   * Applies the shuffle mode to this screen's playlist and to the service's playlist, reshuffling
   * on SHUFFLE. It redraws the icon, commits PLAYLIST_MODE and toasts a non-empty message.
   */
  private void setPlaylistMode(Playlist.ShuffleMode playlistMode, String message)
  {
    if (playlist != null)
    {
      playlist.shuffleMode = playlistMode;
      if (playlistMode == Playlist.ShuffleMode.SHUFFLE) {
        playlist.shuffle();
      }
    }
    Playlist curPlaylist = null;
    if (audioService != null) {
      curPlaylist = audioService.getPlaylist();
    }
    if (curPlaylist != null)
    {
      curPlaylist.shuffleMode = playlistMode;
      // The service's copy is reshuffled only when there is no local playlist or hasSameOrder
      // reports a different order. When both references are the same object, the shuffle above
      // already covered it.
      if ((playlistMode == Playlist.ShuffleMode.SHUFFLE) && ((
        (playlist == null) || (!curPlaylist.hasSameOrder(playlist))))) {
        curPlaylist.shuffle();
      }
    }
    updateShuffleIcon(playlistMode);
    SharedPreferences prefs = getPrefs();
    if (prefs != null)
    {
      SharedPreferences.Editor prefsEditor = prefs.edit();
      if (prefsEditor != null)
      {
        prefsEditor.putString("PLAYLIST_MODE", playlistMode.name());
        prefsEditor.commit();
      }
    }
    if ((message != null) && (message.length() > 0)) {
      showToast(message);
    }
  }
  
  /**
   * Expands the refresh item's action view when the menu exists. Otherwise it records the request,
   * and onCreateOptionsMenu calls back here once the item is found.
   */
  private void startRefreshAnimation()
  {
    if (refreshMenuItem != null)
    {
      MenuItemCompat.expandActionView(refreshMenuItem);
      refreshAnimationPending = false;
    }
    else
    {
      refreshAnimationPending = true;
    }
  }
  
  /**
   * Clears the pending flag too, so a menu built later does not restart an animation that has
   * already ended.
   */
  private void stopRefreshAnimation()
  {
    if (refreshMenuItem != null) {
      MenuItemCompat.collapseActionView(refreshMenuItem);
    }
    refreshAnimationPending = false;
  }
  
  /**
   * The label is looked up once and cached; nothing here clears the cache, so later calls reuse
   * the first view found.
   */
  private void setCurrentTimeText(String s)
  {
    if (currentTimeView == null) {
      currentTimeView = ((TextView)findViewById(R.id.time_current));
    }
    if (currentTimeView != null) {
      currentTimeView.setText(s);
    }
  }
  
  /**
   * Also keeps the text in statusText. Other code compares statusText with no_track, and it is
   * saved across recreation. onStop nulls titleView so the view is looked up again.
   */
  private void setTitleText(String s)
  {
    statusText = s;
    if (titleView == null) {
      titleView = ((TextView)findViewById(R.id.track_title));
    }
    if (titleView != null) {
      titleView.setText(s);
    }
  }
  
  public class AudioCacheServiceReceiver
    extends BroadcastReceiver
  {
    public AudioCacheServiceReceiver() {}
    
    @Override
    public final void onReceive(Context context, Intent intent) {}
  }
  
  /**
   * Same lazy lookup as the current-time label, for the total-duration label.
   */
  private void setTotalTimeText(String s)
  {
    if (totalTimeView == null) {
      totalTimeView = ((TextView)findViewById(R.id.time_total));
    }
    if (totalTimeView != null) {
      totalTimeView.setText(s);
    }
  }
  
  private TextView totalTimeView;
  
  /**
   * Applies results from Audio589505_PlaylistManager. A loaded or expanded playlist replaces this
   * screen's and gets the stored modes and the service's current state. It is then handed to the
   * service when the service had none or the same one. A failed load falls back to expansion, and
   * expansion results or errors stop the refresh animation.
   */
  public class PlaylistManagerReceiver
    extends BroadcastReceiver
  {
    public PlaylistManagerReceiver() {}
    
    @Override
    public final void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();
      if ("com.mivorio.dev898491.app1027826.Audio589505.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
      {
        // Decided before playlist is replaced, so it compares against the previous list: the
        // service switches only if it had nothing or held this screen's earlier copy.
        boolean doSwitchPlaylist = (audioService != null) && ((audioService.getPlaylist() == null) || (audioService.getPlaylist().isSamePlaylist(playlist)));
        
        Playlist.RepeatMode repeat = getRepeatModePref();
        Playlist.ShuffleMode mode = getPlaylistModePref();
        
        // The manager passes the result through its static current playlist, not through the
        // broadcast intent.
        Playlist loaded = Audio589505_PlaylistManager.getCurrentPlaylist();
        if (loaded != null)
        {
          playlist = loaded;
          
          playlist.repeatMode = repeat;
          playlist.shuffleMode = mode;
          applyServiceState(playlist);
          refreshPlaylistView();
          
          updateShuffleIcon(getPlaylistModePref());
          updateRepeatIcon(getRepeatModePref());
          
          // A freshly loaded list is saved straight back; the expanded branch skips this, since
          // the expand intent already asks the manager to save after expanding.
          savePlaylistFile();
          if (doSwitchPlaylist)
          {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
          }
          updateControls();
          if ((audioService != null) && 
            (isPlayingPlaylist()) && 
            (audioService.getPlayerState() == AudioService.PlayerState.Paused) && 
            (blinker != null)) {
            blinker.start();
          }
        }
      }
      else if ("com.mivorio.dev898491.app1027826.Audio589505.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
      {
        // No saved list could be loaded, so it is rebuilt from the track resources instead.
        expandPlaylist();
      }
      else if ("com.mivorio.dev898491.app1027826.Audio589505.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
      {
        boolean doSwitchPlaylist = (audioService != null) && ((audioService.getPlaylist() == null) || (audioService.getPlaylist().isSamePlaylist(playlist)));
        
        Playlist.RepeatMode repeat = getRepeatModePref();
        Playlist.ShuffleMode mode = getPlaylistModePref();
        
        Playlist loaded = Audio589505_PlaylistManager.getCurrentPlaylist();
        if (loaded != null)
        {
          playlist = loaded;
          
          playlist.repeatMode = repeat;
          playlist.shuffleMode = mode;
          applyServiceState(playlist);
          refreshPlaylistView();
          
          updateShuffleIcon(getPlaylistModePref());
          updateRepeatIcon(getRepeatModePref());
          if (doSwitchPlaylist)
          {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
          }
        }
        stopRefreshAnimation();
      }
      else if ("com.mivorio.dev898491.app1027826.Audio589505.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
      {
      }
      else if ("com.mivorio.dev898491.app1027826.Audio589505.PlaylistManager.broadcast.ERROR".equals(action))
      {
        // The status name travels as a string extra; a missing extra leaves everything unchanged.
        String statusParam = intent.getStringExtra("com.mivorio.dev898491.app1027826.PlaylistManager.extra.STATUS");
        if (statusParam != null)
        {
          // Enum.valueOf throws IllegalArgumentException for any name not declared in
          // PlaylistStatus.
          PlaylistStatus status = PlaylistStatus.valueOf(statusParam);
          switch (status)
          {
          case ERROR_LOADING: 
          case ERROR_SAVING: 
            break;
          case ERROR_EXPANDING: 
            stopRefreshAnimation();
            break;
          default: 
            break;
          }
        }
      }
    }
  }
  
  // Carries the service's current track and player state over to a freshly loaded playlist
  private void applyServiceState(Playlist loaded)
  {
    // Without a service or a loaded list there is nothing to carry over, and the service keeps its
    // playlist.
    if ((audioService != null) && (loaded != null))
    {
      Playlist curPlaylist = audioService.getPlaylist();
      if (curPlaylist != null)
      {
        Playlist.prepare();
        // Callers assign playlist = loaded first, so this tests whether the service's list matches
        // the new one. If it does not match and is not the same playlist either, the method
        // returns early and the service keeps its own list.
        if (!curPlaylist.matches(playlist))
        {
          if (!curPlaylist.isSamePlaylist(loaded)) {
            return;
          }
          // If the service's stored index no longer points at its current item, that item is found
          // in the loaded list with indexOf and then by URL. Example: the current item sat at
          // index 2 before and at 5 after reloading, so indexOf yields 5.
          int index = curPlaylist.getCurrentIndex();
          if ((index == -1) || 
            (!AudioItem.areSame(curPlaylist.getItem(index), audioService.getCurrentItem())))
          {
            AudioItem item = audioService.getCurrentItem();
            if (item != null)
            {
              index = loaded.indexOf(item);
              if (index == -1) {
                index = loaded.indexOfUrl(item.url);
              }
            }
            else
            {
              index = -1;
            }
          }
          // An invalid result, including -1 from a failed search, leaves the loaded list's index
          // untouched.
          if (loaded.isValidIndex(index)) {
            loaded.setCurrentIndex(index);
          }
        }
        // Copies the live player state so the list shows paused or playing on the right row.
        loaded.playerState = audioService.getPlayerState();
      }
      // Reached unless the early return fired: the service takes the loaded list, starting from
      // index 0.
      audioService.setPlaylist(loaded);
      audioService.startIndex = 0;
    }
  }
  
  /**
   * Registered in onStart for the ringtone service's RINGTONE_SET and ERROR actions and
   * unregistered in onStop.
   */
  public class SetRingtoneReceiver
    extends BroadcastReceiver
  {
    public SetRingtoneReceiver() {}
    
    @Override
    public final void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();
      if (!"com.mivorio.dev898491.app1027826.SetRingtoneService.RINGTONE_SET".equals(action)) {
        "com.mivorio.dev898491.app1027826.SetRingtoneService.ERROR".equals(action);
      }
    }
  }
  
  /**
   * Mirrors service broadcasts into the controls. Every action is dropped while the service plays
   * a different playlist, so this screen never shows another screen's track.
   */
  public class AudioServiceReceiver
    extends BroadcastReceiver
  {
    public AudioServiceReceiver() {}
    
    @Override
    public final void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();
      if (!isPlayingPlaylist()) {
        return;
      }
      if ("com.mivorio.dev898491.app1027826.broadcast.STATE_CHANGED".equals(action))
      {
        AudioService.PlayerState state = null;
        String stateName = intent.getStringExtra("com.mivorio.dev898491.app1027826.extra.STATE");
        
        intent.getIntExtra("com.mivorio.dev898491.app1027826.extra.PLAYER_TYPE", 0);
        
        // The STATE extra is required: Enum.valueOf throws for a null or unknown name.
        state = AudioService.PlayerState.valueOf(stateName);
        switch (state)
        {
        // Paused: the play button shows and the current time starts blinking.
        case Paused: 
          updatePlayControls(false);
          if (blinker != null) {
            blinker.start();
          }
          break;
        // Playing: updateControls refreshes the range and position and restarts the one-second
        // poll; then the pause button shows and blinking stops.
        case Playing: 
          updateControls();
          
          updatePlayControls(true);
          stopBlinking();
          break;
        // Stopped: position and time reset to zero and play shows. A title other than the no_track
        // placeholder is blanked.
        case Stopped: 
          if (seekBar == null) {
            seekBar = ((SeekBar)findViewById(R.id.seekbar));
          }
          if (seekBar != null) {
            seekBar.setProgress(0);
          }
          setCurrentTimeText("0:00");
          
          updatePlayControls(false);
          stopBlinking();
          if ((statusText != null) && (!(statusText.equals(getString(R.string.no_track))))) {
            setTitleText("");
          }
          break;
        // Preparing: shows the new title and the pause button, and resets the position before
        // playback starts.
        case Preparing: 
          if (audioService != null) {
            setTitleText(audioService.getNowPlayingText());
          }
          updatePlayControls(true);
          stopBlinking();
          if (seekBar != null) {
            seekBar.setProgress(0);
          }
          setCurrentTimeText("0:00");
          break;
        default: 
          break;
        }
        // Redraws every row after any state change, so the rows follow the new player state.
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
      else if ("com.mivorio.dev898491.app1027826.broadcast.POSITION_CHANGED".equals(action))
      {
        // Position updates are ignored until updateControls has found the seek bar.
        if (seekBar == null) {
          return;
        }
        int pos = intent.getIntExtra("com.mivorio.dev898491.app1027826.extra.SEEK_POSITION", 0);
        seekBar.setProgress(pos);
        setCurrentTimeText(TimeFormat.format(pos));
      }
      else if ("com.mivorio.dev898491.app1027826.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
      {
        // Empty text becomes the no_track placeholder. While the service is stopped and a real
        // title shows, incoming text blanks the title instead. Example: stopped, statusText
        // "Song", new text "Song 2", and the title becomes "".
        String text = intent.getStringExtra("com.mivorio.dev898491.app1027826.extra.NOW_PLAYING_TEXT");
        if ((text == null) || (text.length() == 0))
        {
          text = getString(R.string.no_track);
        }
        else if ((audioService != null) && (audioService.getPlayerState() == AudioService.PlayerState.Stopped) && (statusText != null) && 
          (!(statusText.equals(getString(R.string.no_track)))))
        {
          text = "";
        }
        setTitleText(text);
      }
      else if ("com.mivorio.dev898491.app1027826.broadcast.TRACK_CHANGED".equals(action))
      {
      }
      else if ("com.mivorio.dev898491.app1027826.broadcast.ERROR".equals(action))
      {
        // Errors without a message are ignored; otherwise the message replaces the title.
        String s = intent.getStringExtra("com.mivorio.dev898491.app1027826.extra.ERROR_MESSAGE");
        if (s == null) {
          return;
        }
        setTitleText(s);
      }
    }
  }
  
  /**
   * SHUFFLE tints with the light color and keeps the current drawable; SEQUENTIAL resets the
   * drawable and tints dark. Any other value returns after its own dark tint.
   */
  private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode)
  {
    ImageButton imageButton = (ImageButton)findViewById(R.id.indicator_shuffle);
    if (imageButton == null) {
      return;
    }
    int color;
    switch (shuffleMode)
    {
    case SEQUENTIAL: 
      imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
      color = darkIconColor;
      break;
    case SHUFFLE: 
      color = lightIconColor;
      break;
    default: 
      imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
      imageButton.setColorFilter(darkIconColor, PorterDuff.Mode.SRC_IN);
      return;
    }
    imageButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
  }
  
  /**
   * ONE_TRACK uses the repeat-one drawable. OFF and ALL_TRACKS share the repeat drawable; OFF is
   * tinted dark and ALL_TRACKS light, which is what tells them apart.
   */
  private void updateRepeatIcon(Playlist.RepeatMode repeatMode)
  {
    int color = darkIconColor;
    ImageView imageView = (ImageView)findViewById(R.id.indicator_repeat);
    if (imageView == null) {
      return;
    }
    switch (repeatMode)
    {
    case OFF: 
      imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
      color = darkIconColor;
      break;
    case ONE_TRACK: 
      imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
      color = lightIconColor;
      break;
    case ALL_TRACKS: 
      imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
      imageView.setColorFilter(ThemeUtils.getThemeColor(this, R.attr.colorPrimary));
      color = lightIconColor;
      break;
    default: 
      imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
      color = darkIconColor;
    }
    imageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
  }
  
  /**
   * True only when a service and a playlist both exist and isSamePlaylist says the service holds
   * this screen's playlist. Most UI updates are gated on it.
   */
  private boolean isPlayingPlaylist()
  {
    if (audioService == null) {
      return false;
    }
    if (playlist == null) {
      return false;
    }
    Playlist curPlaylist = audioService.getPlaylist();
    return playlist.isSamePlaylist(curPlaylist);
  }
  
  /**
   * Rebuilds the control bar from service state. With no service, or one playing another playlist,
   * it disables and zeroes everything and shows no_track. Otherwise it sets the seek range,
   * position, total time and title, starts the one-second poll while playing, attaches the seek
   * listener and picks the play or pause button.
   */
  private void updateControls()
  {
    // Looked up on every call rather than trusted, because onStop nulls seekBar.
    seekBar = ((SeekBar)findViewById(R.id.seekbar));
    if (seekBar == null) {
      return;
    }
    if ((audioService == null) || (!isPlayingPlaylist()))
    {
      seekBar.setEnabled(false);
      seekBar.setProgress(0);
      updatePlayControls(false);
      setCurrentTimeText("0:00");
      setTotalTimeText("0:00");
      setTitleText(getString(R.string.no_track));
      stopBlinking();
      
      RecyclerView.Adapter adapter = recyclerView.getAdapter();
      if (adapter != null) {
        adapter.notifyDataSetChanged();
      }
    }
    else
    {
      seekBar.setEnabled(true);
      if (audioService.hasTrack())
      {
        seekBar.setMax(audioService.getDuration());
        // The service title replaces only a missing or placeholder title, so a message already
        // shown, such as an error, stays.
        if ((titleView == null) || (statusText == null) || 
          (statusText.equals(getString(R.string.no_track))))
        {
          setTitleText(audioService.getNowPlayingText());
        }
        int time = audioService.getPosition();
        if (time != -1)
        {
          seekBar.setProgress(time);
          setCurrentTimeText(TimeFormat.format(time));
        }
        else
        {
          seekBar.setProgress(0);
          setCurrentTimeText("0:00");
        }
        time = audioService.getDuration();
        setTotalTimeText(time != -1 ? TimeFormat.format(time) : "0:00");
        // Starts the poll that progressUpdater keeps reposting while playback continues.
        if (audioService.isPlaying()) {
          seekBar.postDelayed(progressUpdater, 1000L);
        }
      }
      else
      {
        seekBar.setProgress(0);
      }
      seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
      {
        @Override
        public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
        {
          // setProgress calls from the poll and the receiver also land here; only user drags seek.
          if (!fromUser) {
            return;
          }
          if (audioService == null) {
            return;
          }
          // A drag seeks only on this screen's playlist; the time label follows the thumb in
          // either case.
          if (isPlayingPlaylist()) {
            audioService.seekTo(progress);
          }
          setCurrentTimeText(TimeFormat.format(progress));
        }
        
        @Override
        public final void onStartTrackingTouch(SeekBar seekBar) {}
        
        @Override
        public final void onStopTrackingTouch(SeekBar seekBar) {}
      });
      updatePlayControls(audioService.isPlaying());
    }
  }
  
  /**
   * Shows exactly one of play and pause. playing is forced false unless the service plays this
   * playlist. 8 is View.GONE and 0 is View.VISIBLE.
   */
  private void updatePlayControls(boolean playing)
  {
    playing = (playing) && (isPlayingPlaylist());
    if (playButton == null) {
      playButton = ((ImageButton)findViewById(R.id.play));
    }
    if (playButton != null) {
      if (playing)
      {
        playButton.setVisibility(8);
      }
      else
      {
        playButton.setVisibility(0);
      }
    }
    if (pauseButton == null) {
      pauseButton = ((ImageButton)findViewById(R.id.pause));
    }
    if (pauseButton != null) {
      if (playing)
      {
        pauseButton.setVisibility(0);
      }
      else
      {
        pauseButton.setVisibility(8);
      }
    }
  }
  
  /**
   * Makes the label visible after stopping, because the blinker may have stopped on an invisible
   * phase. It does nothing before the label has been looked up.
   */
  private void stopBlinking()
  {
    if ((blinker != null) && (currentTimeView != null))
    {
      blinker.stop();
      currentTimeView.setVisibility(0);
    }
  }
  
  /**
   * Only the three RingtoneManager types used by the sound menu are accepted; any other type
   * throws.
   */
  private String getRingtoneTypeName(int type)
  {
    switch (type)
    {
    case RingtoneManager.TYPE_RINGTONE: 
      return getString(R.string.ringtone);
    case RingtoneManager.TYPE_NOTIFICATION: 
      return getString(R.string.notification_sound);
    case RingtoneManager.TYPE_ALARM: 
      return getString(R.string.alarm_sound);
    }
    throw new IllegalArgumentException("Invalid type: " + type);
  }
  
  /**
   * Before API 23, writing system settings needs no runtime grant, so only newer versions ask
   * Settings.System.canWrite.
   */
  private boolean canWriteSettings()
  {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      return Settings.System.canWrite(this);
    }
    return true;
  }
  
  /**
   * Remembers which sound type and track asked, then offers to open the system write-settings
   * screen for this package under request code 50, which onActivityResult resumes. Declining or
   * cancelling the dialog clears the pending pair to -1.
   */
  private void requestWriteSettings(int requestCode, int position)
  {
    pendingRequestCode = requestCode;
    pendingRequestValue = position;
    
    DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener()
    {
      @Override
      public final void onClick(DialogInterface dialog, int which)
      {
        switch (which)
        {
        case DialogInterface.BUTTON_POSITIVE: 
          Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
          intent.setData(Uri.parse("package:com.mivorio.dev898491.app1027826"));
          
          startActivityForResult(intent, 50);
          
          break;
        case DialogInterface.BUTTON_NEGATIVE: 
        default: 
          pendingRequestCode = -1;
          pendingRequestValue = -1;
        }
      }
    };
    DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
    {
      @Override
      public final void onCancel(DialogInterface dialog)
      {
        pendingRequestCode = -1;
        pendingRequestValue = -1;
      }
    };
    showAlertDialog(getString(R.string.write_settings_permission_request), clickListener, cancelListener);
  }
  
  /**
   * Decodes entries from onCreateItemContextMenu: the item id is the playlist position and the
   * group id the action. Group 6 stores the item and opens progress dialog 3, whose preparation
   * starts the info lookup.
   */
  @Override
  public boolean onContextItemSelected(MenuItem item)
  {
    boolean logEvent = false;
    int position = item.getItemId();
    // An id of -1 carries no position, so the base class handles it.
    if (position == -1) {
      return super.onContextItemSelected(item);
    }
    int groupId = item.getGroupId();
    if (groupId == 6)
    {
      if (playlist != null)
      {
        AudioItem trackInfoItem = playlist.getItem(position);
        if (trackInfoItem != null)
        {
          trackInfoItem.source.isLive();
          pendingItem = trackInfoItem;
          showDialog(3);
        }
      }
      return true;
    }
    Intent cacheIntent;
    switch (groupId)
    {
    // Groups 1 to 3 set a ringtone, notification or alarm sound. Write-settings access is checked
    // first; if missing, it is requested with the group as the code, so the choice survives the
    // trip to Settings.
    case 1: 
      if (!ringtoneMenuEnabled) {
        break;
      }
      if (canWriteSettings())
      {
        setSoundWithPermission(1, position);
      }
      else
      {
        requestWriteSettings(1, position);
      }
      break;
    case 2: 
      if (!notificationMenuEnabled) {
        break;
      }
      if (canWriteSettings())
      {
        setSoundWithPermission(2, position);
      }
      else
      {
        requestWriteSettings(2, position);
      }
      break;
    case 3: 
      if (!alarmMenuEnabled) {
        break;
      }
      if (canWriteSettings())
      {
        setSoundWithPermission(3, position);
      }
      else
      {
        requestWriteSettings(3, position);
      }
      break;
    // Shares one row's text, falling back to the app name when buildNowPlayingText gives nothing.
    // A missing item or playlist shows an error toast instead.
    case 4: 
    {
      if (!shareMenuEnabled) {
        break;
      }
      Intent intent = null;
      if (playlist != null)
      {
        AudioItem audioItem = playlist.getItem(position);
        if (audioItem != null)
        {
          String nowPlaying = buildNowPlayingText(audioItem);
          if (nowPlaying.length() == 0) {
            nowPlaying = getString(R.string.listening_to, ColorUtils.getAppName(this, accentColor));
          }
          intent = new Intent(Intent.ACTION_SEND);
          intent.setType("text/plain");
          intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
        }
        else
        {
          Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
        }
      }
      else
      {
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
      if (intent != null)
      {
        startActivity(intent);
      }
      break;
    }
    // Download and play. It builds a PLAY intent for the row's index and wraps it, together with a
    // playlist-load PendingIntent, in a PendingIntent. That is passed to the bound cache service,
    // or to a started DOWNLOAD intent with AUTOPLAY true, for the cache service to fire.
    case 11: 
    {
      if (playlist == null) {
        break;
      }
      AudioItem ai = playlist.getItem(position);
      if ((ai == null) || (!(ai.isDownloadable())) || (ai.source.isLive())) {
        break;
      }
      // Separate request codes from IdGenerator keep the two PendingIntents from matching an
      // existing one and having its extras reused.
      int pendingIntentId = IdGenerator.next();
      Playlist targetPlaylist = playlist;
      String targetTitle = ai.title;
      Intent playIntent = new Intent("com.mivorio.dev898491.app1027826.audio.action.PLAY", null, this, AudioService.class);
      
      playIntent.putExtra("com.mivorio.dev898491.app1027826.extra.TRACK_INDEX", position);
      
      playIntent.putExtra("com.mivorio.dev898491.app1027826.extra.PLAYER_TYPE", 0);
      if (targetPlaylist != null) {
        playIntent.putExtra("com.mivorio.dev898491.app1027826.extra.PLAYLIST_ID", targetPlaylist.id);
      }
      playIntent.putExtra("com.mivorio.dev898491.app1027826.extra.PLAYLIST_MANAGER_PREFIX", Audio589505_PlaylistManager.getPrefix());
      if ((targetTitle != null) && (!(targetTitle.isEmpty()))) {
        playIntent.putExtra("com.mivorio.dev898491.app1027826.extra.TITLE", targetTitle);
      }
      Intent loadPlaylistIntent = Audio589505_PlaylistManager.loadIntent(this, "Audio589505_playlist.json");
      
      PendingIntent piLoad = PendingIntent.getService(this, IdGenerator.next(), loadPlaylistIntent, 0);
      
      playIntent.putExtra("com.mivorio.dev898491.app1027826.extra.PLAYLIST_LOAD_INTENT", piLoad);
      PendingIntent piPlay = PendingIntent.getService(this, pendingIntentId, playIntent, 0);
      // A null PendingIntent is reported with a toast, and no download is started.
      if (piPlay == null)
      {
        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
      }
      else
      {
        if (audioCacheService != null)
        {
          audioCacheService.download(ai.url, false, true, piPlay);
        }
        else
        {
          Intent downloadIntent = new Intent("com.mivorio.dev898491.app1027826.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
          
          downloadIntent.putExtra("com.mivorio.dev898491.app1027826.extra.FROM_URI", ai.url);
          downloadIntent.putExtra("com.mivorio.dev898491.app1027826.extra.AUTOPLAY", true);
          downloadIntent.putExtra("com.mivorio.dev898491.app1027826.extra.AUTOPLAY_INTENT", piPlay);
          startService(downloadIntent);
        }
        logEvent = true;
      }
      break;
    }
    // Group 12 downloads without autoplay, either through the bound cache service or through a
    // started DOWNLOAD intent.
    case 12: 
    {
      if (playlist == null) {
        break;
      }
      AudioItem ai = playlist.getItem(position);
      if ((ai == null) || (!(ai.isDownloadable())) || (ai.source.isLive())) {
        break;
      }
      if (audioCacheService != null)
      {
        audioCacheService.downloadFile(ai.url);
      }
      else
      {
        cacheIntent = new Intent("com.mivorio.dev898491.app1027826.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
        
        cacheIntent.putExtra("com.mivorio.dev898491.app1027826.extra.FROM_URI", ai.url);
        cacheIntent.putExtra("com.mivorio.dev898491.app1027826.extra.AUTOPLAY", false);
        startService(cacheIntent);
      }
      break;
    }
    // Group 13 cancels a download and needs the bound cache service; there is no intent fallback.
    case 13: 
    {
      if ((playlist == null) || (audioCacheService == null)) {
        break;
      }
      AudioItem ai = playlist.getItem(position);
      if (ai != null)
      {
        audioCacheService.cancelDownload(ai.url);
      }
      break;
    }
    case 14: 
    case 15: 
      playTrack(position);
      
      logEvent = true;
      break;
    // Groups 16 and 17 pause or stop only when the row is the current track of the playlist the
    // service is playing.
    case 16: 
      if ((audioService != null) && (playlist != null) && (playlist.isSamePlaylist(audioService.getPlaylist())) && (playlist.isCurrentIndex(position)))
      {
        audioService.startIndex = 0;
        audioService.setAutoStart(false);
        
        Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
        
        startService(pauseIntent);
      }
      break;
    case 17: 
      if ((audioService != null) && (playlist != null) && (playlist.isSamePlaylist(audioService.getPlaylist())) && (playlist.isCurrentIndex(position)))
      {
        audioService.startIndex = 0;
        audioService.setAutoStart(false);
        Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
        
        startService(stopIntent);
      }
      break;
    // Group 18 resets progress. On the current track it also seeks to 0. On any other row it only
    // zeroes the stored progress, which needs the cache service. The list redraws only if
    // something was reset.
    case 18: 
    {
      boolean doReset = false;
      if ((audioService != null) && (playlist != null))
      {
        if ((playlist.isSamePlaylist(audioService.getPlaylist())) && (playlist.isCurrentIndex(position)))
        {
          audioService.startIndex = 0;
          audioService.setAutoStart(false);
          audioService.seekTo(0);
          if (audioCacheService != null) {
            audioCacheService.setItemProgress(playlist.urlAt(position), 0);
          }
          doReset = true;
        }
        else if (audioCacheService != null)
        {
          audioCacheService.setItemProgress(playlist.urlAt(position), 0);
          doReset = true;
        }
      }
      if (doReset)
      {
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
      break;
    }
    // Group 19 deletes the row's file from the cache, through the bound service or a started
    // DELETE intent.
    case 19: 
    {
      if (playlist == null) {
        break;
      }
      AudioItem ai = playlist.getItem(position);
      if (ai != null)
      {
        if (audioCacheService != null)
        {
          audioCacheService.deleteFromCache(ai.url);
        }
        else
        {
          cacheIntent = new Intent("com.mivorio.dev898491.app1027826.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
          
          cacheIntent.putExtra("com.mivorio.dev898491.app1027826.extra.FROM_URI", ai.url);
          startService(cacheIntent);
        }
      }
      break;
    }
    default: 
      return super.onContextItemSelected(item);
    }
    if (logEvent)
    {
      getEventName();
      getActivityTitleForAnalytics();
    }
    return true;
  }
  
  /**
   * Stores, in the activity's private preferences, the first fully visible row (0 when none is
   * fully visible) plus the player state and current index. refreshPlaylistView scrolls back to
   * listIndex.
   */
  private void savePlaylistState()
  {
    if (layoutManager == null) {
      return;
    }
    // Example: a list scrolled so that row 7 is the first row fully on screen stores listIndex 7.
    int index = layoutManager.findFirstCompletelyVisibleItemPosition();
    if (index == -1) {
      index = 0;
    }
    SharedPreferences prefs = getPreferences(MODE_PRIVATE);
    if (prefs == null) {
      return;
    }
    SharedPreferences.Editor prefsEditor = prefs.edit();
    if (prefsEditor == null) {
      return;
    }
    prefsEditor.putInt("listIndex", index);
    if (playlist != null)
    {
      prefsEditor.putString("playerState", playlist.playerState.name());
      prefsEditor.putInt("currentTrack", playlist.getCurrentIndex());
    }
    prefsEditor.commit();
  }
  
  /**
   * Asks the manager to load the saved JSON file, passing maxAge as MAX_AGE_MILLISECS. The answer
   * comes back as PLAYLIST_LOADED, PLAYLIST_NOT_LOADED or ERROR.
   */
  private void loadPlaylist(long maxAge)
  {
    Intent loadListIntent = new Intent("com.mivorio.dev898491.app1027826.Audio589505.PlaylistManager.action.LOAD", null, this, Audio589505_PlaylistManager.class);
    
    String filename = "Audio589505_playlist.json";
    loadListIntent.putExtra("com.mivorio.dev898491.app1027826.PlaylistManager.extra.FILENAME", filename);
    loadListIntent.putExtra("com.mivorio.dev898491.app1027826.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
    startService(loadListIntent);
  }
  
  /**
   * Builds a base playlist from the stored modes and publishes it as the manager's current
   * playlist. It then asks the manager to expand it from the four track resource arrays and save
   * the result. PLAYLIST_EXPANDED or an ERROR stops the refresh animation started here.
   */
  private void expandPlaylist()
  {
    Intent expandIntent = new Intent("com.mivorio.dev898491.app1027826.Audio589505.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio589505_PlaylistManager.class);
    
    Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
    expander.storageKey = "Audio589505/playlist_1027826_898491_589505";
    expander.loadMode = Playlist.LoadMode.AUTOMATIC;
    
    expander.shuffleMode = getPlaylistModePref();
    expander.repeatMode = getRepeatModePref();
    
    expander.playlistId = getClass().getName();
    Playlist preParsed = expander.build();
    Audio589505_PlaylistManager.setCurrentPlaylist(preParsed);
    
    expandIntent.putExtra("com.mivorio.dev898491.app1027826.PlaylistManager.extra.FILES_RES_ID", R.array.Audio589505_track_files);
    
    expandIntent.putExtra("com.mivorio.dev898491.app1027826.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio589505_track_titles);
    
    expandIntent.putExtra("com.mivorio.dev898491.app1027826.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio589505_track_descriptions);
    
    expandIntent.putExtra("com.mivorio.dev898491.app1027826.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio589505_track_types);
    
    expandIntent.putExtra("com.mivorio.dev898491.app1027826.PlaylistManager.extra.FILENAME", "Audio589505_playlist.json");
    
    expandIntent.putExtra("com.mivorio.dev898491.app1027826.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    startService(expandIntent);
    
    startRefreshAnimation();
  }
  
  /**
   * The playlist goes through the manager's static current playlist before the SAVE intent is
   * sent, because the intent carries only the file name.
   */
  private void savePlaylistFile()
  {
    Intent saveListIntent = new Intent("com.mivorio.dev898491.app1027826.Audio589505.PlaylistManager.action.SAVE", null, this, Audio589505_PlaylistManager.class);
    
    String filename = "Audio589505_playlist.json";
    saveListIntent.putExtra("com.mivorio.dev898491.app1027826.PlaylistManager.extra.FILENAME", filename);
    Audio589505_PlaylistManager.setCurrentPlaylist(playlist);
    startService(saveListIntent);
  }
  
  /**
   * Creates the adapter on first use and otherwise swaps in the playlist, then scrolls to the
   * saved row. After that it runs any one-shot start request: a pending track plays only if the
   * service is stopped, or paused on a different playlist, so a paused session of this list is not
   * replaced.
   */
  private void refreshPlaylistView()
  {
    if (recyclerView == null) {
      return;
    }
    if (recyclerView.getAdapter() == null) {
      recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio589505));
    }
    else {
      PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
      if (adapter != null) {
        adapter.setPlaylist(playlist);
      }
    }
    SharedPreferences prefs = getPreferences(MODE_PRIVATE);
    int index;
    if (prefs != null)
    {
      index = prefs.getInt("listIndex", 0);
      if (layoutManager != null) {
        layoutManager.scrollToPosition(index);
      }
    }
    if ((playlist != null) && (audioService != null))
    {
      boolean samePlaylist;
      if (autoPlayTrack >= 0)
      {
        samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
        // Example: the service is paused on this same playlist and AutoPlayTrack is 2;
        // samePlaylist is true, so nothing plays, but autoPlayTrack is still reset to -1.
        if ((audioService.isStopped()) || ((audioService.isPaused()) && (!samePlaylist)))
        {
          playTrack(autoPlayTrack);
        }
        autoPlayTrack = -1;
      }
      else if (startPlaybackPending)
      {
        samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
        if ((audioService.isStopped()) || ((audioService.isPaused()) && (!samePlaylist)))
        {
          playTrack(0);
        }
      }
      else
      {
        // With no start request there is nothing to reset, so the method returns before clearing
        // the flag.
        return;
      }
      startPlaybackPending = false;
    }
  }
  
  /**
   * Marks the position current and hands the playlist to the service, then sends PLAY with
   * TRACK_INDEX. If the service is not bound yet, it binds with the same intent, and
   * onServiceConnected refreshes the controls; otherwise they are refreshed now.
   */
  private void playTrack(int position)
  {
    if (playlist != null) {
      playlist.setCurrentIndex(position);
    }
    PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
    // The adapter's item decides whether anything plays. Without an adapter or service, only the
    // playlist's index moves.
    AudioItem ai = adapter != null ? adapter.getItem(position) : null;
    if ((ai != null) && (audioService != null))
    {
      audioService.setPlaylist(playlist);
      audioService.startIndex = 0;
      audioService.setAutoStart(false);
      
      Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
      
      playIntent.putExtra("com.mivorio.dev898491.app1027826.extra.TRACK_INDEX", position);
      startService(playIntent);
      // Dropping the cached title view makes the next setTitleText look it up again.
      titleView = null;
      if (!serviceBound)
      {
        serviceBinding = true;
        bindService(playIntent, serviceConnection, BIND_AUTO_CREATE);
      }
      else
      {
        updateControls();
      }
    }
  }
  
  /**
   * Takes the result of an info lookup and posts the UI work to the handler. There it closes
   * progress dialog 3, fills the trackInfo fields and opens dialog 2. Real metadata adds the song
   * title below the track title and a status block of listeners and bitrate.
   */
  void showTrackInfo(final AudioItem trackInfoItem, final ItemResult itemResult)
  {
    infoTask = null;
    pendingItem = null;
    if (handler != null) {
      handler.post(new Runnable()
      {
        @Override
        public final void run()
        {
          removeDialog(3);
          String shoutcastInfo;
          // Both null and the empty result mean no stream metadata, so only the item's own title
          // shows.
          if ((itemResult == null) || (itemResult == ItemResult.empty()))
          {
            trackInfoTitle = trackInfoItem.title;
            shoutcastInfo = "";
          }
          else
          {
            String nl = System.getProperty("line.separator");
            if (itemResult.getSongTitle().length() > 0) {
              trackInfoTitle = (trackInfoItem.title + nl + nl + itemResult.getSongTitle());
            } else {
              trackInfoTitle = trackInfoItem.title;
            }
            // A non-zero streamStatus reads as online, zero as offline.
            int statusResId = itemResult.streamStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline;
            
            shoutcastInfo = getString(statusResId) + nl + getString(R.string.metadata_current_listeners, itemResult.currentListeners, itemResult.uniqueListeners) + nl + getString(R.string.metadata_peak_listeners, itemResult.peakListeners) + nl + getString(R.string.metadata_max_listeners, itemResult.maxListeners) + nl + getString(R.string.metadata_bitrate, itemResult.bitrate);
          }
          trackInfoShoutcast = shoutcastInfo;
          trackInfoArtist = "";
          trackInfoAlbum = "";
          trackInfoYear = "";
          trackInfoDescription = trackInfoItem.description;
          trackInfoScrollY = 0;
          showingTrackInfo = true;
          showDialog(2);
          isNewHtml(trackInfoItem.url);
        }
      });
    }
  }
  
  /**
   * True for a non-null URL that differs from lastHtml; null counts as not new.
   */
  private boolean isNewHtml(String targetUrl)
  {
    return (targetUrl != null) && (!(targetUrl.equals(lastHtml)));
  }
  
  /**
   * Reuses one Toast, so a quick second message replaces the first instead of queueing behind it.
   * Null or empty messages are ignored.
   */
  private void showToast(String msg)
  {
    if ((msg == null) || (msg.length() <= 0)) {
      return;
    }
    if (toast == null) {
      toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
    }
    if (toast != null)
    {
      toast.setText(msg);
      toast.show();
    }
  }
  
  /**
   * Named preferences file holding REPEAT_MODE and PLAYLIST_MODE, separate from the
   * activity-private preferences that store the list position.
   */
  private SharedPreferences getPrefs()
  {
    return getSharedPreferences("com.mivorio.dev898491.app1027826.AudioActivity", MODE_PRIVATE);
  }
  
  /**
   * Reads PLAYLIST_MODE, defaulting to SEQUENTIAL. The playlist and service fallbacks apply only
   * when no preferences object is returned, since otherwise typeName is never null.
   */
  private Playlist.ShuffleMode getPlaylistModePref()
  {
    String typeName = null;
    Playlist.ShuffleMode playlistMode = null;
    SharedPreferences prefs = getPrefs();
    if (prefs != null)
    {
      typeName = Playlist.ShuffleMode.SEQUENTIAL.name();
      typeName = prefs.getString("PLAYLIST_MODE", typeName);
    }
    // A stored name outside ShuffleMode makes valueOf throw.
    if (typeName != null) {
      playlistMode = Playlist.ShuffleMode.valueOf(typeName);
    }
    if (playlistMode == null) {
      if (playlist != null)
      {
        playlistMode = playlist.shuffleMode;
      }
      else if (audioService != null)
      {
        playlistMode = audioService.getShuffleMode();
      }
      else
      {
        playlistMode = Playlist.ShuffleMode.SEQUENTIAL;
      }
    }
    return playlistMode;
  }
  
  /**
   * Same scheme as getPlaylistModePref for REPEAT_MODE, defaulting to OFF.
   */
  private Playlist.RepeatMode getRepeatModePref()
  {
    String typeName = null;
    Playlist.RepeatMode repeatMode = null;
    SharedPreferences prefs = getPrefs();
    if (prefs != null)
    {
      typeName = Playlist.RepeatMode.OFF.name();
      typeName = prefs.getString("REPEAT_MODE", typeName);
    }
    if (typeName != null) {
      repeatMode = Playlist.RepeatMode.valueOf(typeName);
    }
    if (repeatMode == null) {
      if (playlist != null)
      {
        repeatMode = playlist.repeatMode;
      }
      else if (audioService != null)
      {
        repeatMode = audioService.getRepeatMode();
      }
      else
      {
        repeatMode = Playlist.RepeatMode.OFF;
      }
    }
    return repeatMode;
  }
  
  /**
   * Negative positions, such as RecyclerView's -1 NO_POSITION, are ignored.
   */
  @Override
  public final void onItemClick(int position)
  {
    if (position < 0) {
      return;
    }
    playTrack(position);
    
    getEventName();
    getActivityTitleForAnalytics();
  }
  
  @Override
  public void onBackPressed()
  {
    super.onBackPressed();
  }
  
  /**
   * Routes control bar taps. Play and pause go to the service as action intents. Prev and next
   * either drive the service or, when it plays another list, only move this list's index. The
   * shuffle and repeat buttons cycle and persist their modes.
   */
  @Override
  public void onClick(View view)
  {
    if (view == null) {
      return;
    }
    int id = view.getId();
    // Play hands the playlist over and starts at its current index, or 0 when there is no
    // playlist.
    if (id == R.id.play)
    {
      if (audioService != null)
      {
        audioService.setPlaylist(playlist);
        audioService.startIndex = 0;
        Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
        playIntent.putExtra("com.mivorio.dev898491.app1027826.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
        playIntent.putExtra("com.mivorio.dev898491.app1027826.extra.PLAYER_TYPE", 0);
        startService(playIntent);
        getEventName();
        getActivityTitleForAnalytics();
      }
    }
    else if (id == R.id.pause)
    {
      if (audioService != null) {
        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
      }
    }
    else if (id == R.id.stop)
    {
      if (audioService != null) {
        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
      }
    }
    else if (id == R.id.prev)
    {
      // Without this playlist in the service, prev and next only move the local current index and
      // redraw the list, with no sound.
      if (isPlayingPlaylist())
      {
        startService(new Intent(audioService.getPrevAction(), null, this, audioService.getClass()));
      }
      else if (playlist != null)
      {
        playlist.previous();
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
      else
      {
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
    }
    else if (id == R.id.next)
    {
      if (isPlayingPlaylist())
      {
        startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
      }
      else if (playlist != null)
      {
        playlist.advance(Playlist.AdvanceReason.MANUAL);
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
      else
      {
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
    }
    else if (id == R.id.indicator_shuffle)
    {
      if (getPlaylistModePref() == Playlist.ShuffleMode.SEQUENTIAL) {
        setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
      } else {
        setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
      }
    }
    else if (id == R.id.indicator_repeat)
    {
      // Cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF, toasting each new mode.
      Playlist.RepeatMode repeatMode = getRepeatModePref();
      switch (repeatMode)
      {
      case OFF: 
        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
        break;
      case ONE_TRACK: 
        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
        break;
      case ALL_TRACKS: 
        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
        break;
      default: 
        break;
      }
    }
  }
  
  /**
   * Inflates the control bar, wires the buttons and restores track-info and menu state. Then it
   * obtains the playlist. If the manager is idle and the playlist is expandable, the saved file is
   * loaded and the receiver continues from there. If it is not expandable, the list is built
   * straight from resources. If the manager is already busy, only the refresh flags and animation
   * are restored.
   */
  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    broadcastManager = LocalBroadcastManager.getInstance(this);
    setToolbarTitle(R.string.Audio589505_activity_title);
    
    ViewStub playControls = (ViewStub)findViewById(R.id.music_controls);
    if (playControls != null)
    {
      playControls.setLayoutResource(R.layout.music_controls);
      // With View.NO_ID, the inflated bar keeps the id declared in its own layout.
      playControls.setInflatedId(View.NO_ID);
      View inflated = playControls.inflate();
      if (inflated == null)
      {
        playControls.setVisibility(8);
      }
    }
    if (playButton == null) {
      playButton = ((ImageButton)findViewById(R.id.play));
    }
    if (playButton != null) {
      playButton.setOnClickListener(this);
    }
    if (pauseButton == null) {
      pauseButton = ((ImageButton)findViewById(R.id.pause));
    }
    if (pauseButton != null) {
      pauseButton.setOnClickListener(this);
    }
    ImageButton button = (ImageButton)findViewById(R.id.prev);
    if (button != null) {
      button.setOnClickListener(this);
    }
    button = (ImageButton)findViewById(R.id.next);
    if (button != null) {
      button.setOnClickListener(this);
    }
    button = (ImageButton)findViewById(R.id.indicator_shuffle);
    if (button != null) {
      button.setOnClickListener(this);
    }
    button = (ImageButton)findViewById(R.id.indicator_repeat);
    if (button != null) {
      button.setOnClickListener(this);
    }
    // The layout must contain the recycler; it is dereferenced without a check.
    recyclerView = ((RecyclerView)findViewById(R.id.recycler));
    recyclerView.setHasFixedSize(true);

    layoutManager = new LinearLayoutManager(this);
    recyclerView.setLayoutManager(layoutManager);
    if (accentColor == -1) {
      accentColor = ColorUtils.getAccentColor(this);
    }
    boolean restoringTrackInfo = false;
    // Restores what onSaveInstanceState stored. A saved pendingItem also counts as restoring track
    // info, which changes maxAge below.
    if (savedInstanceState != null)
    {
      showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
      restoringTrackInfo = showingTrackInfo;
      
      lastHtml = savedInstanceState.getString("LastBad7Html");
      
      pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
      if (pendingItem != null) {
        restoringTrackInfo = true;
      }
      trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
      trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
      trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
      trackInfoYear = savedInstanceState.getString("TrackInfoYear");
      trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
      trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
      
      trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
      
      statusText = savedInstanceState.getString("StatusText");
      if (statusText != null) {
        setTitleText(statusText);
      }
      refreshAnimationPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
      
      needsRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
      
      playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
    }
    Intent intent = getIntent();
    if (intent != null)
    {
      // -1 means no track to start; refreshPlaylistView or onServiceConnected consumes it.
      autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
      
      intent.getBooleanExtra("fromNotification", false);
    }
    startPlaybackPending = false;
    if (!Audio589505_PlaylistManager.isLoadingOrExpanding(this)) {
      playlistExpandable = Playlist.isExpandable(this, R.array.Audio589505_track_types, R.array.Audio589505_track_files);
      if (playlistExpandable)
      {
        needsRefresh = true;
        
        // 86,400,000 ms is 24 hours. It becomes 0 when track info was showing or being fetched.
        long maxAge = 86400000L;
        if ((showingTrackInfo) || (restoringTrackInfo)) {
          maxAge = 0L;
        }
        loadPlaylist(maxAge);
      }
      else
      {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.storageKey = "Audio589505/playlist_1027826_898491_589505";
        Playlist.PlaylistExpander resourceExpander = expander.withTracks(this, R.array.Audio589505_track_files, R.array.Audio589505_track_titles, R.array.Audio589505_track_descriptions, R.array.Audio589505_track_types);
        resourceExpander.loadMode = Playlist.LoadMode.AUTOMATIC;
        resourceExpander.shuffleMode = getPlaylistModePref();
        resourceExpander.repeatMode = getRepeatModePref();
        resourceExpander.playlistId = getClass().getName();
        playlist = resourceExpander.build();
        
        refreshPlaylistView();
      }
    }
    else
    {
      // On a first launch while the manager is busy, the flags are recomputed here, because there
      // is no saved state to restore them from.
      if (savedInstanceState == null) {
        needsRefresh = (playlistExpandable = Playlist.isExpandable(this, R.array.Audio589505_track_types, R.array.Audio589505_track_files));
      }
      if (Audio589505_PlaylistManager.isExpanding(this)) {
        startRefreshAnimation();
      }
    }
    setVolumeControlStream(AudioManager.STREAM_MUSIC);
    
    LinearLayout layout = (LinearLayout)findViewById(R.id.contentAdLayout);
    AdHelper.loadBanner(this, layout);
    
    WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
    
    Display display = wm.getDefaultDisplay();
    if (display != null) {
      rotation = display.getRotation();
    }
    // -1 makes applyToolbarColor derive the icon colors from the toolbar theme.
    applyToolbarColor(-1);
  }
  
  /**
   * lightIconColor comes from the argument, or from the toolbar theme's text color when the
   * argument is -1. darkIconColor is derived from it through getSecondaryColor. Buttons and labels
   * take the light color; the shuffle and repeat indicators start dark.
   */
  private void applyToolbarColor(int iconColor)
  {
    if (iconColor == -1)
    {
      int toolbarTheme = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
      if (toolbarTheme != 0)
      {
        lightIconColor = ThemeUtils.getTextColor(ThemeUtils.createThemedContext(this, toolbarTheme));
      }
    }
    else
    {
      lightIconColor = iconColor;
    }
    // Without a toolbar theme, dark equals light, so the indicators cannot show their on and off
    // states by tint.
    darkIconColor = lightIconColor;
    int toolbarTheme = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
    if (toolbarTheme != 0)
    {
      darkIconColor = ThemeUtils.getSecondaryColor(ThemeUtils.createThemedContext(this, toolbarTheme), lightIconColor);
    }
    ImageView playView = (ImageView)findViewById(R.id.play);
    if (playView != null) {
      playView.setColorFilter(lightIconColor, PorterDuff.Mode.SRC_IN);
    }
    ImageView pauseView = (ImageView)findViewById(R.id.pause);
    if (pauseView != null) {
      pauseView.setColorFilter(lightIconColor, PorterDuff.Mode.SRC_IN);
    }
    TextView textView = (TextView)findViewById(R.id.track_title);
    if (textView != null) {
      textView.setTextColor(lightIconColor);
    }
    textView = (TextView)findViewById(R.id.time_current);
    if (textView != null) {
      textView.setTextColor(lightIconColor);
    }
    ImageView prevView = (ImageView)findViewById(R.id.prev);
    if (prevView != null) {
      prevView.setColorFilter(lightIconColor, PorterDuff.Mode.SRC_IN);
    }
    ImageView nextView = (ImageView)findViewById(R.id.next);
    if (nextView != null) {
      nextView.setColorFilter(lightIconColor, PorterDuff.Mode.SRC_IN);
    }
    ImageView shuffleView = (ImageView)findViewById(R.id.indicator_shuffle);
    if (shuffleView != null) {
      shuffleView.setColorFilter(darkIconColor, PorterDuff.Mode.SRC_IN);
    }
    ImageView repeatView = (ImageView)findViewById(R.id.indicator_repeat);
    if (repeatView != null) {
      repeatView.setColorFilter(darkIconColor, PorterDuff.Mode.SRC_IN);
    }
    textView = (TextView)findViewById(R.id.time_total);
    if (textView != null) {
      textView.setTextColor(lightIconColor);
    }
  }
  
  @Override
  protected boolean isToolbarEnabled()
  {
    return true;
  }
  
  /**
   * A swatch of -1 keeps the current bar background. The text color is always passed on, and -1
   * there again falls back to the theme lookup.
   */
  @Override
  protected void onToolbarSwatchReady(int swatchColor, int textColor)
  {
    if (swatchColor != -1)
    {
      toolbarColor = swatchColor;
      LinearLayout controlsLayout = (LinearLayout)findViewById(R.id.music_controls);
      if (controlsLayout != null) {
        controlsLayout.setBackgroundColor(toolbarColor);
      }
    }
    applyToolbarColor(textColor);
  }
  
  @Override
  protected boolean getHandleCustomWindowColor() {
    return false;
  }
  
  /**
   * Delegates to the shared helper with the "material" key.
   */
  @Override
  protected boolean isParentReachable()
  {
    return parentChecker.isReachable(this, "material");
  }
  
  @Override
  protected String getActivityTitleForAnalytics()
  {
    return getString(R.string.Audio589505_activity_title);
  }
  
  @Override
  protected String getActivityTypeForAnalytics()
  {
    return "Audio";
  }
  
  @Override
  protected void setContentView()
  {
    setContentView(R.layout.audio_main);
  }
  
  @Override
  protected boolean isDetailActivity()
  {
    return false;
  }
  
  /**
   * Request code 50 is the return from the write-settings screen. If access is now granted, the
   * pending sound request is retried; if not, it is dropped. Every result still reaches the base
   * class.
   */
  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data)
  {
    if (requestCode == 50)
    {
      if (canWriteSettings())
      {
        if ((pendingRequestCode != -1) && (pendingRequestValue != -1)) {
          setSoundWithPermission(pendingRequestCode, pendingRequestValue);
        }
      }
      else
      {
        pendingRequestCode = -1;
        pendingRequestValue = -1;
      }
    }
    super.onActivityResult(requestCode, resultCode, data);
  }
  
  /**
   * Second gate, after write-settings: storage write permission. Without it, a rationale dialog is
   * shown when the system asks for one, or the permission is requested directly, with the sound
   * type 1 to 3 as the request code; onRequestPermissionsResult finishes the request. With it, 1,
   * 2 and 3 map to ringtone, notification and alarm, and the pending pair is cleared.
   */
  private void setSoundWithPermission(int requestCode, int trackIndex)
  {
    pendingRequestCode = requestCode;
    pendingRequestValue = trackIndex;
    String permission = "android.permission.WRITE_EXTERNAL_STORAGE";
    int permissionCheck = ContextCompat.checkSelfPermission(this, permission);
    if (permissionCheck != PackageManager.PERMISSION_GRANTED)
    {
      boolean showRationale = ActivityCompat.shouldShowRequestPermissionRationale(this, permission);
      if (showRationale)
      {
        DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener()
        {
          @Override
          public final void onClick(DialogInterface dialog, int which)
          {
            switch (which)
            {
            case DialogInterface.BUTTON_POSITIVE: 
              ActivityCompat.requestPermissions(Audio589505.this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, pendingRequestCode);
              
              break;
            case DialogInterface.BUTTON_NEGATIVE: 
            default: 
              pendingRequestCode = -1;
              pendingRequestValue = -1;
            }
          }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
        {
          @Override
          public final void onCancel(DialogInterface dialog)
          {
            pendingRequestCode = -1;
            pendingRequestValue = -1;
          }
        };
        showAlertDialog(getString(R.string.file_save_permission_request), clickListener, cancelListener);
      }
      else
      {
        ActivityCompat.requestPermissions(this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, requestCode);
      }
      return;
    }
    switch (requestCode)
    {
    case 1: 
      setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
      break;
    case 2: 
      setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
      break;
    case 3: 
      setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
    }
    pendingRequestCode = -1;
    pendingRequestValue = -1;
  }
  
  /**
   * Maps the request code back to a sound type and uses the remembered track. An empty
   * grantResults counts as denied. The pending pair is cleared afterwards, including for codes
   * passed to the base class.
   */
  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
  {
    switch (requestCode)
    {
    case 1: 
      if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
        setAsSound(pendingRequestValue, RingtoneManager.TYPE_RINGTONE);
      }
      break;
    case 2: 
      if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
        setAsSound(pendingRequestValue, RingtoneManager.TYPE_NOTIFICATION);
      }
      break;
    case 3: 
      if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
        setAsSound(pendingRequestValue, RingtoneManager.TYPE_ALARM);
      }
      break;
    default: 
      super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
    pendingRequestCode = -1;
    pendingRequestValue = -1;
  }
  
  /**
   * Refuses, with a toast naming the sound type, when external storage is not mounted, when the
   * item is a live stream, or when setting a ringtone on a device without telephony. Otherwise it
   * passes the item, playlist folder and type to SetRingtoneService.
   */
  private void setAsSound(int position, int ringtoneType)
  {
    String state = Environment.getExternalStorageState();
    if (!Environment.MEDIA_MOUNTED.equals(state))
    {
      Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
      
      return;
    }
    if (playlist != null)
    {
      AudioItem item = null;
      if (playlist.isValidIndex(position)) {
        item = playlist.getItem(position);
      }
      if (item != null)
      {
        if (item.source.isLive())
        {
          Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
          
          return;
        }
        // Notification and alarm sounds are allowed on devices without telephony; only the
        // ringtone type is refused there.
        if ((!hasTelephony()) && (ringtoneType == RingtoneManager.TYPE_RINGTONE))
        {
          Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
          
          return;
        }
        Intent intent = new Intent(this, SetRingtoneService.class);
        intent.putExtra("com.mivorio.dev898491.app1027826.SetRingtoneService.AUDIO_ITEM", item);
        intent.putExtra("com.mivorio.dev898491.app1027826.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        intent.putExtra("com.mivorio.dev898491.app1027826.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
        startService(intent);
      }
      else
      {
        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
      }
    }
    else
    {
      Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
    }
  }
  
  /**
   * A missing TelephonyManager counts as telephony present; only PHONE_TYPE_NONE counts as absent.
   */
  private boolean hasTelephony()
  {
    TelephonyManager telephonyManager = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
    
    return (telephonyManager == null) || (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
  }
  
  @Override
  public void onDelayedAdLoad()
  {
    super.onDelayedAdLoad();
    LinearLayout layout = (LinearLayout)findViewById(R.id.contentAdLayout);
    AdHelper.loadBanner(this, layout);
  }
  
  /**
   * One listener serves both OK and Cancel and tells them apart by its which argument; dismissing
   * the dialog goes to the cancel listener.
   */
  private void showAlertDialog(String msg, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener)
  {
    new AlertDialog.Builder(this).setMessage(msg).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
  }
  
  /**
   * Cancels any running info lookup and drops the item and service references before the base
   * class tears down.
   */
  @Override
  protected void onDestroy()
  {
    if (infoTask != null)
    {
      infoTask.cancel(true);
      infoTask = null;
    }
    pendingItem = null;
    audioService = null;
    super.onDestroy();
  }
  
  /**
   * Each entry carries the position as its item id and its action as the group id, which
   * onContextItemSelected decodes. An invalid position gives an empty menu. Ringtone is offered
   * only on devices with telephony, and track info only when the item exists.
   */
  @Override
  public final void onCreateItemContextMenu(ContextMenu menu, int position)
  {
    if ((playlist == null) || (!playlist.isValidIndex(position))) {
      return;
    }
    AudioItem item = playlist.getItem(position);
    if (item != null)
    {
      menu.setHeaderTitle(item.title);
      menu.add(6, position, 0, R.string.audio_context_menu_track_info);
    }
    else
    {
      menu.setHeaderTitle(R.string.audio_context_menu_title);
    }
    if ((ringtoneMenuEnabled) && (hasTelephony())) {
      menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
    }
    if (notificationMenuEnabled) {
      menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
    }
    if (alarmMenuEnabled) {
      menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
    }
    if (shareMenuEnabled) {
      menu.add(4, position, 0, R.string.audio_context_menu_share);
    }
  }
  
  /**
   * Saves the list position on every pause, so refreshPlaylistView can return to it after a
   * reload.
   */
  @Override
  protected void onPause()
  {
    super.onPause();
    savePlaylistState();
    retainingInstance = false;
  }
  
  /**
   * Dialog 2 fills the info view, showing each heading, rule and text only for a non-empty field.
   * Dialog 3 starts the lookup for pendingItem: live streams with AudioInfoTask when the URL is
   * new, assets with AssetInfoTask on an opened file descriptor, and anything else with
   * UrlInfoTask.
   */
  @Override
  protected void onPrepareDialog(int id, Dialog dialog)
  {
    super.onPrepareDialog(id, dialog);
    switch (id)
    {
    case 2: 
      // trackInfoView exists only after onCreateDialog(2) has inflated it.
      if ((!showingTrackInfo) || (trackInfoView == null)) {
        return;
      }
      TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
      if (titleText != null) {
        titleText.setText((trackInfoTitle != null) && (trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title));
      }
      View headingView = trackInfoView.findViewById(R.id.artist_heading);
      View separatorView = trackInfoView.findViewById(R.id.artist_line);
      TextView textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
      if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0))
      {
        if (headingView != null) {
          headingView.setVisibility(0);
        }
        if (separatorView != null) {
          separatorView.setVisibility(0);
        }
        if (textView != null)
        {
          textView.setText(trackInfoArtist);
          textView.setVisibility(0);
        }
      }
      else
      {
        if (headingView != null) {
          headingView.setVisibility(8);
        }
        if (separatorView != null) {
          separatorView.setVisibility(8);
        }
        if (textView != null) {
          textView.setVisibility(8);
        }
      }
      headingView = trackInfoView.findViewById(R.id.album_heading);
      separatorView = trackInfoView.findViewById(R.id.album_line);
      textView = (TextView)trackInfoView.findViewById(R.id.album_text);
      if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0))
      {
        if (headingView != null) {
          headingView.setVisibility(0);
        }
        if (separatorView != null) {
          separatorView.setVisibility(0);
        }
        if (textView != null)
        {
          textView.setText(trackInfoAlbum);
          textView.setVisibility(0);
        }
      }
      else
      {
        if (headingView != null) {
          headingView.setVisibility(8);
        }
        if (separatorView != null) {
          separatorView.setVisibility(8);
        }
        if (textView != null) {
          textView.setVisibility(8);
        }
      }
      headingView = trackInfoView.findViewById(R.id.year_heading);
      separatorView = trackInfoView.findViewById(R.id.year_line);
      textView = (TextView)trackInfoView.findViewById(R.id.year_text);
      if ((trackInfoYear != null) && (trackInfoYear.length() > 0))
      {
        if (headingView != null) {
          headingView.setVisibility(0);
        }
        if (separatorView != null) {
          separatorView.setVisibility(0);
        }
        if (textView != null)
        {
          textView.setText(trackInfoYear);
          textView.setVisibility(0);
        }
      }
      else
      {
        if (headingView != null) {
          headingView.setVisibility(8);
        }
        if (separatorView != null) {
          separatorView.setVisibility(8);
        }
        if (textView != null) {
          textView.setVisibility(8);
        }
      }
      headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
      separatorView = trackInfoView.findViewById(R.id.shoutcast_line);
      textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
      if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0))
      {
        if (headingView != null) {
          headingView.setVisibility(0);
        }
        if (separatorView != null) {
          separatorView.setVisibility(0);
        }
        if (textView != null)
        {
          textView.setText(trackInfoShoutcast);
          textView.setVisibility(0);
        }
      }
      else
      {
        if (headingView != null) {
          headingView.setVisibility(8);
        }
        if (separatorView != null) {
          separatorView.setVisibility(8);
        }
        if (textView != null) {
          textView.setVisibility(8);
        }
      }
      headingView = trackInfoView.findViewById(R.id.description_heading);
      separatorView = trackInfoView.findViewById(R.id.description_line);
      textView = (TextView)trackInfoView.findViewById(R.id.description_text);
      if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0))
      {
        if (headingView != null) {
          headingView.setVisibility(0);
        }
        if (separatorView != null) {
          separatorView.setVisibility(0);
        }
        if (textView != null)
        {
          textView.setText(trackInfoDescription);
          textView.setVisibility(0);
          final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
          if (scrollView != null) {
            // Posting defers the scroll until after layout, when the description's height is
            // known, so the saved offset can be reached.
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
        if (headingView != null) {
          headingView.setVisibility(8);
        }
        if (separatorView != null) {
          separatorView.setVisibility(8);
        }
        if (textView != null) {
          textView.setVisibility(8);
        }
      }
      break;
    case 3: 
      AudioItem ai = pendingItem;
      // With no pending item there is nothing to look up, so the unable-to-get-info runnable is
      // posted instead.
      if (ai == null)
      {
        if (handler != null) {
          handler.post(new Audio589505UnableToGetTrackInfoRunnable(this));
        }
        return;
      }
      if (ai.source.isLive())
      {
        // A live URL equal to lastHtml is not fetched again; the info opens with an empty result.
        if (isNewHtml(ai.url))
        {
          pendingItem = ai;
          Audio589505ItemListener liveCallback = new Audio589505ItemListener(this, ai);
          AudioInfoTask htmlTask = new AudioInfoTask(liveCallback);
          infoTask = htmlTask;
          htmlTask.execute(new String[] { ai.url });
          return;
        }
        showTrackInfo(ai, ItemResult.empty());
        return;
      }
      pendingItem = ai;
      Audio589505TrackInfoCallback callback = new Audio589505TrackInfoCallback(this, ai);
      if (ai.isAsset())
      {
        AssetInfoTask task = new AssetInfoTask(callback);
        infoTask = task;
        try
        {
          String url = ai.url;
          String folder = playlist != null ? playlist.folder : null;
          // Asset names are resolved inside the playlist folder when one is set. Example: folder
          // "music" and url "a.mp3" open "music/a.mp3".
          if ((folder != null) && (!"".equals(folder))) {
            url = folder + "/" + url;
          }
          AssetFileDescriptor afd = getAssets().openFd(url);
          
          task.execute(new AssetFileDescriptor[] { afd });
        }
        catch (IOException e)
        {
          // The asset could not be opened: lookup state is cleared and the reset runnable is
          // posted for the item.
          e.printStackTrace();
          infoTask = null;
          pendingItem = null;
          if (handler != null) {
            handler.post(new Audio589505ResetTrackRunnable(this, ai));
          }
        }
        return;
      }
      UrlInfoTask urlTask = new UrlInfoTask(callback);
      infoTask = urlTask;
      urlTask.execute(new String[] { ai.url });
      break;
    default: 
      return;
    }
  }
  
  /**
   * Dialog 2 wraps a newly inflated info view kept in trackInfoView; both OK and cancel clear
   * showingTrackInfo. Dialog 3 is an indeterminate progress dialog whose cancel stops the lookup.
   * removeDialog then discards it, so the next showDialog(3) creates it again.
   */
  @Override
  protected Dialog onCreateDialog(int id)
  {
    switch (id)
    {
    case 2: 
      trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
      return new AlertDialog.Builder(this).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
      {
        @Override
        public final void onClick(DialogInterface dialog, int which)
        {
          showingTrackInfo = false;
        }
      }).setOnCancelListener(new DialogInterface.OnCancelListener()
      {
        @Override
        public final void onCancel(DialogInterface dialog)
        {
          showingTrackInfo = false;
        }
      }).create();
    case 3: 
      ProgressDialog d = new ProgressDialog(this);
      d.setMessage(getString(R.string.getting_track_info));
      d.setIndeterminate(true);
      d.setOnCancelListener(new DialogInterface.OnCancelListener()
      {
        @Override
        public final void onCancel(DialogInterface dialog)
        {
          if (infoTask != null)
          {
            infoTask.cancel(true);
            
            infoTask = null;
            pendingItem = null;
            removeDialog(3);
          }
        }
      });
      return d;
    }
    return super.onCreateDialog(id);
  }
  
  /**
   * Checks the submenu entries that match the stored shuffle and repeat modes each time the menu
   * is about to show.
   */
  @Override
  public boolean onPrepareOptionsMenu(Menu menu)
  {
    MenuItem item = menu.findItem(R.id.shuffle_mode);
    SubMenu subMenu;
    MenuItem checkedItem;
    if (item != null)
    {
      subMenu = item.getSubMenu();
      if (subMenu != null)
      {
        checkedItem = subMenu.findItem(getPlaylistModePref() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
        if (checkedItem != null) {
          checkedItem.setChecked(true);
        }
      }
    }
    item = menu.findItem(R.id.repeat_mode);
    if (item != null)
    {
      subMenu = item.getSubMenu();
      if (subMenu != null)
      {
        Playlist.RepeatMode repeatMode = getRepeatModePref();
        int itemId;
        switch (repeatMode)
        {
        case OFF: 
        default: 
          itemId = R.id.repeat_mode_off;
          break;
        case ONE_TRACK: 
          itemId = R.id.repeat_mode_single;
          break;
        case ALL_TRACKS: 
          itemId = R.id.repeat_mode_all;
        }
        checkedItem = subMenu.findItem(itemId);
        if (checkedItem != null) {
          checkedItem.setChecked(true);
        }
      }
    }
    return super.onPrepareOptionsMenu(menu);
  }
  
  /**
   * Shows share as an always-visible action when enabled, and removes it otherwise. Refresh is
   * kept only while needsRefresh is set, and a deferred refresh animation is replayed. The result
   * comes from the base class's three-argument overload.
   */
  @Override
  public boolean onCreateOptionsMenu(Menu menu)
  {
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.audio_list_options_menu, menu);
    if (shareOptionEnabled)
    {
      MenuItem item = menu.findItem(R.id.share);
      if (item != null)
      {
        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        if (item != null)
        {
          item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
          item.setIcon(R.drawable.ic_share_black_24dp);
        }
      }
    }
    else
    {
      menu.removeItem(R.id.share);
    }
    if (needsRefresh)
    {
      refreshMenuItem = menu.findItem(R.id.refresh);
      if (refreshAnimationPending) {
        startRefreshAnimation();
      }
    }
    else
    {
      refreshMenuItem = null;
      menu.removeItem(R.id.refresh);
    }
    return super.onCreateOptionsMenu(inflater, menu, false);
  }
  
  /**
   * For expandable playlists, reads the manager's persisted status. EXPANDED re-expands the list,
   * SAVED reloads it with a 24-hour maxAge, and any other status does nothing.
   */
  @Override
  protected void onRestart()
  {
    super.onRestart();
    if (playlistExpandable)
    {
      AdHelper.resume();
      
      PlaylistStatus status = Audio589505_PlaylistManager.readStatus(this);
      if (status == PlaylistStatus.EXPANDED)
      {
        expandPlaylist();
      }
      else if (status == PlaylistStatus.SAVED)
      {
        long maxAge = 86400000L;
        loadPlaylist(maxAge);
      }
    }
  }
  
  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState) {
    super.onRestoreInstanceState(savedInstanceState);
  }
  
  /**
   * Flags recreation for a configuration change; onPause resets the flag to false.
   */
  @Override
  public Object onRetainCustomNonConfigurationInstance()
  {
    retainingInstance = true;
    
    return super.onRetainCustomNonConfigurationInstance();
  }
  
  /**
   * Stores what onCreate reads back: the pending lookup, the info dialog fields with its current
   * scroll offset, the refresh and expandability flags, and the title text.
   */
  @Override
  public void onSaveInstanceState(Bundle state)
  {
    super.onSaveInstanceState(state);
    if (pendingItem != null) {
      state.putParcelable("GettingTrackInfo", pendingItem);
    }
    state.putString("LastBad7Html", lastHtml);
    state.putBoolean("ShowingTrackInfo", showingTrackInfo);
    if ((showingTrackInfo) && (trackInfoView != null))
    {
      View scrollView = trackInfoView.findViewById(R.id.scrollview);
      if (scrollView != null)
      {
        trackInfoScrollY = scrollView.getScrollY();
        state.putInt("TrackInfoScrollY", trackInfoScrollY);
      }
    }
    state.putString("TrackInfoTitle", trackInfoTitle);
    state.putString("TrackInfoAlbum", trackInfoAlbum);
    state.putString("TrackInfoArtist", trackInfoArtist);
    state.putString("TrackInfoYear", trackInfoYear);
    state.putString("TrackInfoShoutcast", trackInfoShoutcast);
    state.putString("TrackInfoDescription", trackInfoDescription);
    
    state.putBoolean("StartProgressWhenActionReady", refreshAnimationPending);
    state.putBoolean("NeedRefreshAction", needsRefresh);
    state.putBoolean("PlaylistIsExpandable", playlistExpandable);
    state.putString("StatusText", statusText);
  }
  
  @Override
  protected void onResume() {
    super.onResume();
  }
  
  /**
   * Binds to AudioService with a START intent unless already bound or binding, and registers each
   * of the three local receivers once. Then it refreshes the controls, which show no track until
   * the connection arrives.
   */
  @Override
  protected void onStart()
  {
    super.onStart();
    
    playerType = PodcastPreferences.getPlayerType(this);
    if ((!serviceBound) && (!serviceBinding))
    {
      serviceBinding = true;
      Intent startIntent = new Intent("com.mivorio.dev898491.app1027826.audio.action.START", null, this, AudioService.class);
      
      startIntent.putExtra("com.mivorio.dev898491.app1027826.extra.PLAYER_TYPE", 0);
      bindService(startIntent, serviceConnection, BIND_AUTO_CREATE);
    }
    if (audioServiceReceiver == null)
    {
      IntentFilter intentFilter = new IntentFilter("com.mivorio.dev898491.app1027826.broadcast.STATE_CHANGED");
      
      intentFilter.addAction("com.mivorio.dev898491.app1027826.broadcast.NOW_PLAYING_TEXT_CHANGED");
      intentFilter.addAction("com.mivorio.dev898491.app1027826.broadcast.POSITION_CHANGED");
      intentFilter.addAction("com.mivorio.dev898491.app1027826.broadcast.TRACK_CHANGED");
      intentFilter.addAction("com.mivorio.dev898491.app1027826.broadcast.ERROR");
      intentFilter.addCategory("android.intent.category.DEFAULT");
      audioServiceReceiver = new AudioServiceReceiver();
      broadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
    }
    if (setRingtoneReceiver == null)
    {
      IntentFilter intentFilter = new IntentFilter("com.mivorio.dev898491.app1027826.SetRingtoneService.RINGTONE_SET");
      
      intentFilter.addAction("com.mivorio.dev898491.app1027826.SetRingtoneService.ERROR");
      intentFilter.addCategory("android.intent.category.DEFAULT");
      setRingtoneReceiver = new SetRingtoneReceiver();
      broadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
    }
    if (playlistReceiver == null)
    {
      IntentFilter intentFilter = new IntentFilter("com.mivorio.dev898491.app1027826.Audio589505.PlaylistManager.broadcast.PLAYLIST_LOADED");
      
      intentFilter.addAction("com.mivorio.dev898491.app1027826.Audio589505.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      intentFilter.addAction("com.mivorio.dev898491.app1027826.Audio589505.PlaylistManager.broadcast.PLAYLIST_SAVED");
      intentFilter.addAction("com.mivorio.dev898491.app1027826.Audio589505.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      intentFilter.addAction("com.mivorio.dev898491.app1027826.Audio589505.PlaylistManager.broadcast.ERROR");
      intentFilter.addCategory("android.intent.category.DEFAULT");
      playlistReceiver = new PlaylistManagerReceiver();
      broadcastManager.registerReceiver(playlistReceiver, intentFilter);
    }
    updateControls();
  }
  
  /**
   * Saves the playlist file unless the manager is already saving or expanding, and cancels the
   * cache pass. It unbinds, unregisters the receivers, and drops the title and seek bar views,
   * which are looked up again later.
   */
  @Override
  protected void onStop() {
    super.onStop();
    if ((playlistExpandable) && 
      (!Audio589505_PlaylistManager.isSavingOrExpanding(this))) {
      savePlaylistFile();
    }
    if (cacheTask != null)
    {
      cacheTask.cancel(true);
      cacheTask = null;
    }
    // Unbinding while a bind is still in flight also abandons that connection, so
    // onServiceConnected will not fire after stop.
    if ((serviceBound) || (serviceBinding))
    {
      unbindService(serviceConnection);
      serviceBound = false;
      serviceBinding = false;
    }
    if (audioServiceReceiver != null)
    {
      broadcastManager.unregisterReceiver(audioServiceReceiver);
      audioServiceReceiver = null;
    }
    if (setRingtoneReceiver != null)
    {
      broadcastManager.unregisterReceiver(setRingtoneReceiver);
      setRingtoneReceiver = null;
    }
    if (playlistReceiver != null)
    {
      broadcastManager.unregisterReceiver(playlistReceiver);
      playlistReceiver = null;
    }
    titleView = null;
    seekBar = null;
    stopRefreshAnimation();
  }
  
  @Override
  protected void onUserLeaveHint() {}
  
  /**
   * Set by onServiceConnected and cleared in onDestroy; onServiceDisconnected leaves it in place.
   */
  private AudioService audioService;
}
