/*
 * Loads, expands and saves one shared playlist on an IntentService worker thread, driven by load,
 * expand, save and cancel intent actions. A loaded or expanded playlist goes into the static
 * currentPlaylist and is announced through LocalBroadcastManager. Each step's status is also
 * written to private shared preferences, so other components can query it through readStatus and
 * the is… helpers. A cancel is acted on in onStartCommand on the main thread: it sets a flag and
 * cancels the running loader or expander, and onHandleIntent checks both after the work returns.
 * Expansion builds tracks from string-array resources whose ids arrive as extras, and can save the
 * result to a file afterwards.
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

/**
 * Playlist Manager manages Playlist objects.
 * 
 * It can
 * - load a playlist
 * - save a playlist
 * - execute playlist expansions
 * 
 * The current state is kept in the shared preferences so that other
 * components can query it.
 */
public class Audio589505_PlaylistManager extends IntentService {

	/**
	 * Holds the loader for the current load, or the one wrapping a playlist during a save. It is
	 * volatile because onStartCommand and onDestroy change its state on the main thread while the
	 * worker uses it.
	 */
	private volatile Playlist.PlaylistLoader playlistFile;
	/**
	 * A new expander is created for each expand request and stays set afterwards, so later load
	 * requests also check whether it was cancelled.
	 */
	private volatile Playlist.PlaylistExpander expander;

	/**
	 * Only a cancel intent sets this, and nothing in this class sets it back to false.
	 */
	private volatile boolean cancelled;
	/**
	 * In-memory copy of the last status written by setStatus; broadcastError and the not-loaded
	 * broadcast send its name as EXTRA_STATUS.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Static so it outlives one service run: an expand request works on whatever an earlier load
	 * or expand left here.
	 */
	private static Playlist currentPlaylist;

	private LocalBroadcastManager broadcastManager;
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Returns UNKNOWN when no status has been stored yet. valueOf throws IllegalArgumentException
	 * if the stored string is not a PlaylistStatus name.
	 */
	static PlaylistStatus readStatus(ContextWrapper wrapper) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = wrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS")) {
			result = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return result;
	}

	/**
	 * Builds a load request whose max age of 0 overrides the one-day default that onHandleIntent
	 * uses when the extra is absent.
	 */
	static Intent loadIntent(final Context context, final String filename) {
		Intent result = new Intent(ACTION_LOAD, null, context, Audio589505_PlaylistManager.class);
		result.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 disables the staleness check.
        result.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return result;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * Used to prefix action and broadcast names; the EXTRA_ names use their own literal prefix
	 * instead.
	 */
	public static String getPrefix() {
        return "com.mivorio.dev898491.app1027826.Audio589505.PlaylistManager.";
    }
	
	public Audio589505_PlaylistManager() {
		super("Audio589505_PlaylistManager");
	}
	
    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
    	// A running load is marked cancelled, but a save is left alone: during SAVING,
    	// playlistFile holds the saver.
    	if (this.status != PlaylistStatus.SAVING &&
    			this.playlistFile != null && (this.playlistFile.isPending() || this.playlistFile.isRunning())) {
    		this.playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    	}
    	if (this.expander != null && (this.expander.isPending() || this.expander.isRunning())) {
    		this.expander.cancel();
    	}
    	super.onDestroy();
    }

    /**
     * Runs on the worker thread, one queued intent at a time, so a request only starts after the
     * previous one returns.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                this.setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Without the extra, the limit is 86400000 ms, which is 24 hours.
                final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
                // An empty or missing filename fails at once without attempting a load.
                if (filename == null || "".equals(filename)) {
                    this.setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                    // Cancellation is checked after the load returns and takes priority over its
                    // result, so a playlist that loaded anyway is dropped.
                    if (this.cancelled || (this.playlistFile != null && this.playlistFile.isCancelled()) || (this.expander != null && this.expander.isCancelled())) {
                        this.setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist == null) {
                        Intent broadcast = new Intent();
                        broadcast.setAction(BROADCAST_NOT_LOADED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcast.putExtra(EXTRA_STATUS, status.name());
                        broadcast.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(broadcast);
                    } else {
                        Intent broadcast = new Intent();
                        broadcast.setAction(BROADCAST_LOADED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // Assigned before the broadcast so receivers that call getCurrentPlaylist
                        // see the new playlist.
                        currentPlaylist = playlist;
                        broadcast.putExtra(EXTRA_FILENAME, filename);
                        broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(broadcast);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                this.setStatus(PlaylistStatus.EXPANDING);

                Playlist original = currentPlaylist;
                if (original == null) {
                    this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                } else {
                    // Missing id extras default to 0, so callers must pass all four array ids.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    Playlist expandedPlaylist = null;
                    String savePath = intent.getStringExtra(EXTRA_FILENAME);
                    // A null savePath passes this test, because "".equals(null) is false.
                    // savePlaylist then rejects it and reports ERROR_SAVING.
                    boolean requiresSave = !"".equals(savePath) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    // A cancel that arrived before expansion starts ends the request here.
                    if (this.cancelled) {
                        // Reported here; the expansion below is skipped.
                        this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, original.id);
                        return;
                    } else {
                        if (original != null) {
                            Resources resources = this.getResources();
                            if (resources != null) {
                                this.expander = new Playlist.PlaylistExpander(original.id, original.title);
                                if (this.expander != null) {
                                    // Get tracks title, description and filename
                                    String[] files = resources.getStringArray(filesResId);
                                    String[] titles = resources.getStringArray(titlesResId);
                                    String[] descriptions = resources.getStringArray(descriptionsResId);
                                    String[] trackTypes = resources.getStringArray(trackTypesResId);

                                    // Copy settings from the original playlist to the expander.
                                    this.expander.description = original.description;
                                    this.expander.creator = original.creator;
                                    this.expander.imageUrl = original.imageUrl;
                                    this.expander.info = original.info;
                                    this.expander.shuffleMode = original.shuffleMode;
                                    this.expander.repeatMode = original.repeatMode;

                                    // Blocks until the expander finishes; a cancel during expand
                                    // is seen through isCancelled below.
                                    expandedPlaylist = this.expander.expand(files, titles, descriptions, trackTypes).build();
                                }
                            }
                        }
                    }

                    // If no expander was created this run, expandedPlaylist stays null and the
                    // request reports ERROR_EXPANDING.
                    if (this.expander == null || !this.expander.isCancelled()) {
                        if (expandedPlaylist != null) {
                            this.setStatus(PlaylistStatus.EXPANDED);
                            // AudioService is told about the expanded playlist before
                            // currentPlaylist is replaced and before the broadcast is sent.
                            AudioService.onPlaylistExpanded(expandedPlaylist);

                            Intent broadcast = new Intent();
                            broadcast.setAction(BROADCAST_EXPANDED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = expandedPlaylist;
                            broadcast.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            broadcastManager.sendBroadcast(broadcast);

                            // The save follows the EXPANDED broadcast, so status goes EXPANDED,
                            // then SAVING, then SAVED or ERROR_SAVING.
                            if (requiresSave) {
                                savePlaylist(expandedPlaylist, savePath);
                            }
                        } else {
                            this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, original.id);
                        }
                    } else {
                        this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, original.id);
                    }
                }
            } else if (ACTION_SAVE.equals(action)) {
                this.setStatus(PlaylistStatus.SAVING);
                Playlist playlist = currentPlaylist;
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // If no playlist is current, savePlaylist reports ERROR_SAVING without writing
                // anything.
                savePlaylist(playlist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand.
            }
        }
    }

    @Override
    public int onStartCommand(final Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                this.cancelled = true;
                if (this.playlistFile != null) {
                    this.playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (this.expander != null)
                    this.expander.cancel();
                this.stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);

    }

	/**
	 * Returns the playlist only when it loaded, was not cancelled and is fresh enough; otherwise
	 * it returns null and the status says why.
	 */
	private Playlist loadPlaylist(final String filename, long maxAgeMillis) {
		Playlist result = null;
		this.playlistFile = new Playlist.PlaylistLoader();
        if (this.playlistFile != null) {
			try {
				// Taken before loading, so age is measured from when the request started.
				long now = System.currentTimeMillis();
				this.playlistFile.load(this, filename);
				// On cancellation the status stays LOADING here, and onHandleIntent then sets
				// CANCELLED_LOADING.
				if (this.playlistFile.isCancelled() || this.playlistFile.hasFailed()) {
					if (this.playlistFile.hasFailed()) {
						this.setStatus(PlaylistStatus.ERROR_LOADING);
					}
					return result;
				} else {
					long age = now - this.playlistFile.timestamp;
					// With max age 86400000 and a timestamp 90000000 ms before now, age exceeds
					// the limit and the result is STALE. A timestamp later than now, giving a
					// negative age, is STALE too. A max age of 0 skips this check.
					if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
						this.setStatus(PlaylistStatus.STALE);
					} else {
						result = this.playlistFile.getPlaylist(this);
						this.setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(result);
					}
				}
			} catch (FileNotFoundException fnf) {
				this.setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ioe) {
				ioe.printStackTrace();
				this.setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return result;
	}

	/**
	 * Replaces playlistFile with a loader that wraps the playlist, then reports SAVED or
	 * ERROR_SAVING by broadcast. A null playlist, empty filename or IOException all end in the
	 * error path.
	 */
	private void savePlaylist(final Playlist playlist, final String filename) {
		boolean saved = false;
		if (playlist != null) {
			if (filename != null && !"".equals(filename)) {
				this.setStatus(PlaylistStatus.SAVING);
				this.playlistFile = new Playlist.PlaylistLoader(playlist);
				if (this.playlistFile != null) {
					try {
						this.playlistFile.save(this, filename);
						saved = true;
					} catch (IOException ioe) {
						ioe.printStackTrace();
					}
				}
			}
		}
		if (saved) {
			this.setStatus(PlaylistStatus.SAVED);
			Intent broadcast = new Intent();
			broadcast.setAction(BROADCAST_SAVED);
			broadcast.addCategory(Intent.CATEGORY_DEFAULT);
			broadcast.putExtra(EXTRA_FILENAME, filename);
			broadcastManager.sendBroadcast(broadcast);
		} else {
			this.setStatus(PlaylistStatus.ERROR_SAVING);
			this.broadcastError(filename, null);
		}
	}
	
	/**
	 * commit writes synchronously, so the new status can already be read from preferences when
	 * this returns.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences prefs = this.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * The status extra is always sent; filename and playlist id are added only when non-null.
	 */
	private void broadcastError(final String filename, final String playlistId) {
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_STATUS, this.status.name());
		if (filename != null)
			broadcast.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null)
			broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(broadcast);
	}

    /**
     * These helpers read the persisted status rather than the instance field, so any component can
     * call them with just a context.
     */
    static boolean isLoadingOrExpanding(final ContextWrapper context) {
        PlaylistStatus state = readStatus(context);
        return (state == PlaylistStatus.LOADING || state == PlaylistStatus.EXPANDING);
    }

    static boolean isExpanding(final ContextWrapper context) {
        return (readStatus(context) == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper wrapper) {
        PlaylistStatus status = readStatus(wrapper);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    /**
     * Preferences file that setStatus and readStatus share; the status is stored under the key
     * "STATUS".
     */
    private static final String PREFS_NAME = "com.mivorio.dev898491.app1027826.Audio589505.PlaylistManager";
    private static final long DEFAULT_MAX_AGE_MILLISECS = 86400000L;

    public static final String BROADCAST_SAVED = getPrefix() + "broadcast.PLAYLIST_SAVED";
    static final String BROADCAST_LOADED = getPrefix() + "broadcast.PLAYLIST_LOADED";
    static final String BROADCAST_EXPANDED = getPrefix() + "broadcast.PLAYLIST_EXPANDED";
    static final String BROADCAST_ERROR = getPrefix() + "broadcast.ERROR";
    static final String ACTION_LOAD = getPrefix() + "action.LOAD";
    static final String ACTION_EXPAND = getPrefix() + "action.EXPAND";
    static final String ACTION_SAVE = getPrefix() + "action.SAVE";
    static final String ACTION_CANCEL = getPrefix() + "action.CANCEL";
    static final String EXTRA_FILENAME = "com.mivorio.dev898491.app1027826.PlaylistManager.extra.FILENAME";
    static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev898491.app1027826.PlaylistManager.extra.PLAYLIST_ID";
    static final String EXTRA_FILES_RES_ID = "com.mivorio.dev898491.app1027826.PlaylistManager.extra.FILES_RES_ID";
    static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev898491.app1027826.PlaylistManager.extra.TITLES_RES_ID";
    static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev898491.app1027826.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev898491.app1027826.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev898491.app1027826.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Sent when a load finishes without a playlist and without cancellation; receivers read
     * EXTRA_STATUS for the reason.
     */
    private static final String BROADCAST_NOT_LOADED = getPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String EXTRA_STATUS = "com.mivorio.dev898491.app1027826.PlaylistManager.extra.STATUS";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev898491.app1027826.PlaylistManager.extra.MAX_AGE_MILLISECS";
}
