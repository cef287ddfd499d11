/*
 * Runs playlist load, expand and save requests one at a time on a background worker thread and
 * reports each outcome through local broadcasts. Each request persists a status string in shared
 * preferences, so other components can poll progress through the static status queries without
 * holding a service instance. A load or expand stores its playlist in a static field, and a later
 * expand or save reads it from there, so a load should come before an expand or save. A cancel
 * intent sets flags and marks the active loader or expander on the main thread, and the worker
 * checks them after each step.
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

public class Audio589184_PlaylistManager extends IntentService
{
	/**
	 * Extra keys use this prefix, which lacks the Audio589184 segment found in the broadcast,
	 * action and preference names.
	 */
	private static final String EXTRA_PREFIX = "com.mivorio.dev898491.app1027826.PlaylistManager.extra.";
	private static final String BROADCAST_PREFIX = "com.mivorio.dev898491.app1027826.Audio589184.PlaylistManager.broadcast.";

	private static final String ACTION_LOAD = "com.mivorio.dev898491.app1027826.Audio589184.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND =
			"com.mivorio.dev898491.app1027826.Audio589184.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.mivorio.dev898491.app1027826.Audio589184.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "com.mivorio.dev898491.app1027826.Audio589184.PlaylistManager.action.CANCEL";

	private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";

	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

	private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";

	private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";

	private static final String SHARED_PREFS_NAME = "com.mivorio.dev898491.app1027826.Audio589184.PlaylistManager";
	private static final String PREF_STATUS = "STATUS";

	/**
	 * 1000 * 60 * 60 * 24 = 86,400,000 ms, small enough for int arithmetic. It applies only when a
	 * load intent carries no max-age extra.
	 */
	private static final long DEFAULT_MAX_AGE_MILLIS = 1000 * 60 * 60 * 24; // 24 hrs

	/**
	 * Static, so the playlist outlives this service instance and is shared with the static
	 * accessors. A load, an expand or setCurrentPlaylist replaces it.
	 */
	private static Playlist currentPlaylist;

	private LocalBroadcastManager broadcastManager;
	/**
	 * Volatile because the worker thread assigns it while onStartCommand and onDestroy read it and
	 * mark it cancelled from the main thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Mirrors the persisted status. broadcastError reads this field, so callers set the status
	 * before they broadcast.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Only onStartCommand sets this flag, and the code shown never clears it.
	 */
	private volatile boolean cancelled;

	public Audio589184_PlaylistManager()
	{
		super("Audio589184_PlaylistManager");
	}

	/**
	 * Returns an Intent that will initiate loading the playlist without any age limit.
	 */
	static Intent createLoadIntent(Context context, String filename)
	{
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio589184_PlaylistManager.class);

		intent.putExtra(EXTRA_FILENAME, filename);
		// Zero turns off the age check in loadPlaylist, which applies a limit only when the value
		// is above zero.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

		return intent;
	}

	/**
	 * Returns the playlist only if loading succeeded, was not cancelled and is within
	 * maxAgeMillis. In every other case it returns null and records STALE, NOT_FOUND or
	 * ERROR_LOADING. A load that was cancelled leaves the status unchanged for the caller to
	 * handle.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis)
    {
    	Playlist result = null;

    	// Stored in the field rather than a local so that a cancel arriving on the main thread can
    	// reach the running loader.
    	loader = new Playlist.PlaylistLoader();

    	if (loader != null) {
        	try {
        		// Take the time before loading so that the playlist's age can be judged
        		long currentTimeMillis = System.currentTimeMillis();
				loader.load(this, filename);

				// Skip the playlist if loading was cancelled or failed

				if (!loader.isCancelled() && !loader.hasFailed())
				{
	    			// If the maximum age has been exceeded, don't return the playlist
	    			long ageMillis = currentTimeMillis - loader.timestamp;

	    			// A negative age (e.g. after a clock change) is treated as stale too;
	    			// a maximum age of zero or less means no limit

	    			if ((maxAgeMillis > 0) && ((ageMillis < 0) || (ageMillis > maxAgeMillis)))
	    			{
	    				// Example: with maxAgeMillis 86,400,000 and a timestamp 90,000,000 ms
	    				// before the load began, the age exceeds the limit and null is returned.
	    				// An age of -5,000 is also stale.
	    				setStatus(PlaylistStatus.STALE);
	    			}
	    			else {
						result = loader.getPlaylist(this);

						setStatus(PlaylistStatus.FRESH);

						// AudioService is told before the caller stores the playlist in
						// currentPlaylist or broadcasts it.
						AudioService.onPlaylistLoaded(result);
	    			}
				}
				else if (loader.hasFailed())
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
			catch (FileNotFoundException e) {
				// A missing file is reported as NOT_FOUND, apart from other I/O errors, so the
				// not-loaded broadcast can carry that distinction.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
    	}

		return result;
    }

	/**
	 * Returns the PlaylistManager's current status.
	 */
	static PlaylistStatus getStatus(ContextWrapper context)
	{
		// Reads the persisted value, so it reflects whichever operation last called setStatus,
		// even from a destroyed instance. UNKNOWN is returned when nothing has been stored.
		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		SharedPreferences prefs = context.getSharedPreferences(SHARED_PREFS_NAME, MODE_PRIVATE);

		if (prefs != null)
		{
			if (prefs.contains(PREF_STATUS))
			{
				// The stored string comes from status.name() in setStatus, so valueOf maps it back
				// to the same constant.
				status = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
			}
		}

		return status;
	}

	/**
	 * Returns the prefix that is prepended to all action strings by the PlaylistManager.
	 */
	public static String getActionPrefix()
	{
		// The action and broadcast names all begin with this string. The extra keys do not.
		return "com.mivorio.dev898491.app1027826.Audio589184.PlaylistManager.";
	}

	/**
	 * Sets the current playlist.
	 */
	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}

	/**
	 * Rejects a null playlist and a null or empty filename without touching the file, and falls
	 * through to the error path. Success returns early after the SAVED broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename)
	{
		if ((playlist != null) && (filename != null) && !"".equals(filename))
		{
			setStatus(PlaylistStatus.SAVING);
			
			// Replacing the loader while the status is SAVING keeps onDestroy from cancelling the
			// write.
			loader = new Playlist.PlaylistLoader(playlist);
			
			try {
				loader.save(this, filename);

				setStatus(PlaylistStatus.SAVED);
				
				Intent intent = new Intent();

				intent.setAction(BROADCAST_PLAYLIST_SAVED);
				intent.addCategory(Intent.CATEGORY_DEFAULT);

				intent.putExtra(EXTRA_FILENAME, filename);

				broadcastManager.sendBroadcast(intent);
				
				return;
			}
			catch (IOException e) {
				// On an exception the method continues to the shared ERROR_SAVING path below,
				// which sets the status first so the error broadcast carries it.
				e.printStackTrace();
			}
		}

		// If we get here, then the playlist wasn't saved properly

		setStatus(PlaylistStatus.ERROR_SAVING);

		// Pass along the filename

		broadcastError(filename, null);
	}

	/**
	 * Updates the in-memory field and the persisted copy together.
	 */
	private void setStatus(PlaylistStatus status)
	{
		this.status = status;

		SharedPreferences prefs = getSharedPreferences(SHARED_PREFS_NAME, MODE_PRIVATE);

		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();

			if (editor != null)
			{
				editor.putString(PREF_STATUS, status.name());
				// commit writes synchronously, so a static getStatus call made right after sees
				// the new value.
				editor.commit();
			}
		}
	}

	/**
	 * Sends the current status name with whichever identifiers are known. Load and save errors
	 * pass a filename, while expand errors pass a playlist id.
	 */
	private void broadcastError(String filename, String playlistId)
	{
		Intent intent = new Intent();

		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());

		if (filename != null)
		{
			intent.putExtra(EXTRA_FILENAME, filename);
		}

		if (playlistId != null)
		{
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}

		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Returns the current playlist, if loaded.
	 */
	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}

	/**
	 * These three queries read the persisted status, so they work from any component that has a
	 * ContextWrapper.
	 */
	static boolean isExpanding(ContextWrapper context)
	{
		return (getStatus(context) == PlaylistStatus.EXPANDING);
	}

	static boolean isLoadingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = getStatus(context);

		return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = getStatus(context);

		return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
	}

	@Override
	public void onCreate()
	{
		super.onCreate();

		// Created here because IntentService calls onCreate before any onHandleIntent, and every
		// broadcast path uses this manager.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
    public void onDestroy() {
    	// Cancel any pending operations, except a save that is in progress.

    	if ((status != PlaylistStatus.SAVING) && (loader != null) && (loader.isPending() || loader.isRunning()))
    	{
    		// The loader is marked cancelled by setting its state directly. The expander uses its
    		// own cancel method.
    		loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    	}

    	if ((expander != null) && (expander.isPending() || expander.isRunning()))
    	{
    		expander.cancel();
    	}

    	super.onDestroy();
    }

	@Override
    protected void onHandleIntent(Intent intent) {
		// IntentService delivers intents here one at a time on its worker thread, so a request
		// never overlaps another in the same instance.
		if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
            	// A new load is starting, set the status.

            	setStatus(PlaylistStatus.LOADING);

            	final String filename = intent.getStringExtra(EXTRA_FILENAME);
            	// A missing extra falls back to the 24-hour default, while createLoadIntent sends
            	// 0 to turn off the limit.
            	final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLIS);

            	if ((filename != null) && !"".equals(filename))
            	{
                	Playlist playlist = loadPlaylist(filename, maxAgeMillis);

                	// If the PlaylistManager, the loader or the expander was cancelled, report the
                	// cancellation instead of the result.

                	if (cancelled || ((loader != null) && loader.isCancelled()) || ((expander != null) && expander.isCancelled()))
                	{
                		// Update the status to indicate the load was cancelled

                		setStatus(PlaylistStatus.CANCELLED_LOADING);

                		// A cancelled load sends an error broadcast instead of the loaded or
                		// not-loaded one.
                		broadcastError(filename, null);
                		return;
                	}

                	if (playlist != null)
                	{
                		Intent sendIntent = new Intent();

                		sendIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                		sendIntent.addCategory(Intent.CATEGORY_DEFAULT);

                		// The playlist is stored before the broadcast goes out, so receivers that
                		// call getCurrentPlaylist get the new one.
                		currentPlaylist = playlist;

                		sendIntent.putExtra(EXTRA_FILENAME, filename);
                		sendIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

                		broadcastManager.sendBroadcast(sendIntent);
                	}
                	else
                	{
                		// Broadcast with the not loaded status so the UI can respond properly.

                		Intent sendIntent = new Intent();

            	    	sendIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
            	    	sendIntent.addCategory(Intent.CATEGORY_DEFAULT);

            	    	// The status explains why: STALE, NOT_FOUND or ERROR_LOADING as set by
            	    	// loadPlaylist.
            	    	sendIntent.putExtra(EXTRA_STATUS, status.name());
            	    	sendIntent.putExtra(EXTRA_FILENAME, filename);

		    	    	broadcastManager.sendBroadcast(sendIntent);
                	}
            	}
            	else
            	{
            		// No file name was given.

            		setStatus(PlaylistStatus.ERROR_LOADING);

            		// The filename is null or empty here, and the error broadcast includes it only
            		// when it is not null.
            		broadcastError(filename, null);
            	}
            } else if (ACTION_EXPAND.equals(action)) {
            	setStatus(PlaylistStatus.EXPANDING);

            	Playlist playlist = null;

            	String playlistId = null;

            	// Expand the playlist currently held in memory.

            	Playlist toExpand = currentPlaylist;

            	// Expansion works on the playlist in currentPlaylist and fails at once if none was
            	// loaded or set.
            	if (toExpand != null)
            	{
            		playlistId = toExpand.id;

                	// Each resource id defaults to 0 when its extra is missing.
                	int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                	int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                	int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                	int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

                	String filename = intent.getStringExtra(EXTRA_FILENAME);

                	// "".equals(null) is false, so a null filename with the flag set still enables
                	// saving. savePlaylist then rejects it and reports ERROR_SAVING.
                	boolean saveAfterExpanding = (!"".equals(filename) &&
                			intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

                	// If the PlaylistManager was cancelled here, report it and skip the expansion.

                	if (cancelled)
                	{
                		// Update the status to indicate the expansion was cancelled

                		setStatus(PlaylistStatus.CANCELLED_EXPANDING);

                		broadcastError(null, toExpand.id);
                		return;
                	}
                	else
                	{
                		// Get the string resources needed for expanding the playlist.

            			Resources resources = getResources();

            			if (resources != null)
            			{
            				// Stored in the field so a cancel from the main thread can reach it
            				// during expand.
            				expander = new Playlist.PlaylistExpander(toExpand.id, toExpand.title);

            				if (expander != null)
            				{
                				String[] filenames = resources.getStringArray(filesResId);
                				String[] titles = resources.getStringArray(titlesResId);
                				String[] descriptions = resources.getStringArray(descriptionsResId);
                				String[] trackTypes = resources.getStringArray(trackTypesResId);
                				
                				// Metadata carries over from the source playlist unchanged. Only
                				// the tracks come from the four resource arrays.
                				expander.description = toExpand.description;
                				expander.imageUrl = toExpand.imageUrl;
                				expander.creator = toExpand.creator;
                				expander.info = toExpand.info;
                				expander.shuffleMode = toExpand.shuffleMode;
                				expander.repeatMode = toExpand.repeatMode;

            					playlist = expander.expand(filenames, titles, descriptions, trackTypes).build();
            				}
            			}
                	}

                	// Checked after expand returns, because a cancel can arrive while expansion is
                	// running.
                	if (expander != null && expander.isCancelled())
                	{
                		// Update the status to indicate the expansion was cancelled

                		setStatus(PlaylistStatus.CANCELLED_EXPANDING);

                		broadcastError(null, playlistId);
                		return;
                	}

                	if (playlist != null)
                	{
                		setStatus(PlaylistStatus.EXPANDED);

                		// The expanded playlist goes to AudioService, then to the static field,
                		// then out in the broadcast, and only after that is it saved if requested.
                		AudioService.onPlaylistExpanded(playlist);

                		Intent sendIntent = new Intent();

                		sendIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                		sendIntent.addCategory(Intent.CATEGORY_DEFAULT);

                		currentPlaylist = playlist;

                		sendIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

                		broadcastManager.sendBroadcast(sendIntent);

                		// The expanded playlist is announced first, then saved if requested.

                		if (saveAfterExpanding)
                		{
                			// The save reports its own SAVED or error broadcast after the EXPANDED
                			// one.
                			savePlaylist(playlist, filename);
                			return;
                		}
                	}
                	else
                	{
	            		setStatus(PlaylistStatus.ERROR_EXPANDING);

	            		broadcastError(null, playlistId);
                	}

                	return;
            	}
            	else
            	{
            		// We weren't able to get the current playlist, broadcast an error stating that it isn't
            		// loaded.

            		setStatus(PlaylistStatus.ERROR_EXPANDING);

            		// playlistId is still null on this path, so the error carries only the status.
            		broadcastError(null, playlistId);

            		return;
            	}
            } else if (ACTION_SAVE.equals(action)) {
            	// Set before the call so the status reads SAVING even when savePlaylist rejects a
            	// null playlist or filename and then records ERROR_SAVING.
            	setStatus(PlaylistStatus.SAVING);

            	// This is the in-memory playlist, loaded or expanded, that will be saved.

            	savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
            	// Cancelling is handled in onStartCommand.
            }
        }
    }

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// A cancel action stops any running work and the service itself.

		if ((intent != null) && ACTION_CANCEL.equals(intent.getAction()) )
		{
			// onStartCommand runs on the main thread before the intent is queued, so a cancel
			// takes effect while the worker is busy with an earlier request.
			cancelled = true;

			// Cancel anything that may be running

			if (loader != null)
	    	{
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
	    	}

			if (expander != null)
			{
				expander.cancel();
			}

			// A save in progress is not spared here, unlike in onDestroy.
			stopSelf();
		}

		// The cancel intent is still queued through the superclass and reaches the empty cancel
		// branch in onHandleIntent.
		return super.onStartCommand(intent, flags, startId);
	}
}
