/*
 * A background IntentService that loads, expands and saves one shared playlist, handling one
 * request at a time on its worker thread. Load, expand and save requests arrive as intents in
 * onHandleIntent. Each step records a PlaylistStatus in a volatile field and in private shared
 * preferences, so other components can poll it through the static status helpers without an
 * instance. Results go out as local broadcasts carrying filename, playlist id or status extras.
 * Successful loads and expansions replace the static current playlist, which later expand and save
 * requests read. A cancel intent is caught in onStartCommand on the main thread, which flags the
 * loader and expander while queued work is still running.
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

public class Audio589150_PlaylistManager extends IntentService {
	/**
	 * Holds the last value written by setStatus. broadcastError and the not-loaded broadcast read
	 * it, so setStatus must run before either is sent.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Static, so it is shared by every instance and by the static accessors. Load and expand
	 * replace it; expand and save read it.
	 */
	private static Playlist currentPlaylist = null;
	
	private LocalBroadcastManager broadcaster;
	/**
	 * Written on the main thread by onStartCommand and read on the worker thread, hence volatile.
	 */
	private volatile boolean cancelled;
	/**
	 * Replaced by each load and save, and marked cancelled from the main thread in onStartCommand
	 * and onDestroy, so it is volatile.
	 */
	private volatile Playlist.PlaylistLoader fileStore;
	private volatile Playlist.PlaylistExpander expander;

	
	/**
	 * Max age 0 turns off the staleness check in loadPlaylist, which tests only maxAge > 0, so a
	 * file of any age is accepted. The 24-hour default applies only when the extra is absent.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio589150_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Returns null when the load fails (ERROR_LOADING), is stale (STALE), finds no file
	 * (NOT_FOUND) or was cancelled. In the cancelled case the status stays LOADING and the caller
	 * reports the cancellation.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist playlist = null;
		fileStore = new Playlist.PlaylistLoader();
		if (fileStore != null) {
			try {
				// Taken before the load, so time spent reading the file is not counted toward the
				// age.
				long before = System.currentTimeMillis();
				fileStore.load(this, filename);
				if (fileStore.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					return playlist;
				}
				if (!fileStore.isCancelled()) {
					long age = before - fileStore.timestamp;
					// With maxAge 86,400,000 and a file stamped 90,000,000 ms before the load
					// began, age exceeds maxAge and the result is STALE. A negative age, meaning a
					// timestamp in the future, is treated as stale too.
					if (maxAge > 0 && (age < 0 || age > maxAge)) {
						setStatus(PlaylistStatus.STALE);
						return null;
					}
					playlist = fileStore.getPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					// AudioService is told about the playlist before onHandleIntent broadcasts the
					// load result.
					AudioService.onPlaylistLoaded(playlist);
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
	 * Reads the persisted status and returns UNKNOWN when no key has been written. valueOf throws
	 * IllegalArgumentException if the stored string is not a constant name.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains(KEY_STATUS)) {
				status = PlaylistStatus.valueOf(prefs.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
			}
		}
		return status;
	}
	
	public static String getPrefix() {
		return "com.mivorio.dev898491.app1027826.Audio589150.PlaylistManager.";
	}
	
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	/**
	 * Needs a non-null playlist and a non-empty filename. On success it broadcasts PLAYLIST_SAVED
	 * and returns early. Bad input or an IOException falls through to ERROR_SAVING and an error
	 * broadcast carrying only the filename.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			fileStore = new Playlist.PlaylistLoader(playlist);
			try {
				fileStore.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				Intent intent = new Intent();
				intent.setAction(BROADCAST_PLAYLIST_SAVED);
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra(EXTRA_FILENAME, filename);
				broadcaster.sendBroadcast(intent);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	/**
	 * commit writes synchronously, so a getStatus call from another component right afterwards
	 * sees the new value.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status  = status;
		SharedPreferences prefs = getSharedPreferences(PREFS, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(KEY_STATUS, status.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * Carries the current status, so each caller sets the failure status first. Filename and id
	 * are added only when non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcaster.sendBroadcast(intent);
	}

	/**
	 * These three helpers read the persisted status, so any component can call them without
	 * holding the service.
	 */
	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.EXPANDING);
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	private static final String ACTION_LOAD = "com.mivorio.dev898491.app1027826.Audio589150.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.mivorio.dev898491.app1027826.Audio589150.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.mivorio.dev898491.app1027826.Audio589150.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "com.mivorio.dev898491.app1027826.Audio589150.PlaylistManager.action.CANCEL";

	private static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev898491.app1027826.Audio589150.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev898491.app1027826.Audio589150.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev898491.app1027826.Audio589150.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev898491.app1027826.Audio589150.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_ERROR = "com.mivorio.dev898491.app1027826.Audio589150.PlaylistManager.broadcast.ERROR";
	
	private static final String EXTRA_FILENAME = "com.mivorio.dev898491.app1027826.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_STATUS = "com.mivorio.dev898491.app1027826.PlaylistManager.extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev898491.app1027826.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev898491.app1027826.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev898491.app1027826.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev898491.app1027826.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev898491.app1027826.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev898491.app1027826.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev898491.app1027826.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/**
	 * Preference file shared by setStatus and getStatus; KEY_STATUS is the only key used in it.
	 */
	private static final String PREFS = "com.mivorio.dev898491.app1027826.Audio589150.PlaylistManager";
	private static final String KEY_STATUS = "STATUS";

	
	public Audio589150_PlaylistManager() {
		super("Audio589150_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Created before any intent is handled, because every result path sends its broadcast
		// through it.
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A save in progress is left to finish, while a pending or running load is marked
		// cancelled. Any running expansion is cancelled either way.
		if (status != PlaylistStatus.SAVING) {
			if (fileStore != null && (fileStore.isPending() || fileStore.isRunning())) {
				fileStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// The default is 24 * 60 * 60 * 1000 = 86,400,000 ms, which fits in an int.
				long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);
				if (filename != null && !"".equals(filename)) {
					Playlist playlist = loadPlaylist(filename, maxAge);
					// Cancellation is checked after the load returns and wins over a loaded
					// playlist, which is then discarded.
					if (cancelled || (fileStore != null && fileStore.isCancelled()) || (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
						return;
					}
					if (playlist != null) {
						// Send a broadcast intent to inform listeners that the playlist has been successfully loaded
						Intent intentResponse = new Intent();
						intentResponse.setAction(BROADCAST_PLAYLIST_LOADED);
						intentResponse.addCategory(Intent.CATEGORY_DEFAULT);
						// The current playlist is set before the broadcast, so receivers that call
						// getCurrentPlaylist see the new one.
						setCurrentPlaylist(playlist);
						intentResponse.putExtra(EXTRA_FILENAME, filename);
						intentResponse.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcaster.sendBroadcast(intentResponse);
					} else {
						Intent intentResponse = new Intent();
						intentResponse.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						intentResponse.addCategory(Intent.CATEGORY_DEFAULT);
						intentResponse.putExtra(EXTRA_STATUS, status.name());
						intentResponse.putExtra(EXTRA_FILENAME, filename);
						broadcaster.sendBroadcast(intentResponse);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist source = getCurrentPlaylist();
				if (source != null) {
					String playlistId = source.id;
					// Each resource id defaults to 0 when its extra is absent.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					boolean saveAfterExpanding = false;
					// The save flag is read only when the filename is not empty, and savePlaylist
					// rejects null or empty names again.
					if (!"".equals(filename)) {
						saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					}
					Playlist playlist = null;
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, source.id);
						return;
					} else {
						Resources resources = getResources();
						if (resources != null) {
							// The expander takes the source's id and title, copies its remaining
							// metadata, then builds a new playlist from the four resource string
							// arrays.
							expander = new Playlist.PlaylistExpander(source.id, source.title);
							if (expander != null) {
								String[] files = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descriptionsResId);
								String[] trackTypes = resources.getStringArray(trackTypesResId);
								expander.creator = source.creator;
								expander.info = source.info;
								expander.shuffleMode = source.shuffleMode;
								expander.repeatMode = source.repeatMode;
								expander.description = source.description;
								expander.imageUrl = source.imageUrl;
								playlist = expander.expand(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					// A cancel that arrives during expansion wins over the built playlist.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
						return;
					}
					if (playlist != null) {
						// Order on success: set status EXPANDED, notify AudioService, replace the
						// current playlist, broadcast, then optionally save. The save moves the
						// status on to SAVING and then SAVED or ERROR_SAVING.
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(playlist);
						// Send a broadcast intent to inform listeners that the playlist has been successfully expanded
						Intent intentResponse = new Intent();
						intentResponse.setAction(BROADCAST_PLAYLIST_EXPANDED);
						intentResponse.addCategory(Intent.CATEGORY_DEFAULT);
						setCurrentPlaylist(playlist);
						intentResponse.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcaster.sendBroadcast(intentResponse);
						if (saveAfterExpanding) {
							savePlaylist(playlist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// With no current playlist, savePlaylist reports ERROR_SAVING.
				Playlist playlist = getCurrentPlaylist();
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			// onStartCommand runs on the main thread before the intent is queued, so a cancel
			// takes effect while the worker thread is still busy with an earlier request.
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (fileStore != null) {
					fileStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		// Passing the intent to super queues it for onHandleIntent. Cancel intents also arrive
		// there, where nothing is done with them.
		return super.onStartCommand(intent, flags, startId);
	}
}
