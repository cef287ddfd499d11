/*
 * Runs playlist jobs one at a time on the IntentService worker thread: LOAD reads a file into a
 * Playlist, EXPAND builds a larger playlist from string-array resources starting from the static
 * currentPlaylist, and SAVE writes currentPlaylist to a file. Each stage is recorded by setStatus
 * both in a field and in private SharedPreferences, so other components can poll it through
 * readStatus and the is* helpers. Outcomes go out as local broadcasts, and AudioService is told
 * directly of loaded and expanded playlists. CANCEL is acted on in onStartCommand on the main
 * thread, which flags the loader and expander the worker is using.
 */
package com.mivorio.dev898491.app1027826;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio589118_PlaylistManager extends IntentService {
  /**
   * Volatile because the worker thread writes it while onDestroy reads it on the main thread.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  private volatile Playlist.PlaylistLoader loader;
  private volatile Playlist.PlaylistExpander expander;
  /**
   * Set only by a CANCEL in onStartCommand and never cleared here, so it stays true for the rest
   * of this service instance.
   */
  private volatile boolean cancelled;
  /**
   * Static, so it outlives service instances; LOAD and a successful EXPAND replace it, and SAVE
   * writes whatever it holds.
   */
  private static Playlist currentPlaylist;
  private LocalBroadcastManager broadcaster;

  static Playlist getCurrentPlaylist() { return currentPlaylist; }

  static void setCurrentPlaylist(Playlist playlist) { currentPlaylist = playlist; }
  
  /**
   * A max age of 0 makes loadPlaylist accept the file however old it is; an intent without this
   * extra gets a one-day limit in onHandleIntent instead.
   */
  static Intent createLoadIntent(Context context, String filename) {
    Intent intent = new Intent("com.mivorio.dev898491.app1027826.Audio589118.PlaylistManager.action.LOAD", null, context, Audio589118_PlaylistManager.class);
    intent.putExtra("com.mivorio.dev898491.app1027826.PlaylistManager.extra.FILENAME", filename);
    intent.putExtra("com.mivorio.dev898491.app1027826.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
    return intent;
  }

  /**
   * Returns null unless the load succeeded and the file is young enough; the status tells callers
   * why. Example: max age 86400000 and a timestamp two hours before startTime gives an age of
   * 7200000, so the playlist is FRESH; a timestamp after startTime gives a negative age and STALE.
   * If the loader was cancelled without failing, the status is left as LOADING and onHandleIntent
   * reports the cancel.
   */
  private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {
    Playlist playlist = null;
    loader = new Playlist.PlaylistLoader();
    if (loader != null) {
      try {
        long startTime = System.currentTimeMillis();
        loader.load(this, filename);
        if ((!loader.isCancelled()) && (!loader.hasFailed())) {
          // startTime is taken before load, so the age is measured from when this request began,
          // not from when reading finished.
          long fileAgeMillis = startTime - loader.timestamp;
          if ((maxAgeMilliSecs <= 0) || ((fileAgeMillis >= 0) && (fileAgeMillis <= maxAgeMilliSecs))) {
            playlist = loader.getPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
            // AudioService hears of the playlist here, before onHandleIntent updates
            // currentPlaylist and broadcasts.
            AudioService.onPlaylistLoaded(playlist);
          }
          else setStatus(PlaylistStatus.STALE);
        }
        else if (loader.hasFailed()) setStatus(PlaylistStatus.ERROR_LOADING);
      } catch (FileNotFoundException e) { setStatus(PlaylistStatus.NOT_FOUND); }
      catch (IOException e) { e.printStackTrace(); setStatus(PlaylistStatus.ERROR_LOADING); }
    }
    return playlist;
  }
  
  /**
   * A null playlist or a null or empty filename goes straight to ERROR_SAVING with an error
   * broadcast. The status stays SAVING while writing, which keeps onDestroy from cancelling this
   * loader mid-save.
   */
  private void savePlaylist(Playlist playlist, String filename) {
    if ((playlist != null) && (filename != null) && (!"".equals(filename))) {
      setStatus(PlaylistStatus.SAVING);
      loader = new Playlist.PlaylistLoader(playlist);
      if (loader != null) {
        try {
          loader.save(this, filename);
          setStatus(PlaylistStatus.SAVED);
          Intent intent = new Intent();
          intent.setAction("com.mivorio.dev898491.app1027826.Audio589118.PlaylistManager.broadcast.PLAYLIST_SAVED");
          intent.addCategory(Intent.CATEGORY_DEFAULT);
          intent.putExtra("com.mivorio.dev898491.app1027826.PlaylistManager.extra.FILENAME", filename);
          broadcaster.sendBroadcast(intent);
        } catch (IOException e) {
          e.printStackTrace();
          setStatus(PlaylistStatus.ERROR_SAVING);
          broadcastError(filename, null);
        }
      }
    }
    else {
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(filename, null);
    }
  }

  /**
   * The STATUS extra carries whatever setStatus last stored, so callers set the error status first
   * and receivers can tell which stage failed.
   */
  private void broadcastError(String filename, String playlistId) {
    Intent intent = new Intent();
    intent.setAction("com.mivorio.dev898491.app1027826.Audio589118.PlaylistManager.broadcast.ERROR");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.mivorio.dev898491.app1027826.PlaylistManager.extra.STATUS", status.name());
    if(filename != null) intent.putExtra("com.mivorio.dev898491.app1027826.PlaylistManager.extra.FILENAME", filename);
    if(playlistId != null) intent.putExtra("com.mivorio.dev898491.app1027826.PlaylistManager.extra.PLAYLIST_ID", playlistId);
    broadcaster.sendBroadcast(intent);
  }
  
  private void setStatus(PlaylistStatus status) {
    this.status = status;
    // commit writes synchronously, so a readStatus from another component right after sees the new
    // value.
    SharedPreferences prefs = getSharedPreferences("com.mivorio.dev898491.app1027826.Audio589118.PlaylistManager", Context.MODE_PRIVATE);
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      
      if (editor != null) {
        editor.putString("STATUS", status.name());
        editor.commit();
      }
    }
  }
  
  static PlaylistStatus readStatus(ContextWrapper context) {
    // UNKNOWN is returned when no status has ever been stored.
    PlaylistStatus result = PlaylistStatus.UNKNOWN;
    
    SharedPreferences prefs = context.getSharedPreferences("com.mivorio.dev898491.app1027826.Audio589118.PlaylistManager", Context.MODE_PRIVATE);
    if ((prefs != null) && (prefs.contains("STATUS"))) {
      result = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    }
    
    return result;
  }
  
  static boolean isExpanding(ContextWrapper context) { return readStatus(context) == PlaylistStatus.EXPANDING; }
  
  static boolean isLoadingOrExpanding(ContextWrapper context) {
    PlaylistStatus status = readStatus(context);
    return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
  }
  
  static boolean isSavingOrExpanding(ContextWrapper context) {
    PlaylistStatus status = readStatus(context);
    return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
  }
  
  /**
   * Shared start of the action and broadcast names; the extra keys use a different prefix without
   * the Audio589118 part.
   */
  public static String getPrefix() { return "com.mivorio.dev898491.app1027826.Audio589118.PlaylistManager."; }
  
  @Override
  public void onCreate() {
    super.onCreate();
    broadcaster = LocalBroadcastManager.getInstance(this);
  }
  
  @Override
  public void onDestroy() {
    // A save in progress is left to finish, while a pending or running expansion is always
    // cancelled.
    if (status != PlaylistStatus.SAVING) {
      if ((loader != null) && ((loader.isPending() || loader.isRunning())))
        loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    }
    if ((expander != null) && ((expander.isRunning() || expander.isPending())))
      expander.cancel();
    super.onDestroy();
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    if (intent != null) {
      final String action = intent.getAction();
      if ("com.mivorio.dev898491.app1027826.Audio589118.PlaylistManager.action.LOAD".equals(action)) {
        setStatus(PlaylistStatus.LOADING);
        final String filename = intent.getStringExtra("com.mivorio.dev898491.app1027826.PlaylistManager.extra.FILENAME");
        // One day, 24 × 60 × 60 × 1000 ms, applies only when the extra is missing;
        // createLoadIntent always supplies 0.
        final long maxAgeMillis = intent.getLongExtra("com.mivorio.dev898491.app1027826.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
        if ((filename == null) || ("".equals(filename))) {
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(filename, null);
        }
        else {
          Playlist playlist = loadPlaylist(filename, maxAgeMillis);
          // A cancel wins over the result: CANCELLED_LOADING is reported even if a playlist was
          // read.
          if ((cancelled) || ((loader != null) && (loader.isCancelled())) || (expander != null) && (expander.isCancelled())) {
            setStatus(PlaylistStatus.CANCELLED_LOADING);
            broadcastError(filename, null);
          }
          else {
            if (playlist != null) {
              Intent broadcastIntent = new Intent();
              broadcastIntent.setAction("com.mivorio.dev898491.app1027826.Audio589118.PlaylistManager.broadcast.PLAYLIST_LOADED");
              broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
              // currentPlaylist is set before sending, so a receiver that calls getCurrentPlaylist
              // gets the new playlist.
              currentPlaylist = playlist;
              broadcastIntent.putExtra("com.mivorio.dev898491.app1027826.PlaylistManager.extra.FILENAME", filename);
              broadcastIntent.putExtra("com.mivorio.dev898491.app1027826.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
              broadcaster.sendBroadcast(broadcastIntent);
            }
            else {
              Intent broadcastIntent = new Intent();
              broadcastIntent.setAction("com.mivorio.dev898491.app1027826.Audio589118.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
              broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
              // STATUS tells receivers the reason, such as STALE, NOT_FOUND or ERROR_LOADING.
              broadcastIntent.putExtra("com.mivorio.dev898491.app1027826.PlaylistManager.extra.STATUS", status.name());
              broadcastIntent.putExtra("com.mivorio.dev898491.app1027826.PlaylistManager.extra.FILENAME", filename);
              broadcaster.sendBroadcast(broadcastIntent);
            }
          }
        }
      }
      else if ("com.mivorio.dev898491.app1027826.Audio589118.PlaylistManager.action.EXPAND".equals(action)) {
        setStatus(PlaylistStatus.EXPANDING);
        // Works from the playlist current at this moment; with none, ERROR_EXPANDING is broadcast
        // with no playlist id.
        Playlist playlist = currentPlaylist;
        String playlistId = null;
        Playlist expandedPlaylist = null;
        if (playlist != null) {
          playlistId = playlist.id;
          final int filesResId = intent.getIntExtra("com.mivorio.dev898491.app1027826.PlaylistManager.extra.FILES_RES_ID", 0);
          final int titlesResId = intent.getIntExtra("com.mivorio.dev898491.app1027826.PlaylistManager.extra.TITLES_RES_ID", 0);
          final int descriptionResId = intent.getIntExtra("com.mivorio.dev898491.app1027826.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
          final int trackTypesResId = intent.getIntExtra("com.mivorio.dev898491.app1027826.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
          final String filename = intent.getStringExtra("com.mivorio.dev898491.app1027826.PlaylistManager.extra.FILENAME");
          // Saving needs both the flag and a filename other than ""; a null filename passes this
          // test and savePlaylist then reports ERROR_SAVING.
          final boolean saveAfterExpanding = (!"".equals(filename)) && (intent.getBooleanExtra("com.mivorio.dev898491.app1027826.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));

          // Checked before touching resources, so a CANCEL that arrived while this intent was
          // queued skips the expansion work.
          if (cancelled) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlist.id);
            return;
          }
          else {
            Resources resources = getResources();
            if (resources != null) {
              // The expander copies the source playlist's id, title and metadata, so the expanded
              // playlist keeps them.
              expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
              if (expander != null) {
                String[] files = resources.getStringArray(filesResId);
                String[] titles = resources.getStringArray(titlesResId);
                String[] descriptions = resources.getStringArray(descriptionResId);
                String[] trackTypeParams = resources.getStringArray(trackTypesResId);
                expander.folder = playlist.folder;
                expander.description = playlist.description;
                expander.info = playlist.info;
                expander.shuffleMode = playlist.shuffleMode;
                expander.repeatMode = playlist.repeatMode;
                expander.creator = playlist.creator;
                expandedPlaylist = expander.expand(files, titles, descriptions, trackTypeParams).build();
              }
            }
          }
          // As with loading, a cancel during expansion outranks a built playlist.
          if ((expander != null) && (expander.isCancelled())) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlistId);
          }
          else if (expandedPlaylist != null) {
            setStatus(PlaylistStatus.EXPANDED);
            // Order: notify AudioService, replace currentPlaylist, broadcast PLAYLIST_EXPANDED,
            // then optionally save, so the status moves from EXPANDED to SAVING and then SAVED or
            // ERROR_SAVING.
            AudioService.onPlaylistExpanded(expandedPlaylist);

            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction("com.mivorio.dev898491.app1027826.Audio589118.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            currentPlaylist = expandedPlaylist;
            broadcastIntent.putExtra("com.mivorio.dev898491.app1027826.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
            broadcaster.sendBroadcast(broadcastIntent);
            if (saveAfterExpanding) savePlaylist(expandedPlaylist, filename);
          }
          else {
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, playlistId);
          }
        } else {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, playlistId);
        }
      } else if ("com.mivorio.dev898491.app1027826.Audio589118.PlaylistManager.action.SAVE".equals(action)) {
        setStatus(PlaylistStatus.SAVING);
        final String filename = intent.getStringExtra("com.mivorio.dev898491.app1027826.PlaylistManager.extra.FILENAME");
        // If no playlist is current, savePlaylist reports ERROR_SAVING.
        savePlaylist(currentPlaylist, filename);
      } else if ("com.mivorio.dev898491.app1027826.Audio589118.PlaylistManager.action.CANCEL".equals(action)) {
        // Cancelling the expansion or loading is implemented in onStartCommand()
      }
    }
  }
  
    /**
     * Runs on the main thread as soon as an intent arrives, unlike onHandleIntent, which waits for
     * earlier jobs. That lets CANCEL flag the loader and expander the worker is busy with. The
     * intent is still passed to super, so CANCEL is also queued and ignored by onHandleIntent.
     */
    @Override
    public int onStartCommand (Intent intent, int flags, int startId) {
      if (intent != null) {
        final String action = intent.getAction();
        if ("com.mivorio.dev898491.app1027826.Audio589118.PlaylistManager.action.CANCEL".equals(action)) {
          cancelled = true;
          
          if (loader != null)
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
          if (expander != null) {
            expander.cancel();
          }
          
          stopSelf();
        }
      }
      return super.onStartCommand(intent, flags, startId);
    }
    
  public Audio589118_PlaylistManager() {
    // The name labels the IntentService worker thread.
    super("Audio589118_PlaylistManager");
  }
}
