/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome through a local broadcast. Every step writes a PlaylistStatus both to a
 * field and to private SharedPreferences, so other components can poll progress through the static
 * is... helpers without binding to the service. A cancel intent is seen on the main thread in
 * onStartCommand, which sets flags and cancels the active loader or expander, and the worker
 * checks those flags after each operation. The static currentPlaylist links the actions: a load or
 * expand sets it, an expand needs it as its prototype, and a save writes it out.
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

public class Audio589503_PlaylistManager extends IntentService
{
  /**
   * Every broadcast action below is built from this prefix, and getActionPrefix exposes it.
   */
  static private final String ACTION_PREFIX = "com.mivorio.dev898491.app1027826.Audio589503.PlaylistManager.";
  static private final String EXTRA_PREFIX = "com.mivorio.dev898491.app1027826.PlaylistManager.";

  static private final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
  static private final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
  static private final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
  static private final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";

  static private final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
  static private final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
  static private final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
  static private final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
  static private final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";

  static private final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
  static private final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
  static private final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
  static private final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
  static private final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
  static private final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
  static private final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
  static private final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
  static private final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";

  /**
   * Name of the private SharedPreferences file that holds the last status under PREF_STATUS, so
   * the status outlives a single service instance.
   */
  static private final String PREF_FILE = "com.mivorio.dev898491.app1027826.Audio589503.PlaylistManager";

  static private final String PREF_STATUS = "STATUS";

  private LocalBroadcastManager broadcastManager;

  /**
   * Static, so it is shared with callers of getCurrentPlaylist and setCurrentPlaylist and stays
   * set after the service is destroyed, for as long as the process lives.
   */
  static private Playlist currentPlaylist;
  /**
   * Volatile because the main thread writes these in onStartCommand and onDestroy while
   * onHandleIntent reads them on the worker thread.
   */
  private volatile boolean cancelled;
  private volatile Playlist.PlaylistLoader playlistLoader;
  private volatile Playlist.PlaylistExpander playlistExpander;
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

  public Audio589503_PlaylistManager()
  {
    super("Audio589503_PlaylistManager");
  }

  static Intent createLoadIntent(Context context, String filename)
  {
      // The LOAD action routes the intent to the load branch of onHandleIntent.
      Intent intent = new Intent(ACTION_LOAD, null, context, Audio589503_PlaylistManager.class);
      intent.putExtra(EXTRA_FILENAME, filename);
      // A max age of 0 disables the staleness check.
      intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
      return intent;
  }

  public static String getActionPrefix()
  {
    return ACTION_PREFIX;
  }

  static PlaylistStatus readStatus(ContextWrapper context)
  {
    PlaylistStatus status = PlaylistStatus.UNKNOWN;
    // The stored value is always an enum constant name written by setStatus, which valueOf needs,
    // since it throws IllegalArgumentException for any other string.
    SharedPreferences pref = context.getSharedPreferences(PREF_FILE, MODE_PRIVATE);
    if (pref != null && pref.contains(PREF_STATUS))
    {
      status = PlaylistStatus.valueOf(pref.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
    }
    return status;
  }

  static boolean isSavingOrExpanding(ContextWrapper context)
  {
    PlaylistStatus status = readStatus(context);
    return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING); 
  }

  static boolean isLoadingOrExpanding(ContextWrapper context)
  {
    PlaylistStatus status = readStatus(context);
    return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING); 
  }

  static boolean isExpanding(ContextWrapper context)
  {
    PlaylistStatus status = readStatus(context);
    return (status == PlaylistStatus.EXPANDING); 
  }

  /**
   * Returns null until a load or expand succeeds or a caller sets a playlist.
   */
  static Playlist getCurrentPlaylist()
  {
    return currentPlaylist;
  }

  static void setCurrentPlaylist(Playlist playlist)
  {
    currentPlaylist = playlist;
  }

  @Override
  public void onCreate()
  {
    super.onCreate();

    broadcastManager = LocalBroadcastManager.getInstance(this);
  }

  @Override
  public void onDestroy()
  {
    // Stop any unfinished load or expansion; a running save is left alone.
    if (status != PlaylistStatus.SAVING && playlistLoader != null && (playlistLoader.isPending() || playlistLoader.isRunning()))
    {
      playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    }
    if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning()))
    {
      playlistExpander.cancel();
    }

    super.onDestroy();
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
	  // Runs on the main thread, so a cancel takes effect while a queued operation is still
	  // running on the worker thread; the intent is still passed to super, which queues it, but
	  // onHandleIntent has no branch for it.
	  if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
	      cancelled = true;
	      if (playlistLoader != null) { playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED; }
	      if (playlistExpander != null) { playlistExpander.cancel(); }
	      stopSelf();
	  }
	  return super.onStartCommand(intent, flags, startId);
  }

  @Override
  protected void onHandleIntent(Intent intent)
  {
    if (intent != null)
    {
      String action = intent.getAction();
      if (ACTION_LOAD.equals(action)) 
      {
        setStatus(PlaylistStatus.LOADING);
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        // The 86400000 ms (24 hours) default applies only when the extra is missing.
        long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000);
        if (filename == null || "".equals(filename)) 
        {
        setStatus(PlaylistStatus.ERROR_LOADING);
        broadcastError(filename, null); 
          return;
        }

        Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
        // Cancellation is checked before the result, so a load that finished but was cancelled
        // meanwhile is still reported as CANCELLED_LOADING.
        if (cancelled || ((playlistLoader != null && playlistLoader.isCancelled())) || ((playlistExpander != null && playlistExpander.isCancelled()))) 
        {
          setStatus(PlaylistStatus.CANCELLED_LOADING);
          broadcastError(filename, null); 
        }
        else if (playlist != null)
        {
          broadcastPlaylistLoaded(playlist, filename); 
        }
        else
        {
          // The status here is whatever loadPlaylist set: STALE, NOT_FOUND or ERROR_LOADING, or
          // still LOADING if the loader was cancelled without failing.
          broadcastPlaylistNotLoaded(status, filename); 
        }
        return;
      }
      else if (ACTION_EXPAND.equals(action)) 
      {
        setStatus(PlaylistStatus.EXPANDING);
        // The prototype must already be in currentPlaylist, from an earlier load or
        // setCurrentPlaylist; without it the expand fails at once.
        Playlist prototype = currentPlaylist;
        if (prototype == null)
        {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null); 
          return;
        }

        String playlistId = prototype.id;
        // Each of the four resource ids must name a string array; with the default 0,
        // getStringArray throws Resources.NotFoundException.
        int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
        int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
        int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
        int typesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        // Only an empty filename turns the save off; a null filename with the flag set still sets
        // save to true, and savePlaylist then reports ERROR_SAVING.
        boolean save = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

        Playlist playlist = null;
        if (cancelled)
        {
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError(null, prototype.id); 
          return;
        }
        else
        {
          Resources resources = getResources();
          if (resources != null)
          {
            playlistExpander = new Playlist.PlaylistExpander(prototype.id, prototype.title);
            if (playlistExpander != null)
            {
              String[] files = resources.getStringArray(filesResId);
              String[] titles = resources.getStringArray(titlesResId);
              String[] descriptions = resources.getStringArray(descriptionsResId);
              String[] types = resources.getStringArray(typesResId);

              // Copies the prototype's metadata so the expanded playlist keeps it, since the
              // expander gets only the id and title from its constructor.
              playlistExpander.creator = prototype.creator;
              playlistExpander.info = prototype.info;
              playlistExpander.shuffleMode = prototype.shuffleMode;
              playlistExpander.repeatMode = prototype.repeatMode;
              playlistExpander.description = prototype.description;
              playlistExpander.imageUrl = prototype.imageUrl;
              playlist = playlistExpander.expand(
                      files,
                      titles,
                      descriptions,
                      types
                    ).build();
            }
          }
        }

        if (playlistExpander != null && playlistExpander.isCancelled())
        {
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError(null, playlistId); 
        }
        else if (playlist != null)
        {
          // EXPANDED is set before the callback and broadcast, and the save runs after them, so
          // listeners see the expanded playlist before the status moves on to SAVING and then
          // SAVED.
          setStatus(PlaylistStatus.EXPANDED);
          AudioService.onPlaylistExpanded(playlist);
          broadcastPlaylistExpanded(playlist); 
          if (save) { savePlaylist(playlist, filename); }
        }
        else
        {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, playlistId); 
        }
        return;
      }
      else if (ACTION_SAVE.equals(action))
      {
        setStatus(PlaylistStatus.SAVING);
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        // Saves whatever currentPlaylist holds at this moment, which is the result of the most
        // recent successful load or expand.
        savePlaylist(currentPlaylist, filename);
      }
    }
  }

  /**
   * Returns the playlist only when it loaded and is fresh; in every other case it returns null and
   * leaves the reason in status.
   */
  private Playlist loadPlaylist(String filename, long maxAgeMillisecs)
  {
    Playlist playlist = null;

    playlistLoader = new Playlist.PlaylistLoader();
    if (playlistLoader != null) {
      try
      {
        // Taken before the load, so the time the load takes is not counted in the age.
        long now = System.currentTimeMillis();
        playlistLoader.load(this, filename);

        if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed())
        {
          long age = now - playlistLoader.timestamp;
          // A negative age means the saved timestamp is in the future, which also counts as stale.
          // For example, with maxAgeMillisecs 86400000 and a timestamp 90000000 ms before now, age
          // 90000000 exceeds the limit and gives STALE.
          if(maxAgeMillisecs > 0 && (age < 0 || age > maxAgeMillisecs))
          {
            setStatus(PlaylistStatus.STALE);
          }
          else
          {
            playlist = playlistLoader.getPlaylist(this);

            setStatus(PlaylistStatus.FRESH);
            AudioService.onPlaylistLoaded(playlist);
          }
        }
        else if (playlistLoader.hasFailed())
        {
          setStatus(PlaylistStatus.ERROR_LOADING);
        }
      }
      catch (FileNotFoundException fe)
      {
        setStatus(PlaylistStatus.NOT_FOUND);
      }
      catch (IOException e)
      {
        e.printStackTrace();
        setStatus(PlaylistStatus.ERROR_LOADING);
      }
    }

    return playlist;
  }

  private void savePlaylist(Playlist playlist, String filename)
  {
    if (playlist == null || filename == null || "".equals(filename))
    {
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(filename, null); 
      return;
    }

    setStatus(PlaylistStatus.SAVING);

    // Replaces the field, so while status is SAVING onDestroy leaves this loader running, but a
    // cancel intent can still mark it cancelled.
    playlistLoader = new Playlist.PlaylistLoader(playlist);
    if (playlistLoader != null)
    {
      try
      {
        playlistLoader.save(this, filename);
        setStatus(PlaylistStatus.SAVED);
        broadcastPlaylistSaved(filename);
      }
      catch (IOException e)
      {
        e.printStackTrace();
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null); 
      }
    }
    else
    {
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(filename, null); 
    }
  }

  /**
   * commit() writes synchronously, so readStatus in another component sees the new value as soon
   * as this returns; this is acceptable because it is called on the worker thread.
   */
  private void setStatus(PlaylistStatus playlistStatus)
  {
    this.status = playlistStatus;
    SharedPreferences pref = getSharedPreferences(PREF_FILE, MODE_PRIVATE);
    if (pref != null)
    {
      SharedPreferences.Editor editor = pref.edit();
      if (editor != null)
      {
        editor.putString(PREF_STATUS, playlistStatus.name());
        editor.commit();
      }
    } 
  }

  private void broadcastError(String filename, String playlistId)
  {
    Intent intent = new Intent();
    intent.setAction(BROADCAST_ERROR);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    // Receivers tell error kinds apart through this status, since every failure shares the single
    // ERROR action.
    intent.putExtra(EXTRA_STATUS, status.name());
    if (filename != null) intent.putExtra(EXTRA_FILENAME, filename);
    if (playlistId != null) intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
    broadcastManager.sendBroadcast(intent);
  }

  private void broadcastPlaylistSaved(String filename)
  {
    Intent intent = new Intent();
    intent.setAction(BROADCAST_PLAYLIST_SAVED);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra(EXTRA_FILENAME, filename);
    broadcastManager.sendBroadcast(intent);
  }

  private void broadcastPlaylistLoaded(Playlist playlist, String filename)
  {
    if (playlist == null) return;

    Intent intent = new Intent();
    intent.setAction(BROADCAST_PLAYLIST_LOADED);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    // Storing the result here makes it the prototype for a later expand and the source for a later
    // save.
    currentPlaylist = playlist;
    intent.putExtra(EXTRA_FILENAME, filename);
    intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
    broadcastManager.sendBroadcast(intent);
  }

  private void broadcastPlaylistNotLoaded(PlaylistStatus status, String filename)
  {
    Intent broadcast = new Intent();
    broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
    broadcast.putExtra(EXTRA_STATUS, status.name());
    broadcast.putExtra(EXTRA_FILENAME, filename);
    broadcastManager.sendBroadcast(broadcast);
  }

  private void broadcastPlaylistExpanded(Playlist playlist)
  {
    if (playlist == null) return;

    Intent intent = new Intent();
    intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    // The expanded playlist replaces the prototype, so a later save writes the expanded tracks.
    currentPlaylist = playlist;
    intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
    broadcastManager.sendBroadcast(intent);
  }
}
