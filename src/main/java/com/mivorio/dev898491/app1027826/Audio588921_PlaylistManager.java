/*
 * Runs playlist loading, expansion from resource arrays and saving as queued background requests,
 * and reports each outcome through local broadcasts. onHandleIntent dispatches by action on the
 * IntentService worker thread, while a cancel request is caught earlier in onStartCommand and
 * flags the loader and expander that the worker is using. Progress is kept both in a volatile
 * field and in private SharedPreferences, so the static status helpers can query it from any
 * ContextWrapper. The latest loaded or expanded playlist sits in a static field that expansion and
 * saving take as their input, so a load or setLastPlaylist call must come first.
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
 * Loads, expands and saves playlists
 */
public class Audio588921_PlaylistManager extends IntentService {
	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread and cancel the same
	 * loader and expander the worker thread is using.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistExpander playlistExpander;
	/**
	 * In-memory copy of the status that setStatus also persists; broadcastError reads this field,
	 * so the status must be set before an error is broadcast.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set by a cancel request in onStartCommand and never cleared in the shown code.
	 */
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcastManager;

	/**
	 * Shared by all instances: it is the input to expand and save requests and is replaced only
	 * after a successful load or expansion.
	 */
	private static Playlist lastPlaylist;

	private static final String PREFS_KEY = "com.mivorio.dev898491.app1027826.Audio588921.PlaylistManager";
	private static final String ACTION_LOAD = "com.mivorio.dev898491.app1027826.Audio588921.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.mivorio.dev898491.app1027826.Audio588921.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.mivorio.dev898491.app1027826.Audio588921.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "com.mivorio.dev898491.app1027826.Audio588921.PlaylistManager.action.CANCEL";

	private static final String PLAYLIST_LOADED_BROADCAST = "com.mivorio.dev898491.app1027826.Audio588921.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String PLAYLIST_NOT_LOADED_BROADCAST = "com.mivorio.dev898491.app1027826.Audio588921.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String PLAYLIST_EXPANDED_BROADCAST = "com.mivorio.dev898491.app1027826.Audio588921.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String PLAYLIST_SAVED_BROADCAST = "com.mivorio.dev898491.app1027826.Audio588921.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String ERROR_BROADCAST = "com.mivorio.dev898491.app1027826.Audio588921.PlaylistManager.broadcast.ERROR";

	private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev898491.app1027826.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev898491.app1027826.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev898491.app1027826.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev898491.app1027826.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev898491.app1027826.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_FILENAME = "com.mivorio.dev898491.app1027826.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev898491.app1027826.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev898491.app1027826.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_STATUS = "com.mivorio.dev898491.app1027826.PlaylistManager.extra.STATUS";

	/**
	 * Default freshness limit of 24 hours, used only when a load intent carries no max-age extra.
	 */
	private static final int LOADED_PLAYLIST_MAX_AGE_MILLISECS = 24 * 3600000;

	public Audio588921_PlaylistManager() {
		super("Audio588921_PlaylistManager");
	}

	// Make a playlist available after it is loaded or externally generated
	static void setLastPlaylist(Playlist newLast) {
		// Because the field is static, the playlist stays available after the service instance is
		// destroyed.
		lastPlaylist = newLast;
	}
	static Playlist getLastPlaylist() {
		return lastPlaylist;
	}

	// Kick off loading playlist in thread controlled by this class.
	static Intent createLoadIntent(Context ctx, String filename) {
		// A max age of 0 disables the staleness check in loadPlaylist, so any saved playlist is
		// accepted however old it is.
		Intent intent = new Intent(ACTION_LOAD, null, ctx, Audio588921_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
 		return intent;
	}

	/**
	 * Shared preference name plus a trailing dot.
	 */
	public static String getPrefix() {
		return PREFS_KEY + '.';
	}

	/**
	 * Returns UNKNOWN when nothing has been stored yet; a stored name that matches no
	 * PlaylistStatus constant makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus currentStatus = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PREFS_KEY, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS")) {
			String savedStatus = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
			currentStatus = PlaylistStatus.valueOf(savedStatus);
		}
		return currentStatus;
	}

	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus currentStatus = readStatus(context);
		return currentStatus == PlaylistStatus.LOADING || currentStatus == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus currentStatus = readStatus(context);
		return currentStatus == PlaylistStatus.SAVING || currentStatus == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * A loader is left running while saving so that a write in progress is not interrupted; an
	 * expander is cancelled in every status.
	 */
	@Override
	public void onDestroy() {
		if (status != PlaylistStatus.SAVING) {
			if (playlistLoader != null) {
				if (playlistLoader.isPending() || playlistLoader.isRunning())
					playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (playlistExpander != null) {
			if (playlistExpander.isPending() || playlistExpander.isRunning())
				playlistExpander.cancel();
		}
		super.onDestroy();
	}

	/**
	 * Returns the playlist only when loading succeeded and it is fresh enough; otherwise returns
	 * null with the reason in status, and a cancelled load leaves the status unchanged for the
	 * caller to report.
	 */
	private Playlist loadPlaylist(String filename, long maxAllowedAge) {
		Playlist playlist = null;
		playlistLoader = new Playlist.PlaylistLoader();
		if (playlistLoader != null) {
			try {
				// Taken before loading, so the time spent reading the file is not added to the
				// age.
				long now = System.currentTimeMillis();
				playlistLoader.load(this, filename);

				if (playlistLoader.isCancelled()  || playlistLoader.hasFailed()) {
					// Nothing was loaded
					if (playlistLoader.hasFailed()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
				} else {
					long timeSaved = playlistLoader.timestamp;
					long age = now - timeSaved;
					// Example: with a max of 86400000 ms and a playlist saved 25 hours ago, age is
					// 90000000, which is over the limit, so the status is STALE and null is
					// returned; a negative age (saved timestamp later than now) is also stale.
					if (maxAllowedAge > 0 && (age < 0 || age > maxAllowedAge)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = playlistLoader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// The service is told before the loaded broadcast goes out in
						// onHandleIntent.
						AudioService.onPlaylistLoaded(playlist);
					}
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
	 * A null playlist or a null or empty filename fails at once with ERROR_SAVING and an error
	 * broadcast carrying no playlist id.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		} else {
			setStatus(PlaylistStatus.SAVING);
			// Stored in the field so that onDestroy, seeing status SAVING, leaves this loader
			// alone.
			playlistLoader = new Playlist.PlaylistLoader(playlist);
			if (playlistLoader != null) {
				try {
					playlistLoader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(PLAYLIST_SAVED_BROADCAST);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(broadcastIntent);
				} catch (IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		}
	}

	/**
	 * Writes with commit rather than apply so the new status is on disk before the next step, and
	 * readStatus sees it right away.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		// Persist the status so that readStatus() can report it
		SharedPreferences prefs = getSharedPreferences(PREFS_KEY, MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("STATUS", newStatus.name());
				editor.commit();
			}
		}
	}

	/**
	 * The filename and playlist id extras are added only when non-null, so receivers must allow
	 * for either being absent.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(ERROR_BROADCAST);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null)
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			// Load: an empty or missing filename is an error; otherwise cancellation is checked
			// before the result, so a cancel wins even if a playlist was returned.
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, LOADED_PLAYLIST_MAX_AGE_MILLISECS);
				Playlist playlist = null;
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					playlist = loadPlaylist(filename, maxAge);
					if (cancelled || (playlistLoader != null && playlistLoader.isCancelled())
							|| (playlistExpander != null && playlistExpander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else {
						if (playlist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(PLAYLIST_LOADED_BROADCAST);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Set before the broadcast so receivers calling getLastPlaylist see
							// the new playlist.
							lastPlaylist = playlist;
							broadcastIntent.putExtra(EXTRA_FILENAME, filename);
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(broadcastIntent);
						} else {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(PLAYLIST_NOT_LOADED_BROADCAST);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Carries the reason for the null result, such as STALE, NOT_FOUND or
							// ERROR_LOADING.
							broadcastIntent.putExtra(EXTRA_STATUS, status.name());
							broadcastIntent.putExtra(EXTRA_FILENAME, filename);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Read once into a local so the whole expansion works on one playlist even if the
				// static field changes.
				final Playlist workingPlaylist = lastPlaylist;
				String playlistId = null;
				Playlist playlist = null;
				if (workingPlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				} else {
					playlistId = workingPlaylist.id;
					// Resource ids default to 0 when the extra is missing.
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes the empty check, so only the boolean extra decides;
					// savePlaylist then rejects the null name with ERROR_SAVING after the expanded
					// broadcast.
					final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					// Cancelled before expanding started
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, workingPlaylist.id);
						return;
					} else {
						Resources res = getResources();
						if (res != null) {
							playlistExpander = new Playlist.PlaylistExpander(workingPlaylist.id, workingPlaylist.title);
							if (playlistExpander != null) {
								String[] files = res.getStringArray(filesResId);
								String[] titles = res.getStringArray(titlesResId);
								String[] descriptions = res.getStringArray(descriptionsResId);
								String[] types = res.getStringArray(trackTypesResId);

								// The expanded playlist keeps the working playlist's metadata;
								// only its tracks come from the resource arrays.
								playlistExpander.description = workingPlaylist.description;
								playlistExpander.creator = workingPlaylist.creator;
								playlistExpander.info = workingPlaylist.info;
								playlistExpander.shuffleMode = workingPlaylist.shuffleMode;
								playlistExpander.repeatMode = workingPlaylist.repeatMode;
								playlistExpander.imageUrl = workingPlaylist.imageUrl;

								playlist = playlistExpander.expand(files, titles, descriptions, types).build();
							}
						}
					}
					// Checked after expand returns, since a cancel can arrive from the main thread
					// during expansion.
					if ((playlistExpander != null) && playlistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (playlist == null) {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					} else {
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(playlist);
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(PLAYLIST_EXPANDED_BROADCAST);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						lastPlaylist = playlist;
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcastManager.sendBroadcast(broadcastIntent);
						// Saving runs on the same worker thread after the expanded broadcast, so
						// receivers hear EXPANDED before SAVED or an error.
						if (saveAfterExpanding)
							savePlaylist(playlist, filename);
					}
				}
			} else if (ACTION_SAVE.equals(action)) {
				// Set here as well as inside savePlaylist, so the status reads SAVING even when
				// savePlaylist rejects its input and writes ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(lastPlaylist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand
			}
		}
	}

	/**
	 * Runs on the main thread before the intent is queued, so a cancel reaches a running load or
	 * expansion at once instead of waiting behind it; the cancel intent is still passed to super
	 * and reaches the empty branch in onHandleIntent.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (playlistLoader != null)
					playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				if (playlistExpander != null)
					playlistExpander.cancel();
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
