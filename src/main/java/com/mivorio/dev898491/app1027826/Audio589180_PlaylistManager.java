/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread.
 * The working playlist is kept in a static field shared by every instance. Progress is reported
 * two ways: a status name kept in private shared preferences, and local broadcasts. A load reads a
 * playlist file and can reject it as stale. An expand builds a new playlist from four string-array
 * resources and can save it afterwards. Cancel requests are acted on in onStartCommand on the main
 * thread, which flags the service and cancels the running loader or expander while the worker may
 * still be busy.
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
 * <p>
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio589180_PlaylistManager extends IntentService {

	/**
	 * Action and broadcast names use this prefix; extras use EXTRA_PREFIX, so a receiver must read
	 * extras with the EXTRA_ keys, not with PREFIX-based names.
	 */
	private static final String PREFIX = getPrefix();
	private static final String EXTRA_PREFIX = "com.mivorio.dev898491.app1027826.PlaylistManager.";
	private static final String PREFS_NAME = "com.mivorio.dev898491.app1027826.Audio589180.PlaylistManager";
	/**
	 * Key under which setStatus stores the PlaylistStatus name; getStatus reads it back for
	 * callers that hold no service instance.
	 */
	static final String PREF_KEY_STATUS = "STATUS";

	private static final String ACTION_LOAD = PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND = PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE = PREFIX + "action.SAVE";
	private static final String ACTION_CANCEL = PREFIX + "action.CANCEL";

	private static final String BROADCAST_PLAYLIST_LOADED = PREFIX
			+ "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = PREFIX
            + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = PREFIX
			+ "broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = PREFIX
			+ "broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = PREFIX + "broadcast.ERROR";

	private static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
	private static final String EXTRA_MAX_AGE = EXTRA_PREFIX
			+ "extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX
			+ "extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX
			+ "extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX
			+ "extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX
			+ "extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX
			+ "extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX
			+ "extra.PLAYLIST_ID";
    private static final String EXTRA_STATUS = EXTRA_PREFIX
            + "extra.STATUS";

	/**
	 * Static, so it outlives each service instance; it is replaced only by a successful load, a
	 * successful expand or setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;

	/**
	 * Mirrors the value in preferences; broadcastError copies this field into EXTRA_STATUS, so
	 * setStatus must run before any error broadcast.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	private LocalBroadcastManager broadcaster;

	/**
	 * Volatile because onStartCommand runs on the main thread and cancels these tasks while
	 * onHandleIntent may be using them on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader fileTask;
	private volatile Playlist.PlaylistExpander expandTask;
	private volatile boolean cancelled;

	public Audio589180_PlaylistManager() {
		super("Audio589180_PlaylistManager");
	}

	/**
	 * A max age of 0 turns off the staleness check in loadPlaylist; an intent without this extra
	 * would get the one-day default instead.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context,
				Audio589180_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE, 0L);
		return intent;
	}

    /**
     * Returns the loaded playlist, or null on cancel, failure, staleness or I/O error, after
     * setting the matching status. For example, with maxAgeMillisecs 86400000 and a file timestamp
     * 90000000 ms before now, age exceeds the limit and the result is STALE. A timestamp later
     * than now gives a negative age and is also stale.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist playlist = null;
        this.fileTask = new Playlist.PlaylistLoader();
        if (this.fileTask != null) {
            PlaylistStatus failStatus = null;

            try {
                long now = System.currentTimeMillis();
                this.fileTask.load(this, filename);
                // A cancel without failure returns null and leaves the status at LOADING;
                // onHandleIntent then sees the cancelled loader and sets CANCELLED_LOADING.
                if (this.fileTask.isCancelled() || this.fileTask.hasFailed()) {
                    if (this.fileTask.hasFailed()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                    return playlist;
                }
                // The age is measured from the time taken before load began, so a slow read does
                // not add to it.
                long age = now - fileTask.timestamp;
                if (maxAgeMillisecs > 0 && (age < 0 || age > maxAgeMillisecs)) {
                    setStatus(PlaylistStatus.STALE);
                    return null;
                }
                playlist = this.fileTask.getPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
                // AudioService is told before onHandleIntent sends the loaded broadcast.
                AudioService.onPlaylistLoaded(playlist);
            } catch (FileNotFoundException e) {
                failStatus = PlaylistStatus.NOT_FOUND;
            } catch (IOException e) {
                e.printStackTrace();
                failStatus = PlaylistStatus.ERROR_LOADING;
            }

            if (failStatus != null) {
                setStatus(failStatus);
            }
        }
        return playlist;
    }

    /**
     * Reads the status from preferences rather than the instance field, so any component with a
     * context can ask; returns UNKNOWN when nothing was stored yet.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences pref = context.getSharedPreferences(PREFS_NAME,
                MODE_PRIVATE);
        if (pref != null) {
            if (pref.contains(PREF_KEY_STATUS)) {
                status = PlaylistStatus.valueOf(pref.getString(
                        PREF_KEY_STATUS, status.name()));
            }
        }
        return status;
    }

	public static String getPrefix() {
		return "com.mivorio.dev898491.app1027826.Audio589180.PlaylistManager.";
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * A null playlist or a null or empty filename skips the save and ends as ERROR_SAVING. An
	 * IOException also falls through to the error path below. Only a completed save returns early
	 * with the saved broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null
				&& !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			this.fileTask = new Playlist.PlaylistLoader(playlist);
			try {
				this.fileTask.save(this,
						filename);
				setStatus(PlaylistStatus.SAVED);
				Intent intent = new Intent();
				intent.setAction(BROADCAST_PLAYLIST_SAVED);
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra(EXTRA_FILENAME, filename);
				this.broadcaster.sendBroadcast(intent);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	private void setStatus(PlaylistStatus status) {
		this.status = status;
		// commit writes synchronously, so a following getStatus call elsewhere sees the new value;
		// it blocks the calling thread, which here is normally the worker.
		SharedPreferences pref = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (pref != null) {
			SharedPreferences.Editor editor = pref.edit();
			if (editor != null) {
				editor.putString(PREF_KEY_STATUS, status.name());
				editor.commit();
			}
		}
	}

	/**
	 * Sends the current status with whichever of filename and playlist id are non-null; the expand
	 * path passes only the id and the load path only the filename.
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
		this.broadcaster.sendBroadcast(intent);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * These queries read the persisted status, so they reflect the last setStatus even after this
	 * service instance is gone.
	 */
	static boolean isExpanding(ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		this.broadcaster = LocalBroadcastManager
				.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// The loader is left running while saving so that a write in progress is not cut off.
		// Loading tasks and any pending or running expander are cancelled.
		if (this.status != PlaylistStatus.SAVING && this.fileTask != null) {
			if (this.fileTask.isRunning() || this.fileTask.isPending()) {
				this.fileTask.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (this.expandTask != null) {
			if (this.expandTask.isRunning() || this.expandTask.isPending()) {
				this.expandTask.cancel();
			}
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// defaults to one day
				final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE,
						86400000L);
				if (filename != null && !"".equals(filename)) {
					final Playlist playlist = loadPlaylist(filename,
							maxAgeMillisecs);

					// Cancellation is tested before the result, so a cancel arriving after a
					// successful load still reports CANCELLED_LOADING and leaves currentPlaylist
					// unchanged. The cancelled flag and an expander left from an earlier expand
					// also count.
					if (this.cancelled
							|| (this.fileTask != null && this.fileTask.isCancelled())
							|| (this.expandTask != null && this.expandTask
									.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist == null) {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						broadcastIntent.putExtra(EXTRA_STATUS, this.status.name());
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						this.broadcaster.sendBroadcast(broadcastIntent);
					} else {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = playlist;
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						this.broadcaster.sendBroadcast(broadcastIntent);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = currentPlaylist;
				if (playlist != null) {
					String playlistId = playlist.id;
					// Each resource id defaults to 0 when the extra is absent.
					int filesResId = intent
							.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID,
							0);
					int descriptionsResId = intent.getIntExtra(
							EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(
							EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// "".equals(null) is false, so a missing filename with the save flag set still
					// requests a save, which savePlaylist then rejects as ERROR_SAVING.
					boolean saveAfterExpanding = !"".equals(filename)
							&& intent.getBooleanExtra(
									EXTRA_SAVE_AFTER_EXPANDING, false);
					if (this.cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					} else {
						Resources res = getResources();
						if (res != null) {
							this.expandTask = new Playlist.PlaylistExpander(playlist.id,
									playlist.title);
							if (this.expandTask != null) {
								String[] files = res
										.getStringArray(filesResId);
								String[] titles = res
										.getStringArray(titlesResId);
								String[] descriptions = res
										.getStringArray(descriptionsResId);
								String[] trackTypes = res
										.getStringArray(trackTypesResId);
								// The expander starts from only the id and title, so the other
								// playlist properties are copied across to keep them in the built
								// result.
								this.expandTask.folder = playlist.folder;
								this.expandTask.creator = playlist.creator;
								this.expandTask.info = playlist.info;
								this.expandTask.shuffleMode = playlist.shuffleMode;
								this.expandTask.repeatMode = playlist.repeatMode;
								this.expandTask.description = playlist.description;
								playlist = this.expandTask.expand(files, titles,
										descriptions, trackTypes).build();
							} else {
								playlist = null;
							}
						} else {
							playlist = null;
						}
					}
					// A cancel from onStartCommand during expand is detected here, after expand
					// returns, and the expanded playlist is discarded.
					if (this.expandTask != null && this.expandTask.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else {
						if (playlist != null) {
							setStatus(PlaylistStatus.EXPANDED);
							AudioService.onPlaylistExpanded(playlist);
						}
						if (playlist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent
									.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcastIntent
									.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = playlist;
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID,
									playlist.id);
							this.broadcaster.sendBroadcast(broadcastIntent);
						}
						// The save uses the newly expanded playlist, which has just become
						// currentPlaylist.
						if (playlist != null) {
							if (saveAfterExpanding) {
								savePlaylist(playlist, filename);
							}
						} else {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, playlistId);
						}
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				// savePlaylist sets SAVING again itself; a null currentPlaylist ends as
				// ERROR_SAVING with an error broadcast.
				setStatus(PlaylistStatus.SAVING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(currentPlaylist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// cancelling is done in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			// This runs on the main thread at once, while the worker may be mid-task. The loader
			// is stopped by setting its state directly and the expander through cancel. stopSelf
			// then ends the service, and onDestroy cancels again.
			if (ACTION_CANCEL.equals(action)) {
				this.cancelled = true;
				if (this.fileTask != null) {
					this.fileTask.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (this.expandTask != null) {
					this.expandTask.cancel();
				}
				stopSelf();
			}
		}
		// The superclass queues every intent, cancel included, for onHandleIntent, where the
		// cancel action does nothing further.
		return super.onStartCommand(intent, flags, startId);
	}
}
