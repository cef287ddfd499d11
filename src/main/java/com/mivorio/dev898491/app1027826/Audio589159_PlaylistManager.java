/*
 * Runs playlist work on a background worker queue: onHandleIntent takes each started intent in
 * turn and loads a playlist file, expands the shared playlist with tracks from string-array
 * resources, or saves it. Each step records a PlaylistStatus both in a volatile field and in
 * private shared preferences, so other components can poll it through the static helpers. Each
 * outcome goes out as a local broadcast carrying the filename, playlist id or status. A loaded or
 * expanded playlist is kept in a static field for later expand and save requests, while cancel
 * intents are caught on the main thread in onStartCommand, which flips flags the worker checks.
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

public class Audio589159_PlaylistManager extends IntentService {

  private static final String ACTION_LOAD = "com.mivorio.dev898491.app1027826.Audio589159.PlaylistManager.action.LOAD";
  private static final String ACTION_SAVE = "com.mivorio.dev898491.app1027826.Audio589159.PlaylistManager.action.SAVE";
  private static final String ACTION_CANCEL = "com.mivorio.dev898491.app1027826.Audio589159.PlaylistManager.action.CANCEL";

  /**
   * Broadcast actions emitted by the PlaylistManager service
   */
  private static final String BC_ACTION_PLAYLIST_NOT_LOADED = "com.mivorio.dev898491.app1027826.Audio589159.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
  private static final String BC_ACTION_PLAYLIST_LOADED = "com.mivorio.dev898491.app1027826.Audio589159.PlaylistManager.broadcast.PLAYLIST_LOADED";
  private static final String BC_ACTION_ERROR = "com.mivorio.dev898491.app1027826.Audio589159.PlaylistManager.broadcast.ERROR";
  private static final String BC_ACTION_PLAYLIST_EXPANDED = "com.mivorio.dev898491.app1027826.Audio589159.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
  private static final String BC_ACTION_PLAYLIST_SAVED = "com.mivorio.dev898491.app1027826.Audio589159.PlaylistManager.broadcast.PLAYLIST_SAVED";

  private static final String PREFS_NAME = "com.mivorio.dev898491.app1027826.Audio589159.PlaylistManager";
  private static final String PREFERENCES_STATUS_KEY = "STATUS";

  private static final String EXTRA_FILENAME = "com.mivorio.dev898491.app1027826.PlaylistManager.extra.FILENAME";
  private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev898491.app1027826.PlaylistManager.extra.MAX_AGE_MILLISECS";
  private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev898491.app1027826.PlaylistManager.extra.PLAYLIST_ID";
  private static final String EXTRA_STATUS = "com.mivorio.dev898491.app1027826.PlaylistManager.extra.STATUS";

  private static final String ACTION_EXPAND = "com.mivorio.dev898491.app1027826.Audio589159.PlaylistManager.action.EXPAND";
  private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev898491.app1027826.PlaylistManager.extra.FILES_RES_ID";
  private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev898491.app1027826.PlaylistManager.extra.TITLES_RES_ID";
  private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev898491.app1027826.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
  private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev898491.app1027826.PlaylistManager.extra.TRACK_TYPES_RES_ID";
  private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev898491.app1027826.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

  /**
   * Process-wide playlist set by a successful load or expand, or by setSharedPlaylist; EXPAND and
   * SAVE read it instead of a file, so while it is null they end in ERROR_EXPANDING and
   * ERROR_SAVING.
   */
  private static Playlist sharedPlaylist = null;

  /**
   * These fields are volatile because onStartCommand and onDestroy run on the main thread while
   * onHandleIntent runs on the service's worker thread.
   */
  private volatile PlaylistStatus status;
  private volatile boolean cancelled;
  /**
   * savePlaylist also stores its loader here, so during a save this holds the saving loader;
   * onDestroy checks for status SAVING so that loader is not cancelled.
   */
  private volatile Playlist.PlaylistLoader playlistLoader;
  private volatile Playlist.PlaylistExpander playlistBuilder;
  /**
   * Created in onCreate, which runs before any intent is handled; every broadcast in this class is
   * sent through it.
   */
  private LocalBroadcastManager broadcastManager;

  public Audio589159_PlaylistManager() {
    super("Audio589159_PlaylistManager");
    // This sets only the in-memory value; the persisted status keeps whatever was last written
    // until setStatus runs.
    this.status = PlaylistStatus.UNKNOWN;
  }
  /**
   * Creates an intent that asks this service to load the playlist from the given file,
   * regardless of its age.
   * @see android.app.IntentService
   * @see Playlist.PlaylistLoader
   */
  static Intent createLoadIntent(final Context context, final String filename) {
    Intent intent = new Intent(ACTION_LOAD, null, context, Audio589159_PlaylistManager.class);
    intent.putExtra(EXTRA_FILENAME, filename);
    // A max age of 0 disables the age check in loadPlaylist, whereas a LOAD intent without this
    // extra falls back to one day.
    intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
    return intent;
  }

  /**
   * Loads the playlist with the given filename. Returns null if the loader was cancelled or failed,
   * if the file is older than maxAge, missing or could not be read.
   * @see Playlist
   */
  private Playlist loadPlaylist(final String filename, long maxAge) {
    Playlist playlist = null;
    playlistLoader = new Playlist.PlaylistLoader();
    PlaylistStatus notLoaded;
    try {
      // The time is taken before the read, so a slow load does not count toward the file's age.
      long now = System.currentTimeMillis();
      playlistLoader.load(this, filename);
      // On cancel the method returns null without touching status, leaving LOADING for
      // onHandleIntent to replace with CANCELLED_LOADING.
      if (playlistLoader.isCancelled() || playlistLoader.hasFailed()) {
        if (playlistLoader.hasFailed()) {
          setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return playlist;
      }
      long age = now - playlistLoader.timestamp;
      // Example: with maxAge 86400000 and a file written 25 hours earlier, age is 90000000, so it
      // is stale; a negative age, meaning a timestamp ahead of the clock, is stale too. With
      // maxAge 0 neither test runs.
      if (maxAge > 0 && (age < 0 || age > maxAge) ) {
        setStatus(PlaylistStatus.STALE);
        return null;
      }
      playlist = playlistLoader.getPlaylist(this);
      setStatus(PlaylistStatus.FRESH);
      // The audio service is told before the caller broadcasts PLAYLIST_LOADED.
      AudioService.onPlaylistLoaded(playlist);
      return playlist;
    } catch (FileNotFoundException fnfe) {
      notLoaded = PlaylistStatus.NOT_FOUND;
    } catch (IOException ie) {
      ie.printStackTrace();
      notLoaded = PlaylistStatus.ERROR_LOADING;
    }
    setStatus(notLoaded);

    return playlist;
  }

  /**
   * Reads the status from the shared preferences.
   * @param wrapper context used to read the preferences
   * @return the PlaylistStatus
   */
  static PlaylistStatus getStatus(final ContextWrapper wrapper) {
    String defaultStatus = PlaylistStatus.UNKNOWN.name();
    PlaylistStatus status = PlaylistStatus.UNKNOWN;

    // Missing preferences or a missing key leave the result at UNKNOWN.
    SharedPreferences prefs = wrapper.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
    if (prefs != null && prefs.contains(PREFERENCES_STATUS_KEY)) {
      String statusValue = prefs.getString(PREFERENCES_STATUS_KEY, defaultStatus);
      // valueOf matches because setStatus stores status.name(); any other stored string would make
      // valueOf throw IllegalArgumentException.
      status = PlaylistStatus.valueOf(statusValue);
    }
    return status;
  }

  public static String getPrefix() {
    return PREFS_NAME + ".";
  }

  static void setSharedPlaylist(Playlist playlist) {
    sharedPlaylist = playlist;
  }

  private void savePlaylist(final Playlist playlist, final String filename) {
    // A null playlist or a null or empty filename fails before any loader is made, and the error
    // broadcast carries no playlist id.
    if (playlist == null || filename == null || "".equals(filename)) {
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(filename, null);
      return;
    } else {
      setStatus(PlaylistStatus.SAVING);
    }

    // This replaces any loader from an earlier load, so cancel and onDestroy now act on the saving
    // loader.
    playlistLoader = new Playlist.PlaylistLoader(playlist);

    try {
      playlistLoader.save(this, filename);
      setStatus(PlaylistStatus.SAVED);
      // Sent only after save returns without an IOException.
      Intent broadcast = new Intent();
      broadcast.setAction(BC_ACTION_PLAYLIST_SAVED);
      broadcast.addCategory(Intent.CATEGORY_DEFAULT);
      broadcast.putExtra(EXTRA_FILENAME, filename);
      broadcastManager.sendBroadcast(broadcast);
    } catch (IOException ie) {
      ie.printStackTrace();
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(filename, null);
    }
  }

  /**
   * Places the given status into the shared preferences.
   */
  private void setStatus(final PlaylistStatus status) {
    this.status = status;

    // The null checks let the method fall back to updating only the field.
    SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
    if (prefs == null) {
      return;
    }

    SharedPreferences.Editor editor = prefs.edit();
    if (editor == null) {
      return;
    }

    editor.putString(PREFERENCES_STATUS_KEY, status.name());

    // commit writes synchronously, so a getStatus call made right after sees the new value, even
    // though status can change several times within one intent.
    editor.commit();
  }

  private void broadcastError(final String filename, final String playlistId) {
    Intent broadcast = new Intent();
    broadcast.setAction(BC_ACTION_ERROR);
    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
    // The status extra is read from the field, so every caller sets the failure status before
    // calling this.
    broadcast.putExtra(EXTRA_STATUS, status.name());
    if (filename != null) {
      broadcast.putExtra(EXTRA_FILENAME, filename);
    }
    if (playlistId != null) {
      broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
    }
    broadcastManager.sendBroadcast(broadcast);
  }

  static Playlist getSharedPlaylist() {
    return sharedPlaylist;
  }
  
  /**
   * These helpers read the persisted status rather than an instance field, so any context can call
   * them without a running service instance.
   */
  static boolean isExpanding(final ContextWrapper wrapper) {
    PlaylistStatus status = getStatus(wrapper);
    return status == PlaylistStatus.EXPANDING;
  }
  
  static boolean isLoadingOrExpanding(final ContextWrapper wrapper) {
    PlaylistStatus status = getStatus(wrapper);
    return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
  }

  static boolean isSavingOrExpanding(final ContextWrapper wrapper) {
    PlaylistStatus status = getStatus(wrapper);
    return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
  }

  @Override
  public void onCreate() {
    super.onCreate();
    broadcastManager = LocalBroadcastManager.getInstance(this);
  }

  @Override
  public void onDestroy() {
    // The loader is cancelled by setting its state directly, while the expander has its own cancel
    // method.
    if (status != PlaylistStatus.SAVING && playlistLoader != null && (playlistLoader.isPending() || playlistLoader.isRunning())) {
      playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    }
    if (playlistBuilder != null && (playlistBuilder.isPending() || playlistBuilder.isRunning())) {
      playlistBuilder.cancel();
    }
    super.onDestroy();
  }

  @Override
  protected void onHandleIntent(final Intent intent) {
    if (intent == null) {
      return;
    }
    final String action = intent.getAction();
    if (ACTION_LOAD.equals(action)) {
      setStatus(PlaylistStatus.LOADING);
      String filename = intent.getStringExtra(EXTRA_FILENAME);
      // 86400000 ms is 24 hours; createLoadIntent always sends 0, so this default applies only to
      // LOAD intents built elsewhere.
      long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000);
      if (filename == null || "".equals(filename)) {
        setStatus(PlaylistStatus.ERROR_LOADING);
        broadcastError(filename, null);
        return;
      }
      Playlist playlist = loadPlaylist(filename, maxAge);
      // Checked after loading, so the service flag, the loader state set by onStartCommand, or a
      // cancelled builder still held from an earlier expand each turn the result into
      // CANCELLED_LOADING even when a playlist was read.
      if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) || (playlistBuilder != null && playlistBuilder.isCancelled())) {
        // Cancelled so abort and send error broadcast
        setStatus(PlaylistStatus.CANCELLED_LOADING);
        broadcastError(filename, null);
      } else if (playlist == null) {
        Intent broadcast = new Intent();
        broadcast.setAction(BC_ACTION_PLAYLIST_NOT_LOADED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_STATUS, status.name());
        broadcast.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(broadcast);
      } else {
        // Loaded successfully
        Intent broadcast = new Intent();
        broadcast.setAction(BC_ACTION_PLAYLIST_LOADED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // Keep it for later requests
        sharedPlaylist = playlist;
        broadcast.putExtra(EXTRA_FILENAME, filename);
        broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
        broadcastManager.sendBroadcast(broadcast);
      }
    } else if (ACTION_EXPAND.equals(action)) {
      setStatus(PlaylistStatus.EXPANDING);
      // The static field is read once, and every later step uses this local copy.
      Playlist original = sharedPlaylist;
      if (original != null) {
        String originalId = original.id;
        // A missing extra yields resource id 0; all four ids are passed to getStringArray below.
        int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
        int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
        int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
        int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
        String filename = intent.getStringExtra(EXTRA_FILENAME);

        boolean saveAfterExpanding = true;
        // Saving needs both the flag and a filename other than the empty string; a null filename
        // with the flag set still reaches savePlaylist, which then reports ERROR_SAVING.
        if ("".equals(filename) || !intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false)) {
          saveAfterExpanding = false;
        }

        Playlist expanded;
        if (cancelled) {
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError(null, original.id);
          return;
        } else {
          expanded = null;
          if (original != null) {
            Resources resources = getResources();
            if (resources != null) {
              // The builder starts with the original's id and title, and the lines below copy the
              // rest of its metadata, so the expanded playlist keeps the original's identity and
              // gains the tracks from the four arrays.
              playlistBuilder = new Playlist.PlaylistExpander(original.id, original.title);
              if (playlistBuilder != null) {
                String[] files = resources.getStringArray(filesResId);
                String[] titles = resources.getStringArray(titlesResId);
                String[] descriptions = resources.getStringArray(descriptionsResId);
                String[] trackTypes = resources.getStringArray(trackTypesResId);
                playlistBuilder.creator = original.creator;
                playlistBuilder.info = original.info;
                playlistBuilder.shuffleMode = original.shuffleMode;
                playlistBuilder.repeatMode = original.repeatMode;
                playlistBuilder.description = original.description;
                playlistBuilder.imageUrl = original.imageUrl;
                expanded = playlistBuilder.expand(files, titles, descriptions, trackTypes).build();
              }
            }
          }
        }
        // onStartCommand can cancel the builder while expand runs, and a cancellation wins over
        // any built result.
        if (playlistBuilder != null && playlistBuilder.isCancelled()) {
          // Cancelled so ignore
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError(null, originalId);
        } else if (expanded != null) {
          setStatus(PlaylistStatus.EXPANDED);
          // The audio service hears of the expansion before the broadcast and before the optional
          // save, which can then move status on to SAVED or ERROR_SAVING.
          AudioService.onPlaylistExpanded(expanded);
          Intent broadcast = new Intent();
          broadcast.setAction(BC_ACTION_PLAYLIST_EXPANDED);
          broadcast.addCategory(Intent.CATEGORY_DEFAULT);
          // Keep it for later requests
          sharedPlaylist = expanded;
          broadcast.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
          broadcastManager.sendBroadcast(broadcast);
            
          if (saveAfterExpanding) {
            savePlaylist(expanded, filename);
          }
        } else {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, originalId);
        }
      } else {
        // With no shared playlist there is no id to put in the error broadcast.
        setStatus(PlaylistStatus.ERROR_EXPANDING);
        broadcastError(null, null);
      }
    } else if (ACTION_SAVE.equals(action)) {
      // savePlaylist sets SAVING again, or replaces it with ERROR_SAVING when the shared playlist
      // or filename is missing.
      setStatus(PlaylistStatus.SAVING);
      Playlist original = sharedPlaylist;
      String filename = intent.getStringExtra(EXTRA_FILENAME);
      savePlaylist(original, filename);
    } else if (ACTION_CANCEL.equals(action)) {
      // Cancelling is handled in onStartCommand
    }
  }
  
  @Override
  public int onStartCommand(final Intent intent, final int flags, final int startId) {
    // Cancel is handled here because onHandleIntent takes queued intents one at a time, so a
    // CANCEL intent would otherwise wait behind the work it is meant to stop.
    if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
      // Cancel any current operations
      cancelled = true;
      if (playlistLoader != null) {
        playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
      }
      if (playlistBuilder != null) {
        playlistBuilder.cancel();
      }
      // stopSelf leads to onDestroy, which repeats the cancel checks for whichever loader or
      // builder is still pending or running.
      this.stopSelf();
    }
    // The cancel intent is still passed on and queued, and onHandleIntent does nothing with it.
    return super.onStartCommand(intent, flags, startId);
  }
}
