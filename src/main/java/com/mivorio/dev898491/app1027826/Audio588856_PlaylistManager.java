/*
 * Runs load, expand and save requests one at a time on the IntentService worker thread. A cancel
 * request is caught earlier, in onStartCommand on the main thread, so it can reach a job that is
 * still running. Every step records its progress through setStatus, which updates the instance
 * field and also stores the status name in private shared preferences, so the static readStatus
 * helpers work without a service instance. Loading fills the static currentPlaylist from a file,
 * expanding replaces it with a playlist built from four resource string arrays, and saving writes
 * it back out. Each outcome is reported as a local broadcast that carries the filename, playlist
 * id or status name.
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
 * Service to load, expand and save playlists.
 * The current playlist is loaded by and stored here.
 */
public class Audio588856_PlaylistManager extends IntentService {

	// Prefix for Action Intents
	private static final String PACKAGE = "com.mivorio.dev898491.app1027826";
	/**
	 * Shared start of every action and broadcast string below; for example PLAYLIST_LOADED is this
	 * prefix followed by "broadcast.PLAYLIST_LOADED".
	 */
	public static String getPrefix() {
		return PACKAGE + ".Audio588856.PlaylistManager.";
	}

	// Name of the shared preferences holding the status
	private static final String PREFS_NAME = PACKAGE + ".Audio588856.PlaylistManager";
	
	// Parcel names for Action Intents
	private static final String FILENAME_EXTRA = "com.mivorio.dev898491.app1027826.PlaylistManager.extra.FILENAME";
	private static final String FILES_RES_ID_EXTRA = "com.mivorio.dev898491.app1027826.PlaylistManager.extra.FILES_RES_ID";
	private static final String TITLES_RES_ID_EXTRA = "com.mivorio.dev898491.app1027826.PlaylistManager.extra.TITLES_RES_ID";
	private static final String DESCRIPTIONS_RES_ID_EXTRA = "com.mivorio.dev898491.app1027826.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String TRACK_TYPES_RES_ID_EXTRA = "com.mivorio.dev898491.app1027826.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String MAX_AGE_MILLISECS_EXTRA = "com.mivorio.dev898491.app1027826.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String SAVE_AFTER_EXPANDING_EXTRA = "com.mivorio.dev898491.app1027826.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String PLAYLIST_ID_EXTRA = "com.mivorio.dev898491.app1027826.PlaylistManager.extra.PLAYLIST_ID";
	private static final String STATUS_EXTRA = "com.mivorio.dev898491.app1027826.PlaylistManager.extra.STATUS";

	// Action Intents
	private static final String PLAYLIST_MANAGER_ACTION_LOAD = PACKAGE + ".Audio588856.PlaylistManager.action.LOAD";
	private static final String PLAYLIST_MANAGER_ACTION_EXPAND = PACKAGE + ".Audio588856.PlaylistManager.action.EXPAND";
	private static final String PLAYLIST_MANAGER_ACTION_SAVE = PACKAGE + ".Audio588856.PlaylistManager.action.SAVE";
	private static final String PLAYLIST_MANAGER_ACTION_CANCEL = PACKAGE + ".Audio588856.PlaylistManager.action.CANCEL";

	// Broadcasts
	private static final String PLAYLIST_LOADED = PACKAGE + ".Audio588856.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String PLAYLIST_NOT_LOADED = PACKAGE + ".Audio588856.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String PLAYLIST_EXPANDED = PACKAGE + ".Audio588856.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String PLAYLIST_SAVED = PACKAGE + ".Audio588856.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String STATUS_ERROR = PACKAGE + ".Audio588856.PlaylistManager.broadcast.ERROR";
	
	// The playlist being maintained unless it was cancelled
	private static Playlist currentPlaylist;
	// The status of the playlist
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	// In case we need to cancel
	private volatile Playlist.PlaylistLoader loader;	
	/**
	 * loader and expander are volatile because the worker thread assigns them in onHandleIntent
	 * while onStartCommand and onDestroy read them on the main thread.
	 */
	private volatile Playlist.PlaylistExpander expander;
	// Whether the user has cancelled playlist loading
	private volatile boolean cancelled;
	// For broadcasting results
	private LocalBroadcastManager broadcastManager;
	
	/**
	 * The name given to the superclass is used for its worker thread.
	 */
	public Audio588856_PlaylistManager() {
		super("Audio588856_PlaylistManager");    
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// onCreate runs before any intent is delivered, so every broadcast below can rely on this
		// field being set.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
	    if (intent != null) {
	    	String action = intent.getAction();
	    	// Cancel is handled here rather than in onHandleIntent because queued intents only
	    	// reach the worker after the current job returns, which would be too late to stop it.
	    	// The cancelled flag stays true for the rest of this instance's life.
	    	if (PLAYLIST_MANAGER_ACTION_CANCEL.equals(action)) {
	    		cancelled = true;
	    		// Cancel loading and expander
	    		if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
	    		if (expander != null) {
					expander.cancel();
				}
	    		stopSelf();
	    	}
	    }
	    // The superclass still queues every intent, including cancel, for onHandleIntent, which
	    // ignores cancel.
	    return super.onStartCommand(intent, flags, startId);
	}

	
	static Intent createLoadIntent(Context context, 
			String filename) {
		// Builds an explicit intent for this service. A max age of 0 turns off the staleness check
		// in loadPlaylistFile, so any successfully read file is accepted whatever its timestamp.
		Intent intent = new Intent(PLAYLIST_MANAGER_ACTION_LOAD, null, context, Audio588856_PlaylistManager.class);
	    intent.putExtra(FILENAME_EXTRA, filename);
	    intent.putExtra(MAX_AGE_MILLISECS_EXTRA, 0L);
	    return intent;
	}

	@Override
	protected void onHandleIntent(Intent intent) {
	    if (intent != null) {
	        final String action = intent.getAction();
	        if (PLAYLIST_MANAGER_ACTION_LOAD.equals(action)) {
	        	// LOADING is stored before any work starts, so callers polling readStatus see the
	        	// job as soon as it begins.
	        	setStatus(PlaylistStatus.LOADING);
	        	String loadFilename = intent.getStringExtra(FILENAME_EXTRA);
	        	// Defaults to one day
	        	long maxAgeMillis = intent.getLongExtra(MAX_AGE_MILLISECS_EXTRA, 86400000L);
	        	// A null or empty filename skips loading entirely and reports ERROR_LOADING.
	        	if (loadFilename != null && !"".equals(loadFilename)) {
	        		Playlist playlist = loadPlaylistFile(loadFilename, maxAgeMillis);
	        		// Cancellation is checked only after the load returns. Any cancellation, even
	        		// one on an expander left over from an earlier expand, discards the result,
	        		// although loadPlaylistFile may already have passed the playlist to
	        		// AudioService.
	        		if (cancelled || (loader != null && loader.isCancelled())
	        				|| (expander != null && expander.isCancelled())) {
	        			setStatus(PlaylistStatus.CANCELLED_LOADING);
	        			broadcastError(loadFilename, null);
	        		} else if (playlist != null) {
	        			Intent broadcastIntent = new Intent();
	        			broadcastIntent.setAction(PLAYLIST_LOADED);
	        			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
	        			// currentPlaylist changes only on success; the status stays FRESH, as set
	        			// by loadPlaylistFile.
	        			currentPlaylist = playlist;
	        			broadcastIntent.putExtra(FILENAME_EXTRA, loadFilename);
	        			broadcastIntent.putExtra(PLAYLIST_ID_EXTRA, playlist.id);
	        			broadcastManager.sendBroadcast(broadcastIntent);
	        		} else {
	        			Intent broadcastIntent = new Intent();
	        			broadcastIntent.setAction(PLAYLIST_NOT_LOADED);
	        			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
	        			// Here the status is STALE, NOT_FOUND or ERROR_LOADING, as set by
	        			// loadPlaylistFile, so receivers can tell an old file from a missing or
	        			// unreadable one.
	        			broadcastIntent.putExtra(STATUS_EXTRA, status.name());
	        			broadcastIntent.putExtra(FILENAME_EXTRA, loadFilename);
	        			broadcastManager.sendBroadcast(broadcastIntent);
	        		}
	        	} else {
	        		setStatus(PlaylistStatus.ERROR_LOADING);
	        		broadcastError(loadFilename, null);
	        	}
	        } else if (PLAYLIST_MANAGER_ACTION_EXPAND.equals(action)) {
	        	setStatus(PlaylistStatus.EXPANDING);
	        	// Works from a snapshot, so the static field is replaced only once a new playlist
	        	// exists.
	        	Playlist original = currentPlaylist;
	        	Playlist playlist = null;
	        	String expandedPlaylistId = null;
	        	if (original != null) {
	        		expandedPlaylistId = original.id;
	        		// Resource ids default to 0, which getStringArray rejects with
	        		// Resources.NotFoundException, so callers must supply all four ids.
	        		int filesResId = intent.getIntExtra(FILES_RES_ID_EXTRA, 0);
	        		int titlesResId = intent.getIntExtra(TITLES_RES_ID_EXTRA, 0);
	        		int descriptionsResId = intent.getIntExtra(DESCRIPTIONS_RES_ID_EXTRA, 0);
	        		int trackTypesResId = intent.getIntExtra(TRACK_TYPES_RES_ID_EXTRA, 0);
	        		String saveFilename = intent.getStringExtra(FILENAME_EXTRA);
	        		// A null filename passes this test. savePlaylist then rejects it and reports
	        		// ERROR_SAVING after the EXPANDED broadcast has already been sent.
	        		boolean saveAfterExpanding = !"".equals(saveFilename)
	        				&& intent.getBooleanExtra(SAVE_AFTER_EXPANDING_EXTRA, false);
	        		// The flag is checked only before expansion starts. A cancel that arrives
	        		// during expand is seen through expander.isCancelled below.
	        		if (cancelled) {
	        			setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	        			broadcastError(null, original.id);
	        			return;
	        		} else {
	        			if (original != null) {
	        				Resources resources = getResources();
	        				if (resources != null) {
	        					// Assigning the field before expanding lets onStartCommand and
	        					// onDestroy cancel this expander while it runs. The metadata
	        					// copied below carries over from the original playlist.
	        					expander = new Playlist.PlaylistExpander(original.id,
	        							original.title);
	        					if (expander != null) {
	        						String[] filenames = resources.getStringArray(filesResId);
	        						String[] titles = resources.getStringArray(titlesResId);
	        						String[] descriptions = resources.getStringArray(descriptionsResId);
	        						String[] trackTypeStrings = resources.getStringArray(trackTypesResId);
	        						expander.creator = original.creator;
	        						expander.info = original.info;
	        						expander.shuffleMode = original.shuffleMode;
	        						expander.repeatMode = original.repeatMode;
	        						expander.description = original.description;
	        						expander.imageUrl = original.imageUrl;
	        						playlist = expander.expand(filenames, titles,
	        								descriptions, trackTypeStrings).build();
	        					}
	        				}
	        			}
	        		}
	        		// Cancellation wins over a result, so a playlist built just before the cancel
	        		// took effect is dropped.
	        		if (expander != null && expander.isCancelled()) {
	        			setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	        			broadcastError(null, expandedPlaylistId);
	        		} else if (playlist != null) {
	        			setStatus(PlaylistStatus.EXPANDED);
	        			// AudioService is notified before currentPlaylist is replaced and the
	        			// broadcast is sent.
	        			AudioService.onPlaylistExpanded(playlist);
	        			Intent broadcastIntent = new Intent();
	        			broadcastIntent.setAction(PLAYLIST_EXPANDED);
	        			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
	        			currentPlaylist = playlist;
	        			broadcastIntent.putExtra(PLAYLIST_ID_EXTRA, playlist.id);
	        			broadcastManager.sendBroadcast(broadcastIntent);
	        			if (saveAfterExpanding) {
	        				// Saving comes after the EXPANDED broadcast, so receivers learn of the
	        				// expansion even if the save then fails; the status then moves on
	        				// through SAVING to SAVED or ERROR_SAVING.
	        				savePlaylist(playlist, saveFilename);
	        			}
	        		} else {
	        			setStatus(PlaylistStatus.ERROR_EXPANDING);
	        			broadcastError(null, expandedPlaylistId);
	        		}
	        	} else {
	        		// Without a loaded playlist, the error carries neither a filename nor a
	        		// playlist id.
	        		setStatus(PlaylistStatus.ERROR_EXPANDING);
	        		broadcastError(null, null);
	        	}
	        } else if (PLAYLIST_MANAGER_ACTION_SAVE.equals(action)) {
	        	setStatus(PlaylistStatus.SAVING);
	        	// Saves whatever currentPlaylist holds. A null playlist or a null or empty
	        	// filename ends in ERROR_SAVING.
	        	savePlaylist(currentPlaylist, intent.getStringExtra(FILENAME_EXTRA));
	        } else if (PLAYLIST_MANAGER_ACTION_CANCEL.equals(action)) {
	        	// Cancelling is handled in onStartCommand
	        }
	    }
	}

	/**
	 * Replaces the loader field with one wrapping the playlist, and onDestroy leaves it alone
	 * while the status is SAVING. Success returns early; invalid input or an IOException falls
	 * through to the shared ERROR_SAVING path below.
	 */
	private void savePlaylist(Playlist playlist, String filePath) {
		if (playlist != null && filePath != null && !"".equals(filePath)) {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) {
				try {
					loader.save(this, filePath);
					setStatus(PlaylistStatus.SAVED);
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(PLAYLIST_SAVED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
	        		broadcastIntent.putExtra(FILENAME_EXTRA, filePath);
					broadcastManager.sendBroadcast(broadcastIntent);
					return;
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filePath, null);
	}

	/**
	 * These helpers read the persisted status rather than the instance field, so activities can
	 * query it whether or not the service is running.
	 */
	static boolean isExpanding(ContextWrapper contextWrapper) {
		return (readStatus(contextWrapper) == PlaylistStatus.EXPANDING);
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}
	
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = contextWrapper.getSharedPreferences(
				PREFS_NAME, MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS")) {
			// The stored string must be a PlaylistStatus constant name, as setStatus writes it;
			// otherwise valueOf throws IllegalArgumentException.
			status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}
	
	/**
	 * now is taken before load, so the age is measured from the start of the request. Example:
	 * maxAgeMillis 86400000 and a timestamp two days old gives fileAge 172800000, so the status is
	 * STALE and null is returned. A future timestamp (negative age) also counts as stale. If the
	 * loader was cancelled without failing, the status stays LOADING and null is returned.
	 */
	private Playlist loadPlaylistFile(String filename, long maxAgeMillis) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				long now = System.currentTimeMillis(); 
				loader.load(this, filename);
				if (!loader.isCancelled() && !loader.hasFailed()) {
					long fileAge = now - loader.timestamp;
					if (maxAgeMillis > 0L && (fileAge < 0 || fileAge > maxAgeMillis)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					}
				} else if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}
	
	/**
	 * commit writes synchronously, so the new status is stored before any broadcast that follows
	 * this call.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME,
                MODE_PRIVATE);
        if (prefs != null) {
    		SharedPreferences.Editor prefsEditor = prefs.edit();
    		if (prefsEditor != null) {
    			prefsEditor.putString("STATUS", status.name());
    			prefsEditor.commit();
    		}
        }
	}
	
	/**
	 * The STATUS extra carries the last value given to setStatus, so callers set the status before
	 * calling this.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(STATUS_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(STATUS_EXTRA, status.name());
		if (filename != null) {
			broadcastIntent.putExtra(FILENAME_EXTRA, filename);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra(PLAYLIST_ID_EXTRA, playlistId);
		}
		broadcastManager.sendBroadcast(broadcastIntent);
	}
	
    @Override
    public void onDestroy() {
    	// Cancel loading unless saving, and the expander
    	if (status != PlaylistStatus.SAVING && loader != null && (loader.isRunning() || loader.isPending())) {
    		loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    	}
    	if (expander != null && (expander.isRunning() || expander.isPending())) {
    		expander.cancel();
    	}
    	super.onDestroy();
    }

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
}
