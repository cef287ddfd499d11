/*
 * Runs playlist loading, expanding and saving as queued background work, reporting each step both
 * as a status saved to private SharedPreferences and as local broadcasts. LOAD reads a playlist
 * file and stores the result in the static current playlist. EXPAND and SAVE then work on that
 * stored playlist, so one of them does nothing useful until a load or setCurrentPlaylist has
 * filled it. CANCEL is caught in onStartCommand on the main thread and sets volatile flags that
 * the worker thread checks after loading or before and after expanding. Other components read the
 * saved status through the static getters, without binding to the service.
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
 * IntentService hands intents to onHandleIntent one at a time on one worker thread, so LOAD,
 * EXPAND and SAVE never overlap, while onStartCommand and onDestroy run on the main thread.
 */
public class Audio589157_PlaylistManager extends IntentService {
	/**
	 * Assigned in onCreate, so every broadcast sent from onHandleIntent finds it set.
	 */
	private LocalBroadcastManager broadcastManager;

	public Audio589157_PlaylistManager() {
		// IntentService uses this name for its worker thread.
		super("Audio589157_PlaylistManager");
	}

	/**
	 * In-memory copy of the last status passed to setStatus; broadcasts put its name into their
	 * STATUS extra.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set by CANCEL on the main thread and read on the worker thread, hence volatile.
	 */
	private volatile boolean cancelled;
	/**
	 * Shared by loading and saving; whichever ran last is the one CANCEL and onDestroy mark
	 * cancelled.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;

	/**
	 * Static, so it is shared by every instance of the service; EXPAND and SAVE read it, and LOAD
	 * and EXPAND replace it.
	 */
	private static Playlist currentPlaylist;

	/**
	 * Returns UNKNOWN when the STATUS key was never written; otherwise it turns the name stored by
	 * setStatus back into the enum constant.
	 */
	static PlaylistStatus getStatus(final ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		final SharedPreferences prefs = context.getSharedPreferences("com.mivorio.dev898491.app1027826.Audio589157.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS")) {
			status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	static boolean isExpanding(final ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(final ContextWrapper context) {
		final PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(final ContextWrapper context) {
		final PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.SAVING|| status == PlaylistStatus.EXPANDING;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(final Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * Every action and broadcast string in this class begins with this prefix.
	 */
	public static String getActionPrefix() {
		return "com.mivorio.dev898491.app1027826.Audio589157.PlaylistManager.";
	}

	/**
	 * A max age of 0 turns off the staleness check in loadPlaylist, which compares ages only when
	 * maxAgeMillis is above 0, so a playlist of any age loads.
	 */
	static Intent createLoadIntent(final Context context, final String playlistFilename) {
		final Intent intent = new Intent("com.mivorio.dev898491.app1027826.Audio589157.PlaylistManager.action.LOAD", null,
										 context, Audio589157_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev898491.app1027826.PlaylistManager.extra.FILENAME", playlistFilename);
		intent.putExtra("com.mivorio.dev898491.app1027826.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return intent;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	protected void onHandleIntent(final Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.mivorio.dev898491.app1027826.Audio589157.PlaylistManager.action.LOAD".equals(action)) {
				// The status is set before any work, so getStatus reports LOADING while the file
				// is read.
				setStatus(PlaylistStatus.LOADING);
				final String playlistFilename = intent.getStringExtra("com.mivorio.dev898491.app1027826.PlaylistManager.extra.FILENAME");
				// The maximum age defaults to one day.
				final long maxAgeMillis = intent.getLongExtra("com.mivorio.dev898491.app1027826.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
				// A null or empty filename skips loading and sends an ERROR broadcast with
				// ERROR_LOADING.
				if (playlistFilename != null && !"".equals(playlistFilename)) {
					final Playlist playlist = loadPlaylist(playlistFilename, maxAgeMillis);
					// The load counts as cancelled if the service flag, this loader or an expander
					// left from an earlier EXPAND is cancelled.
					if (!cancelled && (loader == null || !loader.isCancelled()) &&
						(expander == null || !expander.isCancelled())) {
						// A null playlist means loadPlaylist already set STALE, NOT_FOUND or
						// ERROR_LOADING, and that status goes out in the NOT_LOADED broadcast.
						if (playlist != null) {
							final Intent broadcastIntent = new Intent();
							broadcastIntent.setAction("com.mivorio.dev898491.app1027826.Audio589157.PlaylistManager.broadcast.PLAYLIST_LOADED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The playlist is stored before the broadcast is sent, so receivers
							// calling getCurrentPlaylist get the new one.
							setCurrentPlaylist(playlist);
							broadcastIntent.putExtra("com.mivorio.dev898491.app1027826.PlaylistManager.extra.FILENAME", playlistFilename);
							broadcastIntent.putExtra("com.mivorio.dev898491.app1027826.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
							broadcastManager.sendBroadcast(broadcastIntent);
						} else {
							// Notify that playlist was not loaded.
							final Intent broadcastIntent = new Intent();
							broadcastIntent.setAction("com.mivorio.dev898491.app1027826.Audio589157.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							broadcastIntent.putExtra("com.mivorio.dev898491.app1027826.PlaylistManager.extra.STATUS", status.name());
							broadcastIntent.putExtra("com.mivorio.dev898491.app1027826.PlaylistManager.extra.FILENAME", playlistFilename);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
					} else {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(playlistFilename, null);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(playlistFilename, null);
				}
			} else if ("com.mivorio.dev898491.app1027826.Audio589157.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// The playlist we want to expand.
				final Playlist baseline = getCurrentPlaylist();
				if (baseline != null) {
					final String baselinePlaylistId = baseline.id;
					Playlist expanded = null;
					// These ids default to 0, which no resource has, so getStringArray throws
					// unless the caller supplies all four.
					final int filesId = intent.getIntExtra("com.mivorio.dev898491.app1027826.PlaylistManager.extra.FILES_RES_ID", 0);
					final int titlesId = intent.getIntExtra("com.mivorio.dev898491.app1027826.PlaylistManager.extra.TITLES_RES_ID", 0);
					final int descriptionsId = intent.getIntExtra("com.mivorio.dev898491.app1027826.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					final int trackTypesId = intent.getIntExtra("com.mivorio.dev898491.app1027826.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					final String playlistFilename = intent.getStringExtra("com.mivorio.dev898491.app1027826.PlaylistManager.extra.FILENAME");
					// An empty filename turns saving off; a null filename passes this check, but
					// savePlaylist then fails it with ERROR_SAVING.
					final boolean savePlaylist = !"".equals(playlistFilename) &&
												 intent.getBooleanExtra("com.mivorio.dev898491.app1027826.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

					// A CANCEL that arrived before this point ends the work before any resources
					// are read.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, baseline.id);
						return;
					} else {
						final Resources resources = getResources();
						if (resources != null) {
							// The expander copies the baseline's id, title and other fields, so
							// the expanded playlist keeps the same identity plus the added tracks.
							expander = new Playlist.PlaylistExpander(baseline.id, baseline.title);
							if (expander != null) {
								final String[] files = resources.getStringArray(filesId);
								final String[] titles = resources.getStringArray(titlesId);
								final String[] descriptions = resources.getStringArray(descriptionsId);
								final String[] trackTypes = resources.getStringArray(trackTypesId);
								expander.creator = baseline.creator;
								expander.info = baseline.info;
								expander.shuffleMode = baseline.shuffleMode;
								expander.repeatMode = baseline.repeatMode;
								expander.description = baseline.description;
								expander.imageUrl = baseline.imageUrl;
								expanded = expander.expand(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					// Cancellation is checked before the result, so a cancelled expander reports
					// CANCELLED_EXPANDING even if it returned a playlist.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, baselinePlaylistId);
					} else if (expanded != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService is told before the stored playlist is replaced and the
						// broadcast is sent.
						AudioService.onPlaylistExpanded(expanded);
						final Intent broadcastIntent = new Intent();
						broadcastIntent.setAction("com.mivorio.dev898491.app1027826.Audio589157.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						setCurrentPlaylist(expanded);
						broadcastIntent.putExtra("com.mivorio.dev898491.app1027826.PlaylistManager.extra.PLAYLIST_ID", expanded.id);
						broadcastManager.sendBroadcast(broadcastIntent);
						// Saving runs after the EXPANDED broadcast, so the status then moves on to
						// SAVING and SAVED or ERROR_SAVING.
						if (savePlaylist) {
							savePlaylist(expanded, playlistFilename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, baselinePlaylistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if ("com.mivorio.dev898491.app1027826.Audio589157.PlaylistManager.action.SAVE".equals(action)) {
				final String playlistFilename = intent.getStringExtra("com.mivorio.dev898491.app1027826.PlaylistManager.extra.FILENAME");
				// SAVE works on whatever playlist is current; if none is, savePlaylist sets
				// ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(getCurrentPlaylist(), playlistFilename);
			} else if ("com.mivorio.dev898491.app1027826.Audio589157.PlaylistManager.action.CANCEL".equals(action)) {
				// Cancellation is handled in onStartCommand.
			}
		}
	}

	/**
	 * Returns a playlist only when loading succeeded and the file is fresh enough; otherwise it
	 * returns null with the status set. For example, with maxAgeMillis 86400000 and a timestamp
	 * two days old, playlistAge is 172800000, which is more than the maximum, so the status
	 * becomes STALE and null is returned.
	 */
	private Playlist loadPlaylist(final String playlistFilename, final long maxAgeMillis) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// The time is taken before the load, so time spent reading is not counted in the
				// playlist's age.
				final long now = System.currentTimeMillis();
				loader.load(this, playlistFilename);
				if (!loader.isCancelled() && !loader.hasFailed()) {
					final long playlistAge = now - loader.timestamp;
					// A negative age, meaning a timestamp later than now, also counts as stale.
					if(maxAgeMillis > 0L && ((playlistAge < 0) || (playlistAge > maxAgeMillis))) {
						// The playlist is too old.
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					}
				} else if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (final FileNotFoundException ex) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (final IOException ex) {
				ex.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * Wraps the playlist in a new loader stored in the shared field; onDestroy leaves it alone
	 * while the status is SAVING.
	 */
	private void savePlaylist(final Playlist playlistToSave, final String playlistFilename) {
		if (playlistToSave != null && playlistFilename != null && !"".equals(playlistFilename)) {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlistToSave);
			if (loader != null) {
				try {
					loader.save(this, playlistFilename);
					setStatus(PlaylistStatus.SAVED);
					final Intent broadcastIntent = new Intent();
					broadcastIntent.setAction("com.mivorio.dev898491.app1027826.Audio589157.PlaylistManager.broadcast.PLAYLIST_SAVED");
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra("com.mivorio.dev898491.app1027826.PlaylistManager.extra.FILENAME",
											 playlistFilename);
					broadcastManager.sendBroadcast(broadcastIntent);
				} catch (final IOException ex) {
					ex.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(playlistFilename, null);
				}
			}
		} else {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(playlistFilename, null);
		}
	}

	/**
	 * commit writes synchronously, so getStatus in another component sees the new value as soon as
	 * this returns.
	 */
	private void setStatus(final PlaylistStatus newStatus) {
		status = newStatus;
		final SharedPreferences prefs = getSharedPreferences("com.mivorio.dev898491.app1027826.Audio589157.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null) {
			final SharedPreferences.Editor prefsEditor = prefs.edit();
			if (prefsEditor != null) {
				prefsEditor.putString("STATUS", newStatus.name());
				prefsEditor.commit();
			}
		}
	}
	/**
	 * The STATUS extra reads the status field, so callers set the error status before calling
	 * this.
	 */
	private void broadcastError(final String filename, final String playlistId) {
		final Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.mivorio.dev898491.app1027826.Audio589157.PlaylistManager.broadcast.ERROR");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.mivorio.dev898491.app1027826.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) {
			broadcastIntent.putExtra("com.mivorio.dev898491.app1027826.PlaylistManager.extra.FILENAME",
									 filename);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra("com.mivorio.dev898491.app1027826.PlaylistManager.extra.PLAYLIST_ID",
									 playlistId);
		}
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	// CANCEL is handled here, before the intent reaches the work queue.
	@Override
	public int onStartCommand(final Intent intent, final int flags,
							  final int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			// Runs on the main thread while the worker may be busy loading or expanding; it marks
			// the flags and the active loader and expander so their checks see the cancellation.
			// The CANCEL intent is still passed to super and queued, but its branch in
			// onHandleIntent does nothing.
			if ("com.mivorio.dev898491.app1027826.Audio589157.PlaylistManager.action.CANCEL".equals(action)) {
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy() {
		// A loader that is still pending or running is cancelled unless a save is in progress, so
		// a save is not cut off partway.
		if (status != PlaylistStatus.SAVING && loader != null) {
			if (loader.isPending() || loader.isRunning()) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (expander != null) {
			if (expander.isPending() || expander.isRunning()) {
				expander.cancel();
			}
		}
		super.onDestroy();
	}
}
