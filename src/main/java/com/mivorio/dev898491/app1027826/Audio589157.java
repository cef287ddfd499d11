/*
 * Shows a playlist of audio tracks and drives its playback through a bound AudioService, with
 * per-track actions for ringtone, notification or alarm sound, sharing, track info and the
 * download cache. The playlist is either built at once from resource arrays or loaded and expanded
 * asynchronously by Audio589157_PlaylistManager. The manager hands results over through its static
 * current-playlist slot and announces them with local broadcasts, which PlaylistManagerReceiver
 * uses to replace `playlist` and sync it into the service. Player events come back through
 * AudioServiceReceiver and a one-second progress poller, which keep the seek bar, time labels,
 * title and play/pause buttons current. Shuffle and repeat modes are stored in shared preferences
 * and written into both the local and the service playlist. onStart binds the service and
 * registers three receivers, and onStop undoes all of it, so the service is only usable between
 * those two callbacks.
 */
package com.mivorio.dev898491.app1027826;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

public class Audio589157 extends MivorioActivity
	implements
		View.OnClickListener,
		PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
	/**
	 * Request codes passed to ActivityCompat.requestPermissions and matched in
	 * onRequestPermissionsResult. setSoundWithPermission also stores them in pendingType, so the
	 * write-settings detour can resume the same kind of sound.
	 */
	protected static final int PERMISSION_REQUEST_SET_RINGTONE = 1;
	protected static final int PERMISSION_REQUEST_SET_NOTIFICATION_SOUND = 2;
	protected static final int PERMISSION_REQUEST_SET_ALARM_SOUND = 3;
	/**
	 * Request code for the system write-settings screen; onActivityResult recognises it and either
	 * resumes the pending sound assignment or drops it.
	 */
	protected static final int REQUEST_CODE_WRITE_SETTINGS_PERMISSION = 50;

	// context menu groups
	private static final int CONTEXT_MENU_RINGTONE = 1;
	/**
	 * Each context menu item is added with one of these values as its group id and the track's
	 * list position as its item id, so onContextItemSelected picks the action from getGroupId and
	 * the track from getItemId.
	 */
	private static final int CONTEXT_MENU_NOTIFICATION = 2;
	private static final int CONTEXT_MENU_ALARM = 3;
	private static final int CONTEXT_MENU_SHARE = 4;
	private static final int CONTEXT_MENU_TRACK_INFO = 6;
	/**
	 * onCreateItemContextMenu in this class adds none of the ACTION groups, but
	 * onContextItemSelected still handles each of them by group id, with the position taken from
	 * the item id.
	 */
	private static final int CONTEXT_MENU_ACTION_DOWNLOAD_AND_PLAY = 11;
	private static final int CONTEXT_MENU_ACTION_DOWNLOAD = 12;
	private static final int CONTEXT_MENU_ACTION_CANCEL = 13;
	private static final int CONTEXT_MENU_ACTION_START_PLAYER = 14;
	private static final int CONTEXT_MENU_ACTION_PLAY = 15;
	private static final int CONTEXT_MENU_ACTION_PAUSE = 16;
	private static final int CONTEXT_MENU_ACTION_STOP = 17;
	private static final int CONTEXT_MENU_ACTION_RESET_POSITION = 18;
	private static final int CONTEXT_MENU_ACTION_DELETE = 19;

	// dialog ids
	static final int DIALOG_TRACK_INFO = 2;
	/**
	 * Ids for the managed dialogs built in onCreateDialog and filled in onPrepareDialog; preparing
	 * DIALOG_GETTING_TRACK_INFO is what starts the metadata fetch for pendingTrackItem.
	 */
	static final int DIALOG_GETTING_TRACK_INFO = 3;

	private static boolean defaultFlag = true;
	/**
	 * Shared by every instance of this activity and used only by isParentReachable.
	 */
	private static MivorioActivity.ActivityHelper parentChecker = new MivorioActivity.ActivityHelper();
	private int toolbarColor;
	/**
	 * -1 means the accent color is not resolved yet; onCreate fills it from ColorUtils, and the
	 * share fallbacks pass it to ColorUtils.getAppName.
	 */
	int accentColor = -1;
	/**
	 * Sound request (a PERMISSION_REQUEST_ code) and track position waiting on a permission or
	 * settings dialog; -1 in either means nothing is pending, and each dialog outcome resets both
	 * to -1.
	 */
	private int pendingType = -1;
	private int pendingPosition = -1;

	// media controls
	private AudioService audioService;
	/**
	 * Created and registered in onStart and unregistered and nulled in onStop; the null check in
	 * onStart keeps it from being registered twice.
	 */
	private AudioServiceReceiver audioServiceReceiver;
	private boolean cacheBound;
	/**
	 * Set by cacheConnection; while it is null, the download and delete actions fall back to
	 * sending intents to AudioCacheService.
	 */
	private AudioCacheService audioCacheService;

	// ringtone setting
	private SetRingtoneReceiver setRingtoneReceiver;

	// loading and management of playlist
	private PlaylistManagerReceiver playlistManagerReceiver;
	/**
	 * Local broadcast manager through which all three receivers are registered and unregistered,
	 * so they only hear broadcasts sent inside this app process.
	 */
	private LocalBroadcastManager broadcastManager;

	// sync state of downloaded tracks
	private Audio589157.CacheSyncTask cacheSyncTask;

	/**
	 * The inflated track info layout, kept so onPrepareDialog can fill it and onSaveInstanceState
	 * can read its scroll offset.
	 */
	private View trackInfoView;
	/**
	 * True while the track info dialog is meant to be visible; onPrepareDialog fills the view only
	 * when it is set, and the dialog's OK and cancel handlers clear it.
	 */
	boolean showingTrackInfo;
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * The track whose info is being fetched; saved as a parcelable under "GettingTrackInfo" so a
	 * recreated activity knows a fetch was in progress.
	 */
	AudioItem pendingTrackItem;
	/**
	 * The running metadata task, kept so cancelling the progress dialog or destroying the activity
	 * can cancel it.
	 */
	InfoLoadTask metadataTask;
	/**
	 * A url that isNewHtml treats as already seen: a live stream with this url skips the network
	 * fetch and shows an empty result instead. It is saved and restored under the key
	 * "LastBad7Html".
	 */
	volatile String lastBadHtml;

	/**
	 * Last text given to setTrackTitle, kept even when the title view is missing; several checks
	 * compare it with the no_track string to tell a real title from the placeholder.
	 */
	private String statusText;
	/**
	 * Whether the track arrays need expanding by the playlist manager; onRestart and onStop only
	 * reload or save the playlist when it is set.
	 */
	private boolean playlistExpandable;
	/**
	 * Request to play track 0 once both the playlist and the service are available; whichever of
	 * onServiceConnected or refreshPlaylistView consumes it clears it.
	 */
	private boolean pendingPlay;
	/**
	 * Set in onRetainCustomNonConfigurationInstance and cleared again in onPause.
	 */
	private boolean retainingInstance;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private MenuItem refreshItem;
	/**
	 * Records that the refresh animation was requested before the menu item existed, so
	 * onCreateOptionsMenu can start it once refreshItem is found.
	 */
	private boolean refreshAnimating;
	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh menu item at all.
	 */
	private boolean needRefresh;

	/**
	 * The playlist this screen shows; it is replaced whole by the playlist manager broadcasts and
	 * may become the very object the service plays (see onServiceConnected).
	 */
	private Playlist playlist;
	private CacheBinding cacheBinding;

	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView titleView;
	private ImageButton playButton;
	private ImageButton pauseButton;

	private Toast toast = null;
	/**
	 * Both colors start at the same fixed value and are overwritten by applyToolbarTheme, which
	 * runs at the end of onCreate; the indicators use activeColor for an enabled mode and
	 * inactiveColor for a disabled one.
	 */
	private int activeColor = -536870913;
	private int inactiveColor = -536870913;
	private boolean serviceBound = false;
	/**
	 * Marks a bind already in flight, so onStart does not bind a second time before
	 * onServiceConnected sets serviceBound; onStop unbinds when either flag is set.
	 */
	private boolean bindRequested = false;
	private boolean showRingtoneMenu = true;
	private boolean showNotificationMenu = true;
	private boolean showAlarmMenu = true;
	private boolean showShareMenu = true;
	private boolean showShareAction = true;
	private boolean timeVisible = false;
	private final Handler handler = new Handler();
	/**
	 * Refreshed from PodcastPreferences in each onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	private int displayRotation = -1;
	/**
	 * Track index from the launching intent's "AutoPlayTrack" extra, -1 for none; it is consumed
	 * by whichever of onServiceConnected or refreshPlaylistView first finds both a playlist and a
	 * bound service.
	 */
	private int autoPlayTrack = -1;

	private ServiceConnection playerConnection = new ServiceConnection()
	{
		// Runs when the bind from onStart or playTrack completes: it stores the service, redraws
		// the controls, and then reconciles the service's playlist with ours before acting on any
		// pending play request.
		@Override
		public void onServiceConnected(ComponentName className, IBinder service)
		{
			ServiceBinder binder = (ServiceBinder) service;
			// The binder holds a reference to the service rather than the service itself, and its
			// get() may return null, which is why audioService is checked again below.
			audioService = (AudioService) binder.serviceRef.get();
			serviceBound = true;

			updatePlaybackUi();

			// If the service is paused on our playlist, the elapsed-time label starts blinking
			// right away instead of waiting for the next Paused broadcast.
			if (audioService != null && isServicePlayingPlaylist() && audioService.getPlayerState() == AudioService.PlayerState.Paused)
			{
				if (blinker != null)
				{
					blinker.start();
				}
			}

			// if no playlist is associated with the service, assign ours to it
			if (playlist != null && audioService != null)
			{
				Playlist servicePlaylist = audioService.getPlaylist();
				// A service with no playlist, or an empty one, is given ours with auto start off,
				// so binding alone never starts playback.
				if (servicePlaylist == null || servicePlaylist.size() == 0)
				{
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					audioService.setAutoStart(false);
				}
				else
				{
					// check if the playlist is the same as our own
					if (playlist.isSamePlaylist(servicePlaylist))
					{
						// update the playlist to get current repeat/shuffle modes and other player state
						playlist = servicePlaylist;

						// make sure that the playlist doesn't start playing when the service starts
						audioService.startIndex = 0;
						audioService.setAutoStart(false);

						// The adapter is pointed at the adopted service instance too, so the list
						// rows and the service read one object and later shuffle or repeat changes
						// made here reach the service directly.
						PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
						if (adapter != null)
						{
							adapter.setPlaylist(servicePlaylist);
						}
					}
				}

				// The launch intent's track wins over pendingPlay, and both are cleared so the
				// request runs once; for example, AutoPlayTrack=3 calls playTrack(3) and sets
				// autoPlayTrack back to -1.
				if (autoPlayTrack >= 0)
				{
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					pendingPlay = false;
				}
				else if (pendingPlay)
				{
					playTrack(0);
					pendingPlay = false;
				}
			}

			// The indicators are set from the preference-backed modes, since the playlist just
			// adopted from the service may carry different modes.
			updateShuffleIndicator(getShuffleMode());
			updateRepeatIndicator(getRepeatMode());
		}

		@Override
		public void onServiceDisconnected(ComponentName className)
		{
			// Only the flag is cleared; the audioService reference stays until onDestroy.
			serviceBound = false;
		}
	};

	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName className, IBinder service)
		{
			// Stores the cache service; switchToFile runs before mergeAndDelete, so the merge is
			// done while the service is pointed at "audio_cache.dat".
			ServiceBinder binder = (ServiceBinder) service;
			audioCacheService = (AudioCacheService) binder.serviceRef.get();
			cacheBound = true;

			// make sure we're pointed at the right file
			audioCacheService.switchToFile("audio_cache.dat");

			// merge and delete
			audioCacheService.mergeAndDelete("Audio589157_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName className)
		{
			// Clearing cacheBinding as well drops this activity's hold on the disconnected cache
			// service.
			cacheBound = false;
			cacheBinding = null;
		}
	};

	/**
	 * Each run flips the elapsed-time label between visible and invisible; timeVisible holds the
	 * state the next run will apply, so consecutive runs alternate. stopBlinking makes the label
	 * visible again afterwards.
	 */
	private BlinkController blinker = new BlinkController(new Runnable()
	{
		@Override
		public void run()
		{
			if (currentTimeView != null)
			{
				currentTimeView.setVisibility(timeVisible ? View.VISIBLE : View.INVISIBLE);
				timeVisible = !timeVisible;
			}
		}
	});

	/**
	 * Polls the service position and reposts itself every 1000 ms, but only while the service
	 * reports playing, so the loop ends by itself on pause or stop.
	 */
	private Runnable progressUpdater = new Runnable()
	{
		@Override
		public void run()
		{
			if (audioService != null && seekBar != null)
			{
				int position = audioService.getPosition();
				// A position of -1 means the player has no position; the bar is handed the raw
				// value and the label shows 0:00.
				if (position != -1)
				{
					seekBar.setProgress(position);
					setCurrentTimeText(TimeFormat.format(position));
				}
				else
				{
					seekBar.setProgress(position);
					setCurrentTimeText("0:00");
				}
				if (audioService.isPlaying())
				{
					seekBar.postDelayed(this, 1000);
				}
			}
		}
	};

	/**
	 * A named preferences file shared by every activity that uses this name, holding PLAYLIST_MODE
	 * and REPEAT_MODE; savePlaybackState uses getPreferences instead, a separate file for this
	 * activity only.
	 */
	private SharedPreferences getPrefs()
	{
		return getSharedPreferences("com.mivorio.dev898491.app1027826.AudioActivity", MODE_PRIVATE);
	}

	/**
	 * Reads the stored shuffle mode, defaulting to SEQUENTIAL when nothing is stored.
	 */
	private Playlist.ShuffleMode getShuffleMode()
	{
		SharedPreferences prefs = getPrefs();
		// valueOf either returns a constant or throws on an unknown name, so the fallback chain
		// below runs only when prefs itself is null.
		Playlist.ShuffleMode mode = prefs == null ? null :
				Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));

		if (mode == null)
		{
			if (playlist != null)
			{
				mode = playlist.shuffleMode;
			}
			else if (audioService != null)
			{
				mode = audioService.getShuffleMode();
			}
			else
			{
				mode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}

		return mode;
	}
	
	/**
	 * Same lookup as getShuffleMode for the repeat mode, defaulting to OFF; an unknown stored name
	 * makes valueOf throw.
	 */
	private Playlist.RepeatMode getRepeatMode()
	{
		SharedPreferences prefs = getPrefs();
		Playlist.RepeatMode mode = prefs == null ? null :
			Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
		
		if (mode == null)
		{
			if (playlist != null)
			{
				mode = playlist.repeatMode;
			}
			else if (audioService != null)
			{
				mode = audioService.getRepeatMode();
			}
			else
			{
				mode = Playlist.RepeatMode.OFF;
			}
		}
		
		return mode;
	}

	/**
	 * Saves the list scroll position and, when a playlist exists, its player state and current
	 * index; refreshPlaylistView later scrolls back to "listIndex".
	 */
	private void savePlaybackState()
	{
		if (layoutManager != null)
		{
			int index = layoutManager.findFirstCompletelyVisibleItemPosition();
			// findFirstCompletelyVisibleItemPosition returns -1 when no row is fully visible, for
			// example on an empty list, so 0 is stored instead.
			if (index == -1) index = 0;

			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null)
			{
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null)
				{
					editor.putInt("listIndex", index);
					if (playlist != null)
					{
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					// commit writes synchronously, so the values are on disk before onPause
					// returns.
					editor.commit();
				}
			}
		}
	}

	/**
	 * Asks the playlist manager service to write the current playlist to
	 * Audio589157_playlist.json; completion comes back as a PLAYLIST_SAVED or ERROR broadcast.
	 */
	private void savePlaylist()
	{
		Intent intent = new Intent("com.mivorio.dev898491.app1027826.Audio589157.PlaylistManager.action.SAVE", null, this, Audio589157_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev898491.app1027826.PlaylistManager.extra.FILENAME", "Audio589157_playlist.json");

		// The playlist itself travels through the manager's static current-playlist slot; the
		// intent carries only the action and the target file name, so this must be set before
		// startService.
		Audio589157_PlaylistManager.setCurrentPlaylist(this.playlist);
		startService(intent);
	}

	/**
	 * True only when the service is bound and plays a playlist that isSamePlaylist matches with
	 * ours; most UI updates check this so playback of a different playlist does not drive this
	 * screen's controls.
	 */
	private boolean isServicePlayingPlaylist()
	{
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}

	private boolean canWriteSettings()
	{
		// From API 23 (M) writing system settings needs the special grant checked here; older
		// versions always allow it.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			return Settings.System.canWrite(this);
		}
		else
		{
			return true;
		}
	}

	/**
	 * Remembers which sound type and track are waiting, then asks the user to confirm before
	 * opening the system write-settings screen. The outcome continues in onActivityResult; a
	 * negative answer or cancel clears the pending request.
	 */
	private void requestWriteSettingsPermission(final int type, int position)
	{
		this.pendingType = type;
		this.pendingPosition = position;
		showConfirmDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialogInterface, int i)
					{
						switch (i)
						{
							case DialogInterface.BUTTON_POSITIVE:
								Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
								// The package uri limits the settings screen to this app's own
								// write-settings switch.
								intent.setData(Uri.parse("package:com.mivorio.dev898491.app1027826"));
								startActivityForResult(intent, REQUEST_CODE_WRITE_SETTINGS_PERMISSION);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								pendingType = -1;
								pendingPosition = -1;
								break;
						}
					}
				},
				new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						pendingType = -1;
						pendingPosition = -1;
					}
				});
	}

	private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener)
	{
		// The same click listener serves both buttons and tells them apart by the which value it
		// receives.
		new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
	}

	/**
	 * A missing TelephonyManager is treated as having telephony; only PHONE_TYPE_NONE counts as no
	 * phone, which hides the ringtone item and rejects ringtone requests.
	 */
	private boolean hasTelephony()
	{
		TelephonyManager manager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	// update the refresh action for indeterminate refresh
	private void updateRefreshAction()
	{
		// When the options menu has not been created yet, refreshAnimating is set instead, and
		// onCreateOptionsMenu calls this again once refreshItem exists; expanding the action view
		// is what shows the progress.
		if (this.refreshItem != null)
		{
			MenuItemCompat.expandActionView(this.refreshItem);
			this.refreshAnimating = false;
		}
		else
		{
			this.refreshAnimating = true;
		}
	}

	// stop the refresh'ing animation
	private void stopRefreshAnimation()
	{
		// Collapses the refresh action view if the item exists.
		if (this.refreshItem != null)
		{
			MenuItemCompat.collapseActionView(this.refreshItem);
		}

		// Cleared in every case, so a replay still pending for the next onCreateOptionsMenu is
		// cancelled too.
		this.refreshAnimating = false;
	}

	/**
	 * Redraws the player controls from the service. If the service plays our playlist, the seek
	 * bar is enabled and set from the current duration, position and title, and the poller starts
	 * while playing; otherwise everything is reset to the idle "0:00 / no_track" state.
	 */
	private void updatePlaybackUi()
	{
		// Looked up again on every call because onStop sets seekBar to null.
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null)
		{
			if (audioService != null && isServicePlayingPlaylist())
			{
				seekBar.setEnabled(true);
				if (audioService.hasTrack())
				{
					seekBar.setMax(audioService.getDuration());
					String title = null;
					// The service's now-playing text replaces the title only when no title view is
					// cached, no status text exists, or the placeholder is showing, so an error
					// message or stream title set by the receiver is kept.
					if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
					{
						title = audioService.getNowPlayingText();
						setTrackTitle(title);
					}

					// Worked example: a position of 65000 ms is shown through TimeFormat, while -1
					// resets the bar to 0 and the label to "0:00"; the total time uses the same -1
					// rule.
					int position = audioService.getPosition();
					if (position != -1)
					{
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormat.format(position));
					}
					else
					{
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}
					int duration = audioService.getDuration();
					setTotalTimeText(duration != -1 ? TimeFormat.format(duration) : "0:00");
					if (audioService.isPlaying())
					{
						// The poller is only kicked off while playing; it reposts itself from
						// there and stops on its own once the service stops playing.
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
				else
				{
					seekBar.setProgress(0);
				}

				// Replaced on every call. It reacts only to user drags, and checks
				// isServicePlayingPlaylist again at drag time because the service may have
				// switched playlists since this listener was set.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
				{
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
					{
						// Moves the time label during a drag even when no seek is sent to the
						// service.
						if (fromUser && audioService != null)
						{
							// seek position only when media controls are assigned to the main service
							if (isServicePlayingPlaylist())
							{
								audioService.seekTo(progress);
							}
							setCurrentTimeText(TimeFormat.format(progress));
						}
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar)
					{
					}

					@Override
					public void onStopTrackingTouch(SeekBar seekBar)
					{
					}
				});

				// The play/pause buttons follow the service's playing flag.
				updatePlayPauseButtons(audioService.isPlaying());
			}
			else
			{
				// Idle state: the bar is disabled and zeroed, the title shows no_track, and
				// blinking stops so the time label is left visible.
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayPauseButtons(false);
				setCurrentTimeText("0:00");
				setTotalTimeText("0:00");
				setTrackTitle(getString(R.string.no_track));
				stopBlinking();

				// The list is redrawn so rows drop any playing or paused marker; recyclerView is
				// used without a null check, so this needs onCreate to have run.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * Shows exactly one of play and pause, looking each button up lazily and caching it.
	 */
	private void updatePlayPauseButtons(boolean playing)
	{
		// Playing counts only for our own playlist: with playing=true but the service on another
		// playlist, the play button stays visible.
		boolean localPlaying = playing && isServicePlayingPlaylist();

		if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null)
		{
			playButton.setVisibility(localPlaying ? View.GONE : View.VISIBLE);
		}
		if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null)
		{
			pauseButton.setVisibility(localPlaying ? View.VISIBLE : View.GONE);
		}
	}

	/**
	 * Asks the playlist manager to expand the track resource arrays into a full playlist, save it
	 * afterwards, and report back with PLAYLIST_EXPANDED; the refresh animation runs meanwhile.
	 */
	private void expandPlaylist()
	{
		Intent intent = new Intent("com.mivorio.dev898491.app1027826.Audio589157.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio589157_PlaylistManager.class);

		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.storageKey = "Audio589157/playlist_1027826_898491_589157";
		expander.loadMode = Playlist.LoadMode.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.playlistId = getClass().getName();
		// The shell handed over through the static slot carries the storage key, load mode, the
		// preference modes and this class name as playlist id, without calling withTracks; the
		// track data comes from the resource array ids in the intent.
		Audio589157_PlaylistManager.setCurrentPlaylist(expander.build());

		intent.putExtra("com.mivorio.dev898491.app1027826.PlaylistManager.extra.FILES_RES_ID", R.array.Audio589157_track_files);
		intent.putExtra("com.mivorio.dev898491.app1027826.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio589157_track_titles);
		intent.putExtra("com.mivorio.dev898491.app1027826.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio589157_track_descriptions);
		intent.putExtra("com.mivorio.dev898491.app1027826.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio589157_track_types);
		intent.putExtra("com.mivorio.dev898491.app1027826.PlaylistManager.extra.FILENAME", "Audio589157_playlist.json");
		intent.putExtra("com.mivorio.dev898491.app1027826.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);

		// Started after the request is sent; PLAYLIST_EXPANDED or an ERROR_EXPANDING status stops
		// it.
		updateRefreshAction();
	}

	/**
	 * Puts the current playlist into the list, restores the saved scroll position, and then serves
	 * a pending play request if the service is bound.
	 */
	private void refreshPlaylistView()
	{
		if (this.recyclerView == null) return;

		// The adapter is created once with this activity as item-click, context menu and context
		// listener; afterwards only its playlist is swapped, which keeps the layout manager's
		// state.
		if (recyclerView.getAdapter() == null)
		{
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio589157));
		}
		else
		{
			PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
			if (adapter != null)
			{
				adapter.setPlaylist(playlist);
			}
		}

		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null)
		{
			// Restores the row saved by savePlaybackState, or row 0 when nothing was saved.
			int index = prefs.getInt("listIndex", 0);
			if (layoutManager != null)
			{
				layoutManager.scrollToPosition(index);
			}
		}

		// Play requests wait until both the playlist and the service exist; until then
		// autoPlayTrack and pendingPlay stay set for onServiceConnected.
		if (playlist != null && audioService != null)
		{
			if (autoPlayTrack >= 0)
			{
				// track requested by the launching intent
				boolean matchedPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				// Playback starts only when the service is stopped, or paused on a different
				// playlist, so a paused track of our own playlist is not restarted. Example:
				// service paused on our playlist gives no playTrack, but autoPlayTrack is still
				// cleared.
				if (audioService.isStopped() ||
						audioService.isPaused() && !matchedPlaylist)
				{
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
			}
			else if (pendingPlay)
			{
				// a previous request to start playing was pending
				boolean matchedPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() ||
						audioService.isPaused() && !matchedPlaylist)
				{
					playTrack(0);
				}
			}
			else
			{
				// No request was pending, so there is nothing to clear.
				return;
			}
			// Cleared after either branch, whether or not playback was actually started.
			pendingPlay = false;
		}
	}

	/**
	 * Starts playback of one track: the index is set on our playlist, then, if the adapter has
	 * that item and the service is bound, the playlist goes to the service and a play intent with
	 * TRACK_INDEX is sent. Without an adapter item or a service, only the current index changes.
	 */
	private void playTrack(int playIndex)
	{
		if (playlist != null)
		{
			playlist.setCurrentIndex(playIndex);
		}

		// fetch current selected item from the adapter
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		// The item is taken from the adapter, not the playlist, so recyclerView must already have
		// an adapter or nothing is played.
		AudioItem item = adapter != null ? adapter.getItem(playIndex) : null;
		if (item != null && audioService != null)
		{
			// Auto start is turned off before the play intent, so only the explicit TRACK_INDEX
			// request starts the track.
			audioService.setPlaylist(playlist);
			audioService.startIndex = 0;
			audioService.setAutoStart(false);

			// start playing and bind service
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			// The same intent both starts the service and, when it is not bound yet, is used for
			// the bind.
			intent.putExtra("com.mivorio.dev898491.app1027826.extra.TRACK_INDEX", playIndex);
			startService(intent);

			// clear the cached title view so it is looked up again
			titleView = null;

			// ensure it's bound
			if (!serviceBound)
			{
				// bindRequested stops onStart from binding a second time while this bind is
				// pending; updatePlaybackUi then runs from onServiceConnected.
				bindRequested = true;
				bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
			}
			else
			{
				updatePlaybackUi();
			}
		}
	}

	/**
	 * statusText is updated even when the title view cannot be found, because it is saved in
	 * instance state and compared against no_track elsewhere.
	 */
	private void setTrackTitle(String trackTitle)
	{
		statusText = trackTitle;
		if (titleView == null) titleView = (TextView) findViewById(R.id.track_title);
		if (titleView != null)
		{
			titleView.setText(trackTitle);
		}
	}

	private void setCurrentTimeText(String timeText)
	{
		if (currentTimeView == null) currentTimeView = (TextView) findViewById(R.id.time_current);
		if (currentTimeView != null)
		{
			currentTimeView.setText(timeText);
		}
	}

	private void setTotalTimeText(String timeText)
	{
		if (totalTimeView == null) totalTimeView = (TextView) findViewById(R.id.time_total);
		if (totalTimeView != null)
		{
			totalTimeView.setText(timeText);
		}
	}

	/**
	 * The blinker may have left the label invisible, so it is forced visible after stopping;
	 * nothing happens when the label was never looked up.
	 */
	private void stopBlinking()
	{
		if (blinker != null && currentTimeView != null)
		{
			blinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public final void onItemClick(int position)
	{
		// Negative adapter positions do not refer to any row.
		if (position < 0) return;

		playTrack(position);

		getAnalyticsEventName();
		getActivityTitleForAnalytics();
	}

	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int position)
	{
		// The position becomes the item id of every entry added here, so onContextItemSelected can
		// find the track again.
		if (playlist != null && playlist.isValidIndex(position))
		{
			AudioItem item = playlist.getItem(position);
			if (item != null)
			{
				menu.setHeaderTitle(item.title);
				// Track info is offered only when the playlist actually returns an item for this
				// row.
				menu.add(CONTEXT_MENU_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
			}
			else
			{
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			// The ringtone entry also needs a phone-capable device.
			if (showRingtoneMenu && hasTelephony())
			{
				menu.add(CONTEXT_MENU_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
			}
			if (showNotificationMenu)
			{
				menu.add(CONTEXT_MENU_NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound);
			}
			if (showAlarmMenu)
			{
				menu.add(CONTEXT_MENU_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (showShareMenu)
			{
				menu.add(CONTEXT_MENU_SHARE, position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		// The item id carries the playlist position set in onCreateItemContextMenu.
		final int position = item.getItemId();

		// An item id of -1 is passed to the superclass unhandled.
		if (position == -1)
		{
			return super.onContextItemSelected(item);
		}

		Intent intent;
		switch (item.getGroupId())
		{
			case CONTEXT_MENU_TRACK_INFO:
				if (this.playlist != null)
				{
					AudioItem audioItem = this.playlist.getItem(position);
					if (audioItem != null)
					{
						audioItem.source.isLive();
						// Storing the item before showDialog matters: onPrepareDialog reads
						// pendingTrackItem to decide which metadata task to start.
						this.pendingTrackItem = audioItem;
						showDialog(DIALOG_GETTING_TRACK_INFO);
					}
				}

				return true;

			case CONTEXT_MENU_RINGTONE:
				if (showRingtoneMenu)
				{
					// Writing a system sound needs the write-settings grant first;
					// setSoundWithPermission then checks the storage permission as a second step.
					if (canWriteSettings())
					{
						setSoundWithPermission(PERMISSION_REQUEST_SET_RINGTONE, position);
					}
					else
					{
						requestWriteSettingsPermission(PERMISSION_REQUEST_SET_RINGTONE, position);
					}

					return true;
				}
				break;

			case CONTEXT_MENU_NOTIFICATION:
				if (showNotificationMenu)
				{
					if (canWriteSettings())
					{
						setSoundWithPermission(PERMISSION_REQUEST_SET_NOTIFICATION_SOUND, position);
					}
					else
					{
						requestWriteSettingsPermission(PERMISSION_REQUEST_SET_NOTIFICATION_SOUND, position);
					}

					return true;
				}
				break;

			case CONTEXT_MENU_ALARM:
				if (showAlarmMenu)
				{
					if (canWriteSettings())
					{
						setSoundWithPermission(PERMISSION_REQUEST_SET_ALARM_SOUND, position);
					}
					else
					{
						requestWriteSettingsPermission(PERMISSION_REQUEST_SET_ALARM_SOUND, position);
					}

					return true;
				}
				break;

			case CONTEXT_MENU_SHARE:
				if (showShareMenu)
				{
					intent = null;
					if (this.playlist != null)
					{
						AudioItem audioItem = this.playlist.getItem(position);
						if (audioItem != null)
						{
							String description = getListeningToText(audioItem);
							// Without a usable title or url, the share text falls back to the app
							// name built from the accent color.
							if (description.length() == 0)
							{
								String colorText = ColorUtils.getAppName(this, this.accentColor);
								description = getString(R.string.listening_to, colorText);
							}

							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, description);
						}
						else
						{
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					}
					else
					{
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}

					// Every break in this switch ends at the final return true, so only the
					// default case and the -1 item id reach the superclass.
					if (intent != null)
					{
						startActivity(intent);
						return true;
					}
				}
				break;

			case CONTEXT_MENU_ACTION_DOWNLOAD_AND_PLAY:
				// Download-and-play: for a downloadable, non-live track, a PLAY intent for
				// AudioService is wrapped in a PendingIntent and given to the cache download, so
				// playback of this position can start once the file is cached.
				if (this.playlist != null)
				{
					AudioItem audioItem = this.playlist.getItem(position);
					if (audioItem != null && audioItem.isDownloadable() && !audioItem.source.isLive())
					{
						// Request codes from IdGenerator keep these PendingIntents distinct; with
						// flags 0, a PendingIntent matching an existing one would be returned with
						// its old extras.
						int requestCode = IdGenerator.next();
						Playlist currentPlaylist = this.playlist;
						String title = audioItem.title;

						// intent that starts playback once the download is done
						Intent playIntent = new Intent("com.mivorio.dev898491.app1027826.audio.action.PLAY", null, this, AudioService.class);
						playIntent.putExtra("com.mivorio.dev898491.app1027826.extra.TRACK_INDEX", position);
						playIntent.putExtra("com.mivorio.dev898491.app1027826.extra.PLAYER_TYPE", 0);
						if (currentPlaylist != null)
						{
							playIntent.putExtra("com.mivorio.dev898491.app1027826.extra.PLAYLIST_ID", currentPlaylist.id);
						}
						// The extras let the player find or reload this playlist by id, manager
						// action prefix and a pending load of Audio589157_playlist.json when it
						// handles the intent.
						playIntent.putExtra("com.mivorio.dev898491.app1027826.extra.PLAYLIST_MANAGER_PREFIX", Audio589157_PlaylistManager.getActionPrefix());
						if (title != null && !title.isEmpty())
						{
							playIntent.putExtra("com.mivorio.dev898491.app1027826.extra.TITLE", title);
						}
						Intent loadIntent = Audio589157_PlaylistManager.createLoadIntent(this, "Audio589157_playlist.json");
						playIntent.putExtra("com.mivorio.dev898491.app1027826.extra.PLAYLIST_LOAD_INTENT",
								PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

						PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
						if (autoplayIntent != null)
						{
							// A bound cache service is called directly; otherwise an explicit
							// DOWNLOAD intent carries the url, the autoplay flag and the autoplay
							// PendingIntent.
							if (this.audioCacheService != null)
							{
								this.audioCacheService.download(audioItem.url, false, true, autoplayIntent);
							}
							else
							{
								intent = new Intent("com.mivorio.dev898491.app1027826.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.mivorio.dev898491.app1027826.extra.FROM_URI", audioItem.url);
								intent.putExtra("com.mivorio.dev898491.app1027826.extra.AUTOPLAY", true);
								intent.putExtra("com.mivorio.dev898491.app1027826.extra.AUTOPLAY_INTENT", autoplayIntent);
								startService(intent);
							}

							getAnalyticsEventName();
							getActivityTitleForAnalytics();
							return true;
						}

						// Reached only when PendingIntent.getService returned null.
						Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						return true;
					}
				}
				break;

			case CONTEXT_MENU_ACTION_START_PLAYER:
			case CONTEXT_MENU_ACTION_PLAY:
				{
					playTrack(position);
					getAnalyticsEventName();
					getActivityTitleForAnalytics();
				}
				return true;

			// Pause and stop act only when the chosen row is the current track of our playlist in
			// the service; otherwise the item is consumed without effect.
			case CONTEXT_MENU_ACTION_PAUSE:
				if (this.audioService != null && this.playlist != null &&
					this.playlist.isSamePlaylist(this.audioService.getPlaylist()) &&
					this.playlist.isCurrentIndex(position))
				{
					// Auto start is turned off and the start index reset before each command
					// intent, as elsewhere in this class.
					this.audioService.startIndex = 0;
					this.audioService.setAutoStart(false);

					intent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
					startService(intent);
				}
				return true;

			case CONTEXT_MENU_ACTION_STOP:
				if (this.audioService != null && this.playlist != null &&
					this.playlist.isSamePlaylist(this.audioService.getPlaylist()) &&
					this.playlist.isCurrentIndex(position))
				{
					this.audioService.startIndex = 0;
					this.audioService.setAutoStart(false);

					intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
					startService(intent);
				}
				return true;

			case CONTEXT_MENU_ACTION_RESET_POSITION:
				if (this.audioService != null && this.playlist != null)
				{
					// For the row the service is playing, the player seeks to 0 and, if the cache
					// is bound, the stored progress is zeroed too; for any other row only the
					// cached progress is reset.
					boolean audioMatches = (this.playlist.isSamePlaylist(this.audioService.getPlaylist()) &&
						this.playlist.isCurrentIndex(position));
					boolean needNotify = audioMatches;

					if (audioMatches)
					{
						this.audioService.startIndex = 0;
						this.audioService.setAutoStart(false);
						this.audioService.seekTo(0);
						if (this.audioCacheService != null )
						{
							this.audioCacheService.setItemProgress(this.playlist.urlAt(position), 0);
						}
					}
					else if (this.audioCacheService != null)
					{
						// Resetting a non-playing row needs the cache service bound; without it
						// nothing changes and no redraw happens.
						this.audioCacheService.setItemProgress(this.playlist.urlAt(position), 0);
						needNotify = true;
					}

					// Returns true only after the list was redrawn; otherwise it falls to the
					// final return true anyway.
					if (needNotify)
					{
						RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
						if (adapter != null)
						{
							adapter.notifyDataSetChanged();
							return true;
						}
					}
				}
				break;

			// Plain download without autoplay; the same downloadable and non-live checks apply as
			// for download-and-play.
			case CONTEXT_MENU_ACTION_DOWNLOAD:
				if (this.playlist != null)
				{
					AudioItem audioItem = this.playlist.getItem(position);
					if (audioItem != null && audioItem.isDownloadable() && !audioItem.source.isLive())
					{
						if (this.audioCacheService != null)
						{
							this.audioCacheService.downloadFile(audioItem.url);
							return true;
						}
						else
						{
							intent = new Intent("com.mivorio.dev898491.app1027826.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.mivorio.dev898491.app1027826.extra.FROM_URI", audioItem.url);
							intent.putExtra("com.mivorio.dev898491.app1027826.extra.AUTOPLAY", false);
							startService(intent);
							return true;
						}
					}
				}
				break;

			// Removes the track's file from the cache, directly or through a DELETE intent when
			// the cache service is not bound.
			case CONTEXT_MENU_ACTION_DELETE:
				if (this.playlist != null)
				{
					AudioItem audioItem = this.playlist.getItem(position);
					if (audioItem != null)
					{
						if (this.audioCacheService != null)
						{
							this.audioCacheService.deleteFromCache(audioItem.url);
							return true;
						}
						else
						{
							intent = new Intent("com.mivorio.dev898491.app1027826.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.mivorio.dev898491.app1027826.extra.FROM_URI", audioItem.url);
							startService(intent);
							return true;
						}
					}
				}
				break;

			// Cancelling needs the bound cache service; there is no intent fallback for it.
			case CONTEXT_MENU_ACTION_CANCEL:
				if (this.playlist != null && this.audioCacheService != null)
				{
					AudioItem audioItem = this.playlist.getItem(position);
					if (audioItem != null)
					{
						this.audioCacheService.cancelDownload(audioItem.url);
						return true;
					}
				}
				break;

			default:
				return super.onContextItemSelected(item);
		}

		return true;
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Audio589157_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Audio";
	}

	/**
	 * Always gives "audio_event".
	 */
	private static String getAnalyticsEventName()
	{
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * Builds the share text for one item: "title (artist, album, year)" with only the parts
	 * present, plus the url when the item showsUrl, or just the url when the title is empty.
	 * Returns an empty string when there is neither a title nor a url.
	 */
	private String getListeningToText(AudioItem audioItem)
	{
		String description = "";
		if (audioItem != null)
		{
			String title = audioItem.title;
			if (title != null && title.length() > 0)
			{
				String artist = audioItem.artist;
				String album = audioItem.album;
				String year = audioItem.year;

				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;

				// Worked example: title "Song", no artist, album "A", year "1999" gives "Song (A,
				// 1999)"; with no artist, album or year the title stays bare.
				if (hasArtist || hasAlbum || hasYear)
				{
					String append = title + " (";
					if (hasArtist)
					{
						append += artist;
						if (hasAlbum) append += ", " + album;
						if (hasYear) append += ", " + year;
					}
					else if (hasAlbum)
					{
						append += album;
						if (hasYear) append += ", " + year;
					}
					else if (hasYear)
					{
						append += year;
					}

					append += ")";
					title = append;
				}

				description = title;

				// The url is appended after a space, so "Song (A, 1999)" becomes "Song (A, 1999) "
				// followed by the url.
				if (audioItem.showsUrl())
				{
					if (description.length() > 0) description += " ";
					description += audioItem.url;
				}
			}
			else
			{
				String url = audioItem.url;
				if (url != null && url.length() > 0)
				{
					description = audioItem.url;
				}
			}
		}

		// The listening_to wrapper is applied only to non-empty text, so callers can test for ""
		// to pick their own fallback.
		return description.length() > 0 ? getString(R.string.listening_to, description) : "";
	}

	/**
	 * Registered in onStart for the two SetRingtoneService result broadcasts and unregistered in
	 * onStop.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.mivorio.dev898491.app1027826.SetRingtoneService.RINGTONE_SET".equals(action))
			{
			}
			else if ("com.mivorio.dev898491.app1027826.SetRingtoneService.ERROR".equals(action))
			{
			}
		}
	}

	/**
	 * Records the pending request and, if the storage permission is missing, asks for it (with a
	 * rationale dialog when the platform says one is due), using requestType as the request code.
	 * Once permitted, it dispatches to setRingtoneFromItem with the matching RingtoneManager type
	 * and clears the pending request.
	 */
	private void setSoundWithPermission(int requestType, int position)
	{
		pendingType = requestType;
		pendingPosition = position;
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
		{
			// The rationale dialog's OK sends the permission request with pendingType as its
			// request code; a negative answer or cancel clears the pending request.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				showConfirmDialog(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface dialogInterface, int i)
							{
								switch (i)
								{
									case DialogInterface.BUTTON_POSITIVE:
										ActivityCompat.requestPermissions(Audio589157.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingType);
										break;
									case DialogInterface.BUTTON_NEGATIVE:
									default:
										pendingType = -1;
										pendingPosition = -1;
										break;
								}
							}
						},
						new DialogInterface.OnCancelListener()
						{
							@Override
							public void onCancel(DialogInterface dialog)
							{
								pendingType = -1;
								pendingPosition = -1;
							}
						});
			}
			else
			{
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestType);
			}
			// Returns without clearing pendingType and pendingPosition, because
			// onRequestPermissionsResult still needs the position.
			return;
		}

		// Maps each request code to its RingtoneManager type; an unknown code does nothing.
		switch (requestType)
		{
			case PERMISSION_REQUEST_SET_RINGTONE:
				setRingtoneFromItem(position, RingtoneManager.TYPE_RINGTONE);
				break;

			case PERMISSION_REQUEST_SET_NOTIFICATION_SOUND:
				setRingtoneFromItem(position, RingtoneManager.TYPE_NOTIFICATION);
				break;

			case PERMISSION_REQUEST_SET_ALARM_SOUND:
				setRingtoneFromItem(position, RingtoneManager.TYPE_ALARM);
				break;

			default:
				break;
		}

		pendingType = -1;
		pendingPosition = -1;
	}

	/**
	 * Returns the display name used in error toasts; any type other than ringtone, notification or
	 * alarm throws IllegalArgumentException.
	 */
	private String getSoundTypeName(int ringtoneType)
	{
		int resId;
		switch (ringtoneType)
		{
			case RingtoneManager.TYPE_RINGTONE:
				resId = R.string.ringtone;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				resId = R.string.notification_sound;
				break;
			case RingtoneManager.TYPE_ALARM:
				resId = R.string.alarm_sound;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}

		return getString(resId);
	}

	/**
	 * Checks run in order: external storage mounted, playlist present, valid index with an item,
	 * not a live stream, and telephony when the target is the ringtone. Each failure shows a toast
	 * and stops; otherwise SetRingtoneService gets the item, the playlist folder and the ringtone
	 * type.
	 */
	private void setRingtoneFromItem(int position, int ringtoneType)
	{
		String externalState = Environment.getExternalStorageState();
		if (!Environment.MEDIA_MOUNTED.equals(externalState))
		{
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType)),
					Toast.LENGTH_LONG).show();
			return;
		}

		if (playlist != null)
		{
			AudioItem audioItem = playlist.isValidIndex(position) ? playlist.getItem(position) : null;

			if (audioItem != null)
			{
				// Live streams are refused because they have no finite file to install as a sound.
				boolean unsupported = audioItem.source.isLive();
				if (unsupported)
				{
					Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType)),
							Toast.LENGTH_LONG).show();
					return;
				}

				boolean hasTelephony = hasTelephony();
				// On a device without phone support only the ringtone is refused; notification and
				// alarm sounds still proceed.
				if (!hasTelephony && ringtoneType == RingtoneManager.TYPE_RINGTONE)
				{
					Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					return;
				}

				// The outcome is reported later through the RINGTONE_SET or ERROR broadcast that
				// SetRingtoneReceiver listens for.
				Intent intent = new Intent(this, SetRingtoneService.class);
				intent.putExtra("com.mivorio.dev898491.app1027826.SetRingtoneService.AUDIO_ITEM", audioItem);
				intent.putExtra("com.mivorio.dev898491.app1027826.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
				intent.putExtra("com.mivorio.dev898491.app1027826.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
				startService(intent);
			}
			else
			{
				Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			}
		}
		else
		{
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * The position comes from pendingPosition, because a permission result carries only the
	 * request code; an empty grantResults array, as from an interrupted request, counts as denied.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		switch (requestCode)
		{
			case PERMISSION_REQUEST_SET_RINGTONE:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setRingtoneFromItem(pendingPosition, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case PERMISSION_REQUEST_SET_NOTIFICATION_SOUND:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setRingtoneFromItem(pendingPosition, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case PERMISSION_REQUEST_SET_ALARM_SOUND:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setRingtoneFromItem(pendingPosition, RingtoneManager.TYPE_ALARM);
				}
				break;

			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}

		// Cleared after every result, including request codes passed to the superclass.
		pendingType = -1;
		pendingPosition = -1;
    }

	/**
	 * The decision rests on a fresh canWriteSettings check, not on resultCode; when allowed,
	 * setSoundWithPermission resumes and then checks the storage permission.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		if (requestCode == REQUEST_CODE_WRITE_SETTINGS_PERMISSION)
		{
			if (canWriteSettings())
			{
				if (pendingType != -1 && pendingPosition != -1)
				{
					setSoundWithPermission(pendingType, pendingPosition);
				}
			}
			else
			{
				pendingType = -1;
				pendingPosition = -1;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
		}
	}

	/**
	 * Background pass that reconciles each playlist item's cache record with the files on disk and
	 * with the player's state, returning whether anything changed so onPostExecute can redraw the
	 * list. onStop cancels it, and the loops check isCancelled on every item.
	 */
	final class CacheSyncTask extends AsyncTask
	{
		/**
		 * Must be assigned before execute, since doInBackground dereferences it at once.
		 */
		Audio589157 activity;

		@Override
		protected final void onCancelled()
		{
		}

		@Override
		protected final Object doInBackground(Object[] params)
		{
			Playlist playlist = activity.playlist;

			boolean changes = false;
			if (playlist != null && activity.audioCacheService != null)
			{
				// With the disk cache disabled, no cached file counts as present, so every
				// downloaded flag gets cleared.
				boolean diskCacheEnabled = CachePrefs.isDiskCacheEnabled();
				boolean autoDownloadEnabled = CachePrefs.isAutoDownloadEnabled();
				if (activity.audioService != null)
				{
					boolean matchingPlaylists = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					// The service's current item is compared only when it plays our playlist;
					// otherwise AudioItem.empty() is compared against each item.
					AudioItem selected = matchingPlaylists ? activity.audioService.getCurrentItem() : AudioItem.empty();

					int size = activity.playlist.size();
					for (int index = 0; index < size && !isCancelled(); ++index)
					{
						AudioItem item = activity.playlist.getItem(index);
						if (item == null) continue;

						String uri = item.url;
						boolean selectedTrack = item.isSameAs(selected);

						if (activity.audioCacheService.hasItem(uri))
						{
							CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
							if (cacheItem.downloaded)   // a pinned item needs its file to still exist
							{
								// The pinned flag is dropped when its file is gone.
								boolean hasFile = diskCacheEnabled && activity.cachedFileExists(cacheItem.fileName);
								if (!hasFile)
								{
									activity.audioCacheService.setItemFlag(uri, false);
									changes = true;
								}
							}
							else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
							{
								// A DOWNLOADED record without the flag is pinned if its file
								// exists, or reset to NONE if not; either way it counts as a
								// change.
								boolean hasFile = diskCacheEnabled && activity.cachedFileExists(cacheItem.fileName);
								if (hasFile)
								{
									activity.audioCacheService.setItemFlag(uri, true);
								}
								else
								{
									activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
								}

								changes = true;
							}

							// if the item has been queued for download, and auto download is enabled, then start download
							CacheItem.CacheState state = cacheItem.state;
							// With auto download enabled, queued items start downloading here
							// unless they are not downloadable or live.
							if (autoDownloadEnabled && state == CacheItem.CacheState.QUEUED)
							{
								boolean skip = !item.isDownloadable() || item.source.isLive();
								if (!skip)
								{
									activity.audioCacheService.downloadFile(item.url);
								}
							}
							else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) &&
								(!matchingPlaylists || !selectedTrack))
							{
								activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
								changes = true;
							}
						}
						
						// The track the service is on gets its cache state from the player:
						// STREAMING or PLAYING while playing, PAUSED while paused; a stopped
						// player leaves it unchanged.
						if (matchingPlaylists && selectedTrack)
						{
							AudioCacheService cacheService = activity.audioCacheService;
							if (activity.audioService.isPlaying())
							{
								if (activity.audioService.isStreaming())
								{
									cacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
								}
								else
								{
									cacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
								}
								changes = true;
							}
							else if (activity.audioService.isPaused())
							{
								cacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
								changes = true;
							}
						}
					}
				}
				else
				{
					// Without a bound player only the file checks run; playing and queued states
					// are left alone.
					int size = activity.playlist.size();
					for (int index = 0; index < size && !isCancelled(); ++index)
					{
						AudioItem item = activity.playlist.getItem(index);
						if (item == null) continue;

						String uri = item.url;
						if (activity.audioCacheService.hasItem(uri))
						{
							CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
							if (cacheItem.downloaded)   // a pinned item needs its file to still exist
							{
								boolean hasFile = diskCacheEnabled && activity.cachedFileExists(cacheItem.fileName);
								if (!hasFile)
								{
									activity.audioCacheService.setItemFlag(uri, false);
									changes = true;
								}

								// Pinned items need no further checks in this pass.
								continue;
							}

							// Only DOWNLOADED records are checked against the disk in this branch.
							if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
							{
								continue;
							}

							boolean hasFile = diskCacheEnabled && activity.cachedFileExists(cacheItem.fileName);
							if (hasFile)
							{
								activity.audioCacheService.setItemFlag(uri, true);
							}
							else
							{
								activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
							}

							changes = true;
						}
					}
				}
			}

			else if (activity.playlist != null)
			{
				AudioCacheService cacheService = activity.audioCacheService;
			}

			return new Boolean(changes);
		}

		/**
		 * The list is redrawn only when the pass changed something and was not cancelled.
		 */
		@Override
		protected final void onPostExecute(Object result)
		{
			boolean changes = ((Boolean)result).booleanValue();
			if (!isCancelled() && changes)
			{
				if (activity.recyclerView != null)
				{
					RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
					if (adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				}
			}
		}
	}

	/**
	 * Reacts to player broadcasts only while the service plays our playlist. Every action except
	 * STATE_CHANGED is handled in the first block, which returns; STATE_CHANGED updates the
	 * controls for the new player state and then redraws the list.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if (!isServicePlayingPlaylist())
			{
				return;
			}

			// The inverted check handles all non-state actions first and returns, so only
			// STATE_CHANGED reaches the switch below.
			if (!"com.mivorio.dev898491.app1027826.broadcast.STATE_CHANGED".equals(action))
			{
				if ("com.mivorio.dev898491.app1027826.broadcast.POSITION_CHANGED".equals(action))
				{
					// update current track progress position
					if (seekBar != null)
					{
						int seekPosition = intent.getIntExtra("com.mivorio.dev898491.app1027826.extra.SEEK_POSITION", 0);
						seekBar.setProgress(seekPosition);
						setCurrentTimeText(TimeFormat.format(seekPosition));
					}
				}
				else if ("com.mivorio.dev898491.app1027826.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
				{
					// update UI when we have metadata (for shoutcast streams)
					String nowPlaying = intent.getStringExtra("com.mivorio.dev898491.app1027826.extra.NOW_PLAYING_TEXT");
					// An empty now-playing text shows the no_track placeholder; while stopped, a
					// real title already on screen is blanked instead of replaced.
					if (nowPlaying == null || nowPlaying.length() == 0)
					{
						nowPlaying = getString(R.string.no_track);
					}
					else if (audioService != null && audioService.getPlayerState() == AudioService.PlayerState.Stopped)
					{
						if (statusText != null && !statusText.equals(getString(R.string.no_track)))
						{
							nowPlaying = "";
						}
					}

					setTrackTitle(nowPlaying);
				}
				else if ("com.mivorio.dev898491.app1027826.broadcast.TRACK_CHANGED".equals(action))
				{
				}
				else if ("com.mivorio.dev898491.app1027826.broadcast.ERROR".equals(action))
				{
					String message = intent.getStringExtra("com.mivorio.dev898491.app1027826.extra.ERROR_MESSAGE");
					if (message != null)
					{
						setTrackTitle(message);
					}

				}
				return;
			}

			// The STATE extra must hold a PlayerState name: valueOf throws on an unknown name and
			// also on null.
			String playerStateName = intent.getStringExtra("com.mivorio.dev898491.app1027826.extra.STATE");
			intent.getIntExtra("com.mivorio.dev898491.app1027826.extra.PLAYER_TYPE", 0);
			switch (AudioService.PlayerState.valueOf(playerStateName))
			{
				// While preparing, the new title is shown and the pause button appears before any
				// audio plays.
				case Preparing:
					if (audioService != null)
					{
						setTrackTitle(audioService.getNowPlayingText());
					}
					updatePlayPauseButtons(true);
					stopBlinking();
					if (seekBar != null) seekBar.setProgress(0);
					setCurrentTimeText("0:00");
					break;
				case Playing:
					updatePlaybackUi();
					updatePlayPauseButtons(true);
					stopBlinking();
					break;
				// Pausing shows the play button and starts the elapsed-time blinker.
				case Paused:
					updatePlayPauseButtons(false);
					if (blinker != null) blinker.start();
					break;
				// The seek bar may have been nulled in onStop, so it is looked up again before
				// being zeroed.
				case Stopped:
					if (seekBar == null) seekBar = (SeekBar) findViewById(R.id.seekbar);
					if (seekBar != null) seekBar.setProgress(0);
					setCurrentTimeText("0:00");
					updatePlayPauseButtons(false);
					stopBlinking();
					if (statusText != null && !statusText.equals(getString(R.string.no_track)))
					{
						setTrackTitle("");
					}
					break;
				default:
					break;
			}
			// Rows are redrawn after every state change so their markers follow the player.
			RecyclerView.Adapter adapter = recyclerView.getAdapter();
			if (adapter != null)
			{
				adapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * Handles the playlist manager's broadcasts. LOADED and EXPANDED both replace the playlist
	 * from the manager's static slot, reapply the preference modes and sync it into the service;
	 * LOADED also saves it and refreshes the player controls, and NOT_LOADED falls back to
	 * expanding the resource arrays.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if ("com.mivorio.dev898491.app1027826.Audio589157.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// Computed before the playlist is replaced: true when the service is bound and
				// either has no playlist or plays one matching the old playlist. Example: the
				// service plays another activity's playlist gives false, so the service keeps its
				// own.
				boolean match = !(audioService == null ||
					(audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(Audio589157.this.playlist)));

				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				// The result is read from the static slot the manager filled; a null slot leaves
				// the current playlist unchanged.
				Playlist newPlaylist = Audio589157_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null)
				{
					Audio589157.this.playlist = newPlaylist;
					Audio589157.this.playlist.repeatMode = repeatMode;
					Audio589157.this.playlist.shuffleMode = shuffleMode;

					// syncPlaylist runs after the assignment, so it compares the service's
					// playlist against the new one.
					syncPlaylist(Audio589157.this.playlist);
					refreshPlaylistView();

					updateShuffleIndicator(Audio589157.this.getShuffleMode());
					updateRepeatIndicator(Audio589157.this.getRepeatMode());

					// Saved right away so the next load finds the current state on disk.
					savePlaylist();

					// if we're playing, just update the current track
					if (match)
					{
						// Only the start index is reset here; unlike playTrack, auto start is left
						// as it is.
						Audio589157.this.audioService.setPlaylist(Audio589157.this.playlist);
						Audio589157.this.audioService.startIndex = 0;
					}

					updatePlaybackUi();

					// update the blinker
					if (audioService != null && isServicePlayingPlaylist())
					{
						if (audioService.getPlayerState() == AudioService.PlayerState.Paused)
						{
							if (blinker != null)
							{
								blinker.start();
							}
						}
					}
				}
			}
			else if ("com.mivorio.dev898491.app1027826.Audio589157.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// the saved playlist could not be loaded
				expandPlaylist();
			}
			else if ("com.mivorio.dev898491.app1027826.Audio589157.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				// Same match rule as for PLAYLIST_LOADED, computed against the playlist being
				// replaced.
				boolean match = !(audioService == null ||
					(audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(Audio589157.this.playlist)));

				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				Playlist newPlaylist = Audio589157_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null)
				{
					Audio589157.this.playlist = newPlaylist;
					Audio589157.this.playlist.repeatMode = repeatMode;
					Audio589157.this.playlist.shuffleMode = shuffleMode;

					syncPlaylist(Audio589157.this.playlist);
					refreshPlaylistView();
					updateShuffleIndicator(Audio589157.this.getShuffleMode());
					updateRepeatIndicator(Audio589157.this.getRepeatMode());

					if (match)
					{
						Audio589157.this.audioService.setPlaylist(Audio589157.this.playlist);
						Audio589157.this.audioService.startIndex = 0;
					}
				}

				// Runs even when the slot was null, so the animation always ends with this
				// broadcast.
				stopRefreshAnimation();
			}
			else if ("com.mivorio.dev898491.app1027826.Audio589157.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{
				// nothing to do
			}
			else if ("com.mivorio.dev898491.app1027826.Audio589157.PlaylistManager.broadcast.ERROR".equals(action))
			{
				// Only ERROR_EXPANDING needs action, because expansion is the only operation
				// showing the refresh animation; a STATUS that is not a PlaylistStatus name makes
				// valueOf throw.
				String statusName = intent.getStringExtra("com.mivorio.dev898491.app1027826.PlaylistManager.extra.STATUS");
				if (statusName != null)
				{
					PlaylistStatus status = PlaylistStatus.valueOf(statusName);
					switch (status)
					{
						case ERROR_LOADING:
							break;
						case ERROR_SAVING:
							break;
						case ERROR_EXPANDING:
							stopRefreshAnimation();
							break;
						default:
							break;
					}
				}
			}
		}
	}

	/**
	 * Called with the fetched result. It clears the task and pending item at once, then posts the
	 * dialog work to handler, which was created on the activity's thread, so the dialogs are
	 * touched there whatever thread calls this.
	 */
	void showTrackInfo(final AudioItem item, final ItemResult result)
	{
		this.metadataTask = null;
		this.pendingTrackItem = null;

		if (handler != null)
		{
			handler.post(new Runnable()
			{
				@Override
				public void run()
				{
					removeDialog(DIALOG_GETTING_TRACK_INFO);

					fillTrackInfo(item, result);
					Audio589157.this.trackInfoScrollY = 0;

					Audio589157.this.showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);
					// The result of isNewHtml is not used here.
					isNewHtml(item.url);
				}
			});
		}
	}

	/**
	 * Copies the item and the fetched result into the trackInfo fields that onPrepareDialog
	 * displays; artist, album and year are always cleared.
	 */
	private void fillTrackInfo(AudioItem item, ItemResult result)
	{
		String shoutcastText;
		// ItemResult.empty() is compared by reference, so only that exact instance counts as no
		// result.
		if (result != null && result != ItemResult.empty())
		{
			String newLine = System.getProperty("line.separator");
			if (result.getSongTitle().length() > 0)
			{
				// A song title from the stream follows the item title after two line separators,
				// for example "Radio" + "\n\n" + "Now Playing".
				this.trackInfoTitle = item.title + newLine + newLine + result.getSongTitle();
			}
			else
			{
				this.trackInfoTitle = item.title;
			}

			// Five lines: online or offline (any non-zero streamStatus counts as online), current
			// and unique listeners, peak listeners, max listeners and bitrate.
			shoutcastText =
				getString(result.streamStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + newLine +
					getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners) + newLine +
					getString(R.string.metadata_peak_listeners, result.peakListeners) + newLine +
					getString(R.string.metadata_max_listeners, result.maxListeners) + newLine +
					getString(R.string.metadata_bitrate, result.bitrate);
		}
		else
		{
			this.trackInfoTitle = item.title;
			shoutcastText = "";
		}

		this.trackInfoShoutcast = shoutcastText;
		this.trackInfoArtist = "";
		this.trackInfoAlbum = "";
		this.trackInfoYear = "";
		this.trackInfoDescription = item.description;
	}

	/**
	 * True for any non-null url other than lastBadHtml; a null url is never new.
	 */
	private boolean isNewHtml(String url)
	{
		return url != null && !url.equals(lastBadHtml);
	}

	/**
	 * False when the cache service is unbound or the name is empty; otherwise checks the path the
	 * cache service builds for the name.
	 */
	private boolean cachedFileExists(String fileName)
	{
		return audioCacheService != null && fileName != null && fileName.length() > 0 &&
			new File(audioCacheService.getFilePath(fileName)).exists();
	}

	/**
	 * Builds the two managed dialogs once each; their contents are set in onPrepareDialog.
	 */
	@Override
	protected Dialog onCreateDialog(final int id)
	{
		Dialog dialog = null;
		switch (id)
		{
			case DIALOG_TRACK_INFO:
				// Inflated without a parent because AlertDialog.Builder.setView attaches it.
				trackInfoView = LayoutInflater.from(this)
								.inflate(R.layout.audio_track_info, null);

				dialog = new AlertDialog.Builder(this).setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface dialogInterface, int i)
							{
								// Clearing the flag means a later onSaveInstanceState no longer
								// asks for the dialog to be restored.
								Audio589157.this.showingTrackInfo = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener()
						{
							@Override
							public void onCancel(DialogInterface dialog)
							{
								Audio589157.this.showingTrackInfo = false;
							}
						})
						.create();
				break;

			case DIALOG_GETTING_TRACK_INFO:
				{
					ProgressDialog progressDialog = new ProgressDialog(this);
					progressDialog.setMessage(getString(R.string.getting_track_info));
					progressDialog.setIndeterminate(true);
					// Cancelling the progress dialog cancels the running fetch and forgets the
					// pending item, so no result dialog follows.
					progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
					{
						@Override
						public void onCancel(DialogInterface dialog)
						{
							if (metadataTask != null)
							{
								metadataTask.cancel(true);
								metadataTask = null;

								pendingTrackItem = null;
								removeDialog(DIALOG_GETTING_TRACK_INFO);
							}
						}
					});

					dialog = progressDialog;
				}
				break;

			default:
				dialog = super.onCreateDialog(id);
				break;
		}

		return dialog;
	}

	/**
	 * For track info, fills each section from the trackInfo fields, hiding heading, divider and
	 * value wherever the text is empty. For the progress dialog, starts the metadata fetch that
	 * suits the pending item.
	 */
	@Override
	protected void onPrepareDialog(final int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);
		if (id == DIALOG_TRACK_INFO)
		{
			// Skipped unless showTrackInfo or a restored state set showingTrackInfo and the view
			// has been inflated.
			if (this.showingTrackInfo && trackInfoView != null)
			{
				TextView valueView;
				boolean shown;
				boolean show;

				// title is always shown, no heading...
				valueView = (TextView) trackInfoView.findViewById(R.id.title_text);
				// The title has no heading; a null or empty title shows track_has_no_title.
				if (valueView != null)
				{
					valueView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ?
						trackInfoTitle : getString(R.string.track_has_no_title));
				}

				View heading_artist = trackInfoView.findViewById(R.id.artist_heading);
				View line_artist = trackInfoView.findViewById(R.id.artist_line);
				// artist text
				valueView = (TextView) trackInfoView.findViewById(R.id.artist_text);
				// Artist, album and year follow the same pattern: each heading, line and value
				// view shows only when its text is non-empty, and a missing view is skipped.
				shown = trackInfoArtist != null && trackInfoArtist.length() > 0;

				show = shown;
				if (heading_artist != null)
				{
					heading_artist.setVisibility(show ? View.VISIBLE : View.GONE);
				}
				if (line_artist != null)
				{
					line_artist.setVisibility(show ? View.VISIBLE : View.GONE);
				}
				if (valueView != null)
				{
					if (shown)
					{
						valueView.setText(trackInfoArtist);
					}
					valueView.setVisibility(show ? View.VISIBLE : View.GONE);
				}

				View heading_album = trackInfoView.findViewById(R.id.album_heading);
				View line_album = trackInfoView.findViewById(R.id.album_line);
				// album text
				valueView = (TextView) trackInfoView.findViewById(R.id.album_text);
				shown = trackInfoAlbum != null && trackInfoAlbum.length() > 0;

				show = shown;
				if (heading_album != null)
				{
					heading_album.setVisibility(show ? View.VISIBLE : View.GONE);
				}
				if (line_album != null)
				{
					line_album.setVisibility(show ? View.VISIBLE : View.GONE);
				}
				if (valueView != null)
				{
					if (shown)
					{
						valueView.setText(trackInfoAlbum);
					}
					valueView.setVisibility(show ? View.VISIBLE : View.GONE);
				}

				View heading_year = trackInfoView.findViewById(R.id.year_heading);
				View line_year = trackInfoView.findViewById(R.id.year_line);
				// year text
				valueView = (TextView) trackInfoView.findViewById(R.id.year_text);
				shown = trackInfoYear != null && trackInfoYear.length() > 0;

				show = shown;
				if (heading_year != null)
				{
					heading_year.setVisibility(show ? View.VISIBLE : View.GONE);
				}
				if (line_year != null)
				{
					line_year.setVisibility(show ? View.VISIBLE : View.GONE);
				}
				if (valueView != null)
				{
					if (shown)
					{
						valueView.setText(trackInfoYear);
					}
					valueView.setVisibility(show ? View.VISIBLE : View.GONE);
				}

				View heading_stream = trackInfoView.findViewById(R.id.shoutcast_heading);
				View line_stream = trackInfoView.findViewById(R.id.shoutcast_line);
				// stream text
				valueView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				shown = trackInfoShoutcast != null && trackInfoShoutcast.length() > 0;

				show = shown;
				if (heading_stream != null)
				{
					heading_stream.setVisibility(show ? View.VISIBLE : View.GONE);
				}
				if (line_stream != null)
				{
					line_stream.setVisibility(show ? View.VISIBLE : View.GONE);
				}
				if (valueView != null)
				{
					if (shown)
					{
						valueView.setText(trackInfoShoutcast);
					}
					valueView.setVisibility(show ? View.VISIBLE : View.GONE);
				}

				View heading_description = trackInfoView.findViewById(R.id.description_heading);
				View line_description = trackInfoView.findViewById(R.id.description_line);
				// description text
				valueView = (TextView) trackInfoView.findViewById(R.id.description_text);
				shown = trackInfoDescription != null && trackInfoDescription.length() > 0;

				show = shown;
				if (heading_description != null)
				{
					heading_description.setVisibility(show ? View.VISIBLE : View.GONE);
				}
				if (line_description != null)
				{
					line_description.setVisibility(show ? View.VISIBLE : View.GONE);
				}
				if (valueView != null)
				{
					if (shown)
					{
						valueView.setText(trackInfoDescription);
					}
					valueView.setVisibility(show ? View.VISIBLE : View.GONE);
				}

				// restore scroll position
				if (show && valueView != null)
				{
					// Reached only when the description section is shown, since show still holds
					// its flag; the scroll is posted so it runs after the layout has been
					// measured.
					final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
					if (scrollView != null)
					{
						scrollView.post(new Runnable()
						{
							@Override
							public void run()
							{
								scrollView.scrollTo(0, trackInfoScrollY);
							}
						});
					}
				}
			}
		}
		else if (id == DIALOG_GETTING_TRACK_INFO)
		{
			// The fetch starts here rather than in onContextItemSelected, so a dialog restored
			// after recreation also restarts its fetch.
			final AudioItem audioItem = this.pendingTrackItem;
			// Without a pending item the dialog has nothing to fetch, and a runnable reporting the
			// failure is posted.
			if (audioItem == null)
			{
				if (handler != null)
				{
					handler.post(new Audio589157UnableToGetTrackInfoRunnable(this));
				}

				return;
			}

			// Live streams use AudioInfoTask, unless the url equals lastBadHtml, in which case an
			// empty result is shown at once.
			if (audioItem.source.isLive())
			{
				if (isNewHtml(audioItem.url))
				{
					this.pendingTrackItem = audioItem;
					Audio589157ItemListener callback = new Audio589157ItemListener(this, audioItem);
					AudioInfoTask audioInfoTask = new AudioInfoTask(callback);
					this.metadataTask = audioInfoTask;
					audioInfoTask.execute(new String[]{audioItem.url});
				}
				else
				{
					showTrackInfo(audioItem, ItemResult.empty());
				}
			}
			else
			{
				// Kept as pending during the fetch so onSaveInstanceState can record it.
				this.pendingTrackItem = audioItem;
				Audio589157TrackInfoCallback callback = new Audio589157TrackInfoCallback(this, audioItem);

				// Assets are opened through the AssetManager and passed as a file descriptor;
				// other items are fetched from their url by UrlInfoTask.
				if (audioItem.isAsset())
				{
					AssetInfoTask assetInfoTask = new AssetInfoTask(callback);
					this.metadataTask = assetInfoTask;

					try
					{
						String url = audioItem.url;
						// Example: folder "audio" and url "a.mp3" open "audio/a.mp3"; a null or
						// empty folder opens the url as it is.
						String folder = this.playlist != null ? this.playlist.folder : null;
						if (folder != null && !"".equals(folder))
						{
							url = folder + "/" + url;
						}
						AssetFileDescriptor fd = getAssets().openFd(url);
						assetInfoTask.execute(new AssetFileDescriptor[]{fd});
					}
					catch (IOException e)
					{
						// On failure the task and pending item are cleared before the reset
						// runnable is posted, so no result dialog appears.
						e.printStackTrace();
						this.metadataTask = null;
						this.pendingTrackItem = null;

						if (handler != null)
						{
							handler.post(new Audio589157ResetTrackRunnable(this, audioItem));
						}
					}
				}
				else
				{
					UrlInfoTask fetchTask = new UrlInfoTask(callback);
					this.metadataTask = fetchTask;
					fetchTask.execute(new String[]{audioItem.url});
				}
			}
		}
	}

	/**
	 * Sets up the controls and list, restores dialog and refresh state, reads the autoplay
	 * request, and either builds the playlist at once or asks the playlist manager to load it.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// Must be set before onStart, which registers the receivers with it.
		this.broadcastManager = LocalBroadcastManager.getInstance(this);

		// set title
		setToolbarTitle(R.string.Audio589157_activity_title);

		// need to inflate the music controls first
		ViewStub musicControls = (ViewStub) findViewById(R.id.music_controls);
		if (musicControls != null)
		{
			musicControls.setLayoutResource(R.layout.music_controls);
			// With NO_ID the inflated layout keeps its own id, so later lookups by its view ids
			// still find it.
			musicControls.setInflatedId(View.NO_ID);
			View view = musicControls.inflate();
			if (view == null)
			{
				musicControls.setVisibility(View.GONE);
			}
		}

		// check for music controls
		if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
		// Every control button shares this activity's onClick, which tells them apart by view id.
		if (playButton != null)
		{
			playButton.setOnClickListener(this);
		}

		if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null)
		{
			pauseButton.setOnClickListener(this);
		}

		ImageButton buttonImage = (ImageButton) findViewById(R.id.prev);
		if (buttonImage != null)
		{
			buttonImage.setOnClickListener(this);
		}

		buttonImage = (ImageButton) findViewById(R.id.next);
		if (buttonImage != null)
		{
			buttonImage.setOnClickListener(this);
		}

		buttonImage = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (buttonImage != null)
		{
			buttonImage.setOnClickListener(this);
		}

		buttonImage = (ImageButton) findViewById(R.id.indicator_repeat);
		if (buttonImage != null)
		{
			buttonImage.setOnClickListener(this);
		}

		this.recyclerView = (RecyclerView) findViewById(R.id.recycler);
		// The layout must contain R.id.recycler, because it is used without a null check here and
		// in several handlers.
		this.recyclerView.setHasFixedSize(true);

		this.layoutManager = new LinearLayoutManager(this);
		this.recyclerView.setLayoutManager(this.layoutManager);

		// Resolved once; an accent color already set is kept.
		if (this.accentColor == -1)
		{
			this.accentColor = ColorUtils.getAccentColor(this);
		}

		boolean gettingInfo = false;
		if (savedInstanceState != null)
		{
			this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			// These keys must match the ones written in onSaveInstanceState.
			this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
			this.pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (this.pendingTrackItem != null)
			{
				gettingInfo = true;
			}

			this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			this.statusText = savedInstanceState.getString("StatusText");
			if (this.statusText != null)
			{
				setTrackTitle(this.statusText);
			}

			// restore progress animation
			this.refreshAnimating = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			this.needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
			this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		// check for an autoplay command in intent
		Intent intent = getIntent();
		if (intent != null)
		{
			// Read here and consumed once both the playlist and the service are available.
			this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}

		// A recreated activity never carries over a pending play request.
		this.pendingPlay = false;

		// load the playlist unless the playlist manager is already working on it
		if (!Audio589157_PlaylistManager.isLoadingOrExpanding(this))
		{
			// Expandable playlists are loaded from the saved file by the manager, with results
			// arriving as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
			this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio589157_track_types, R.array.Audio589157_track_files);
			if (this.playlistExpandable)
			{
				// if we're displaying any info, consider the playlist still OK...
				long maxAgeMillis = (this.showingTrackInfo || gettingInfo) ?
					0L : 1000L * 60L * 60L * 24L;
				// The max age passed on is 0 while track info is shown or being fetched, and
				// otherwise 1000*60*60*24 = 86,400,000 ms, one day.
				this.needRefresh = true;
				loadPlaylist(maxAgeMillis);
			}
			else
			{
				// Plain playlists are built synchronously from the resource arrays, without the
				// manager service.
				Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
				playlistExpander.storageKey = "Audio589157/playlist_1027826_898491_589157";
				Playlist.PlaylistExpander expander = playlistExpander.withTracks(this, R.array.Audio589157_track_files, R.array.Audio589157_track_titles, R.array.Audio589157_track_descriptions, R.array.Audio589157_track_types);
				expander.loadMode = Playlist.LoadMode.AUTOMATIC;
				expander.shuffleMode = getShuffleMode();
				expander.repeatMode = getRepeatMode();
				expander.playlistId = getClass().getName();
				// The playlist id is this class name, which isSamePlaylist comparisons with the
				// service's playlist can rely on.
				this.playlist = expander.build();

				refreshPlaylistView();
			}
		}
		else
		{
			// keep showing the loading animation if we're reloading the playlist
			if (savedInstanceState == null)
			{
				// On a fresh start during a manager run, the refresh item is kept only for an
				// expandable playlist; a recreation keeps the restored flags instead.
				this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio589157_track_types, R.array.Audio589157_track_files);
				this.needRefresh = this.playlistExpandable;
			}

			// Only an expansion shows the refresh animation; a plain load does not.
			if (Audio589157_PlaylistManager.isExpanding(this))
			{
				updateRefreshAction();
			}
		}

		// Makes the hardware volume keys adjust music volume on this screen.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// onDelayedAdLoad repeats this banner load.
		AdHelper.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));

		// The display rotation is recorded once at creation.
		WindowManager windowManager = (WindowManager) this.getSystemService(Context.WINDOW_SERVICE);
		Display display = windowManager.getDefaultDisplay();
		if (display != null)
		{
			this.displayRotation = display.getRotation();
		}

		// -1 tells applyToolbarTheme to take the text color from the toolbar theme;
		// onToolbarSwatchReady later calls it with a real color.
		applyToolbarTheme(-1);
	}

	/**
	 * Class names read from the activity_000_classes array resource.
	 */
	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	/**
	 * Delegates to the shared helper with the "material" key.
	 */
	@Override
	protected boolean isParentReachable()
	{
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	/**
	 * A background color of -1 leaves the control bar's color unchanged; the text color is applied
	 * in both cases.
	 */
	@Override
	protected void onToolbarSwatchReady(int backgroundColor, int textColor)
	{
		// The bar with id music_controls takes the toolbar color so the controls match the
		// toolbar.
		if (backgroundColor != -1)
		{
			this.toolbarColor = backgroundColor;

			LinearLayout controlLayout = (LinearLayout) findViewById(R.id.music_controls);
			if (controlLayout != null)
			{
				controlLayout.setBackgroundColor(this.toolbarColor);
			}
		}

		this.applyToolbarTheme(textColor);
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	/**
	 * Picks the active color from the given text color, or from the toolbar theme when it is -1,
	 * and the inactive color as the theme's secondary color. Play, pause, previous, next and the
	 * time and title labels take the active color; shuffle and repeat start inactive.
	 */
	private void applyToolbarTheme(int textColor)
	{
		// apply the theme colours
		if (textColor == -1)
		{
			// When the theme attribute is missing, activeColor keeps its previous value.
			int primaryColor = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);

			// grab the toolbar theme color if available
			if (primaryColor != 0)
			{
				textColor = ThemeUtils.getTextColor(ThemeUtils.createThemedContext(this, primaryColor));
				this.activeColor = textColor;
			}
		}
		else
		{
			this.activeColor = textColor;
		}

		this.inactiveColor = this.activeColor;

		// Without a toolbar theme the inactive color equals the active one, so the indicators
		// cannot show their modes by color.
		int themeRef = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
		if (themeRef != 0)
		{
			this.inactiveColor = ThemeUtils.getSecondaryColor(ThemeUtils.createThemedContext(this, themeRef), this.activeColor);
		}

		ImageView playRef = (ImageView) findViewById(R.id.play);
		if (playRef != null)
		{
			playRef.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView pauseRef = (ImageView) findViewById(R.id.pause);
		if (pauseRef != null)
		{
			pauseRef.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
		}

		TextView textView = (TextView) findViewById(R.id.track_title);
		if (textView != null)
		{
			textView.setTextColor(this.activeColor);
		}

		textView = (TextView) findViewById(R.id.time_current);
		if (textView != null)
		{
			textView.setTextColor(this.activeColor);
		}

		ImageView prevRef = (ImageView) findViewById(R.id.prev);
		if (prevRef != null)
		{
			prevRef.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView nextRef = (ImageView) findViewById(R.id.next);
		if (nextRef != null)
		{
			nextRef.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView shuffleRef = (ImageView) findViewById(R.id.indicator_shuffle);
		if (shuffleRef != null)
		{
			shuffleRef.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView repeatRef = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatRef != null)
		{
			repeatRef.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
		}

		TextView totalTimeRef = (TextView) findViewById(R.id.time_total);
		if (totalTimeRef != null)
		{
			totalTimeRef.setTextColor(this.activeColor);
		}
	}

	/**
	 * Dispatches the control buttons by view id: transport commands go to the service as intents,
	 * prev and next move the local cursor when the service is not on our playlist, and the
	 * indicators cycle the shuffle and repeat modes.
	 */
	@Override
	public void onClick(View v)
	{
		if (v == null) return;

		int id = v.getId();
		if (id == R.id.play)
		{
			if (this.audioService == null) return;

			// Our playlist is handed over before the play intent so the service plays it even if
			// it was on another one.
			this.audioService.setPlaylist(this.playlist);
			this.audioService.startIndex = 0;

			Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
			// Plays the playlist's current index, or 0 without a playlist.
			intent.putExtra("com.mivorio.dev898491.app1027826.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : 0);
			intent.putExtra("com.mivorio.dev898491.app1027826.extra.PLAYER_TYPE", 0);
			startService(intent);

			getAnalyticsEventName();
			getActivityTitleForAnalytics();
		}
		else if (id == R.id.pause)
		{
			if (this.audioService == null) return;

			Intent intent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
			startService(intent);
		}
		else if (id == R.id.stop)
		{
			if (this.audioService == null) return;

			Intent intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
			startService(intent);
		}
		else if (id == R.id.prev)
		{
			// Prev and next go to the service only while it plays our playlist; otherwise only the
			// highlighted row moves, without starting playback.
			if (isServicePlayingPlaylist())
			{
				Intent intent = new Intent(this.audioService.getPrevAction(), null, this, this.audioService.getClass());
				startService(intent);
			}
			else if (this.playlist != null)
			{
				this.playlist.previous();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
			else
			{
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else if (id == R.id.next)
		{
			if (isServicePlayingPlaylist())
			{
				Intent intent = new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass());
				startService(intent);
			}
			else if (this.playlist != null)
			{
				this.playlist.advance(Playlist.AdvanceReason.MANUAL);
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
			else
			{
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else if (id == R.id.indicator_shuffle)
		{
			String message;
			// Shuffle toggles between SEQUENTIAL and SHUFFLE, based on the stored mode.
			if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
			{
				Playlist.ShuffleMode mode = Playlist.ShuffleMode.SHUFFLE;
				message = getString(R.string.audio_shuffle_is_on);
				setShuffleMode(mode, message);
			}
			else
			{
				Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL;
				message = getString(R.string.audio_shuffle_is_off);
				setShuffleMode(mode, message);
			}
		}
		else if (id == R.id.indicator_repeat)
		{
			// Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, each step with its own
			// toast.
			Playlist.RepeatMode repeatMode = getRepeatMode();
			switch (repeatMode)
			{
				case OFF:
					repeatMode = Playlist.RepeatMode.ONE_TRACK;
					String message = getString(R.string.repeating_current_song);
					setRepeatMode(repeatMode, message);
					break;
				case ONE_TRACK:
					repeatMode = Playlist.RepeatMode.ALL_TRACKS;
					message = getString(R.string.repeating_all_songs);
					setRepeatMode(repeatMode, message);
					break;
				case ALL_TRACKS:
					repeatMode = Playlist.RepeatMode.OFF;
					message = getString(R.string.repeat_is_off);
					setRepeatMode(repeatMode, message);
					break;
			}
		}
	}

	/**
	 * Applies a shuffle mode to our playlist and to the service's playlist, updates the indicator,
	 * persists the mode, and shows the message if one is given.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String message)
	{
		// Turning shuffle on reorders our playlist at once.
		if (this.playlist != null)
		{
			this.playlist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE)
			{
				this.playlist.shuffle();
			}
		}

		// get the service's playlist too
		Playlist audioPlaylist = null;
		if (this.audioService != null)
		{
			audioPlaylist = this.audioService.getPlaylist();
		}

		// if it's available, correct it too
		if (audioPlaylist != null)
		{
			// The service's playlist is reshuffled only if we have no playlist or its order
			// differs from ours, so a playlist already in our order is not shuffled a second time.
			audioPlaylist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE)
			{
				// playlist is null or not same tracks as this playlist?
				boolean needShuffle = this.playlist == null ||
					!audioPlaylist.hasSameOrder(this.playlist);

				if (needShuffle)
				{
					audioPlaylist.shuffle();
				}
			}
		}

		updateShuffleIndicator(mode);

		// Stored under PLAYLIST_MODE, which getShuffleMode reads ahead of any playlist or service
		// value.
		SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0) showToast(message);
	}

	/**
	 * Applies a repeat mode to the service, our playlist, the indicator and the REPEAT_MODE
	 * preference, then shows the message if one is given.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String message)
	{
		if (this.audioService != null)
		{
			this.audioService.setRepeatMode(mode);
		}

		if (this.playlist != null)
		{
			this.playlist.repeatMode = mode;
		}

		updateRepeatIndicator(mode);

		SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0) showToast(message);
	}

	/**
	 * One Toast is reused, so quick repeated taps replace its text instead of queueing several
	 * toasts.
	 */
	private void showToast(String message)
	{
		if (message != null && message.length() > 0)
		{
			if (toast == null)
			{
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}

			if (toast != null)
			{
				toast.setText(message);
				toast.show();
			}
		}
	}

	/**
	 * Shows the repeat mode: the plain repeat icon in the inactive color for OFF and unknown
	 * modes, the repeat-one icon for ONE_TRACK, and the plain icon in the active color for
	 * ALL_TRACKS.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode mode)
	{
		ImageView imageView = (ImageView)findViewById(R.id.indicator_repeat);
		if (imageView != null)
		{
			switch (mode)
			{
				case OFF:
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					imageView.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
				case ONE_TRACK:
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					imageView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
					break;
				case ALL_TRACKS:
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					int color = ThemeUtils.getThemeColor(this, R.attr.colorPrimary);
					imageView.setColorFilter(color);
					imageView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					imageView.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * Inflates the options menu, keeps or removes the share and refresh items according to
	 * showShareAction and needRefresh, and restarts a refresh animation that was requested before
	 * the menu existed.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		if (this.showShareAction)
		{
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null)
			{
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

				if (shareItem != null)
				{
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
		{
			menu.removeItem(R.id.share);
		}

		// refreshItem is cached only while needed; with no refresh, it is nulled so
		// updateRefreshAction falls back to the flag.
		if (this.needRefresh)
		{
			this.refreshItem = menu.findItem(R.id.refresh);

			if (this.refreshAnimating)
			{
				updateRefreshAction();
			}
		}
		else
		{
			this.refreshItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	/**
	 * Checks the submenu entries that match the stored shuffle and repeat modes each time the menu
	 * opens.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleItem != null)
		{
			SubMenu subMenu = shuffleItem.getSubMenu();
			if (subMenu != null)
			{
				MenuItem checkedItem = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ?
					R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				if (checkedItem != null)
				{
					checkedItem.setChecked(true);
				}
			}
		}

		MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
		if (repeatItem != null)
		{
			SubMenu subMenu = repeatItem.getSubMenu();
			if (subMenu != null)
			{
				// Modes other than ONE_TRACK and ALL_TRACKS check the off entry.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				int checkedId = R.id.repeat_mode_off;
				switch (repeatMode)
				{
					case ONE_TRACK:
						checkedId = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						checkedId = R.id.repeat_mode_all;
						break;
					default:
						break;
				}

				MenuItem checkedItem = subMenu.findItem(checkedId);
				if (checkedItem != null)
				{
					checkedItem.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * SHUFFLE only recolors the indicator with the active color and keeps its current drawable.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode mode)
	{
		ImageView imageView = (ImageView)findViewById(R.id.indicator_shuffle);
		if (imageView != null)
		{
			switch (mode)
			{
				case SEQUENTIAL:
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					imageView.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
				case SHUFFLE:
					imageView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					imageView.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * Retries the banner after the base class's delayed ad load.
	 */
	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();

		// attach ad if it's not already attached
		AdHelper.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}

	/**
	 * Cancels a running metadata fetch with interruption and drops the pending item and service
	 * reference before the base teardown.
	 */
	@Override
	protected void onDestroy()
	{
		if (this.metadataTask != null)
		{
			this.metadataTask.cancel(true);
			this.metadataTask = null;
		}

		this.pendingTrackItem = null;
		this.audioService = null;

		super.onDestroy();
	}

	/**
	 * Saves the scroll position and player state each time the activity leaves the foreground.
	 */
	@Override
	protected void onPause()
	{
		super.onPause();
		savePlaybackState();
		this.retainingInstance = false;
	}

	/**
	 * For expandable playlists, restarts whatever the manager's last status calls for: EXPANDED
	 * expands again, SAVED reloads the file with a one-day max age.
	 */
	@Override
	protected void onRestart()
	{
		super.onRestart();

		if (this.playlistExpandable)
		{
			AdHelper.resume();

			// check if we need to refresh background loading animation
			PlaylistStatus status = Audio589157_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED)
			{
				// 1000*60*60*24 = 86,400,000 ms.
				long maxAge = 1000L * 60L * 60L * 24L;   // 24 hours
				loadPlaylist(maxAge);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}

	/**
	 * Sets retainingInstance for the configuration change now in progress.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		this.retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Saves the dialog, title and refresh state that onCreate restores, under the same keys.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);

		// Written only while a fetch is pending; onCreate treats its presence as a fetch in
		// progress.
		if (this.pendingTrackItem != null)
		{
			outState.putParcelable("GettingTrackInfo", this.pendingTrackItem);
		}

		outState.putString("LastBad7Html", this.lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

		// The scroll offset is read from the live view only while the dialog is showing; otherwise
		// the last stored value is not saved.
		if (this.showingTrackInfo && trackInfoView != null)
		{
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null)
			{
				this.trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", this.trackInfoTitle);
		outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
		outState.putString("TrackInfoArtist", this.trackInfoArtist);
		outState.putString("TrackInfoYear", this.trackInfoYear);
		outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
		outState.putString("TrackInfoDescription", this.trackInfoDescription);

		// save indeterminate progress state if active
		outState.putBoolean("StartProgressWhenActionReady", this.refreshAnimating);
		outState.putBoolean("NeedRefreshAction", this.needRefresh);
		outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);

		outState.putString("StatusText", this.statusText);
	}

	/**
	 * Binds the player service if no bind is active or pending, registers the three receivers once
	 * each, and redraws the controls.
	 */
	@Override
	protected void onStart()
	{
		super.onStart();

		this.playerType = PodcastPreferences.getPlayerType(this);

		if (!serviceBound && !bindRequested)
		{
			// bind the audioService
			bindRequested = true;

			// The START action with BIND_AUTO_CREATE creates the service if needed, so
			// onServiceConnected can follow.
			Intent intent = new Intent("com.mivorio.dev898491.app1027826.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.mivorio.dev898491.app1027826.extra.PLAYER_TYPE", 0);

			bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
		}

		if (this.audioServiceReceiver == null)
		{
			// register intents to listen for
			IntentFilter filter = new IntentFilter("com.mivorio.dev898491.app1027826.broadcast.STATE_CHANGED");
			filter.addAction("com.mivorio.dev898491.app1027826.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev898491.app1027826.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev898491.app1027826.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev898491.app1027826.broadcast.ERROR");

			// CATEGORY_DEFAULT is added to each filter.
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			// start listening for events
			this.audioServiceReceiver = new AudioServiceReceiver();
			broadcastManager.registerReceiver(this.audioServiceReceiver, filter);
		}

		if (this.setRingtoneReceiver == null)
		{
			// register intents to listen for
			IntentFilter filter = new IntentFilter("com.mivorio.dev898491.app1027826.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.mivorio.dev898491.app1027826.SetRingtoneService.ERROR");

			filter.addCategory(Intent.CATEGORY_DEFAULT);

			// start listening for events
			this.setRingtoneReceiver = new SetRingtoneReceiver();
			broadcastManager.registerReceiver(this.setRingtoneReceiver, filter);
		}

		if (this.playlistManagerReceiver == null)
		{
			// register intents to listen for
			IntentFilter filter = new IntentFilter("com.mivorio.dev898491.app1027826.Audio589157.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev898491.app1027826.Audio589157.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev898491.app1027826.Audio589157.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev898491.app1027826.Audio589157.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev898491.app1027826.Audio589157.PlaylistManager.broadcast.ERROR");

			filter.addCategory(Intent.CATEGORY_DEFAULT);

			// start listening for events
			this.playlistManagerReceiver = new PlaylistManagerReceiver();
			broadcastManager.registerReceiver(this.playlistManagerReceiver, filter);
		}

		// Draws the idle or current state right away, before the bind completes.
		updatePlaybackUi();
	}

	/**
	 * Saves an expandable playlist unless the manager is already saving or expanding, cancels the
	 * cache sync, unbinds the player and unregisters every receiver, so onStart must run again
	 * before the service is used.
	 */
	@Override
	protected void onStop()
	{
		super.onStop();

		if (this.playlistExpandable)
		{
			// if the playlist isn't already being saved, save it now
			if (!Audio589157_PlaylistManager.isSavingOrExpanding(this))
			{
				savePlaylist();
			}
		}

		if (this.cacheSyncTask != null)
		{
			this.cacheSyncTask.cancel(true);
			this.cacheSyncTask = null;
		}

		// Unbinding when only a bind was requested also cancels that pending connection.
		if (serviceBound || bindRequested)
		{
			unbindService(playerConnection);
			serviceBound = false;
			bindRequested = false;
		}

		if (audioServiceReceiver != null)
		{
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			this.audioServiceReceiver = null;
		}

		if (setRingtoneReceiver != null)
		{
			broadcastManager.unregisterReceiver(setRingtoneReceiver);
			this.setRingtoneReceiver = null;
		}

		if (playlistManagerReceiver != null)
		{
			broadcastManager.unregisterReceiver(playlistManagerReceiver);
			this.playlistManagerReceiver = null;
		}

		// Cached views are dropped so the next updatePlaybackUi and setTrackTitle look them up
		// again.
		this.titleView = null;
		this.seekBar = null;

		stopRefreshAnimation();
	}
	
	@Override
	protected void onUserLeaveHint()
	{
	}

	/**
	 * Asks the playlist manager to load Audio589157_playlist.json subject to the given max age;
	 * the answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
	 */
	private void loadPlaylist(long maxAgeMillis)
	{
		Intent intent = new Intent("com.mivorio.dev898491.app1027826.Audio589157.PlaylistManager.action.LOAD", null, this, Audio589157_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev898491.app1027826.PlaylistManager.extra.FILENAME", "Audio589157_playlist.json");
		intent.putExtra("com.mivorio.dev898491.app1027826.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(intent);
	}

	/**
	 * Handles the toolbar menu; any item not handled here goes to the superclass.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean wasHandled = false;

		switch (item.getItemId())
		{
			// This entry always shows the no_current_track toast.
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				wasHandled = true;
				break;

			case R.id.refresh:
				{
					savePlaybackState();
					expandPlaylist();

					getAnalyticsEventName();
					getActivityTitleForAnalytics();
				}

				wasHandled = true;
				break;

			case R.id.shuffle_mode_off:
				{
					Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL;
					setShuffleMode(mode, null);
				}
				wasHandled = true;
				break;

			case R.id.shuffle_mode_on:
				{
					Playlist.ShuffleMode mode = Playlist.ShuffleMode.SHUFFLE;
					setShuffleMode(mode, null);
				}
				wasHandled = true;
				break;

			// Repeat entries count as handled only when a playlist exists; otherwise they reach
			// the superclass.
			case R.id.repeat_mode_off:
				if (this.playlist != null)
				{
					Playlist.RepeatMode mode = Playlist.RepeatMode.OFF;
					setRepeatMode(mode, null);
					wasHandled = true;
				}
				break;

			case R.id.repeat_mode_single:
				if (this.playlist != null)
				{
					Playlist.RepeatMode mode = Playlist.RepeatMode.ONE_TRACK;
					setRepeatMode(mode, null);
					wasHandled = true;
				}
				break;

			case R.id.repeat_mode_all:
				if (this.playlist != null)
				{
					Playlist.RepeatMode mode = Playlist.RepeatMode.ALL_TRACKS;
					setRepeatMode(mode, null);
					wasHandled = true;
				}
				break;

			case R.id.stop:
				if (this.audioService != null)
				{
					Intent intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
					startService(intent);
				}
				wasHandled = true;
				break;

			// The share text prefers the service's now-playing text, then our playlist's current
			// item, and finally the app-name text when both are empty.
			case R.id.share:
				{
					String description = "";
					if (this.audioService != null && this.audioService.hasTrack())
					{
						String title = this.audioService.getNowPlayingText();
						if (title != null && title.length() > 0 &&
							!title.equals(getString(R.string.no_track)))
						{
							description = getString(R.string.listening_to, title);
						}

						AudioItem audioItem = this.audioService.getCurrentItem();
						if (audioItem != null && audioItem.showsUrl())
						{
							if (description.length() > 0) description += " ";
							description += audioItem.url;
						}
					}
					else if (this.playlist != null && this.playlist.getCurrentIndex() != -1)
					{
						// getCurrentItem is only called when the playlist has a current index.
						description = getListeningToText(this.playlist.getCurrentItem());
					}

					if (description.length() == 0)
					{
						String colorText = ColorUtils.getAppName(this, this.accentColor);
						description = getString(R.string.listening_to, colorText);
					}

					Intent intent = new Intent(Intent.ACTION_SEND);
					intent.setType("text/plain");
					intent.putExtra(Intent.EXTRA_TEXT, description);
					startActivity(intent);
				}
				wasHandled = true;
				break;
			default:
				break;
		}

		if (!wasHandled)
		{
			return super.onOptionsItemSelected(item);
		}

		return true;
	}

	/**
	 * Hands the new playlist to the service, first moving the service's current track position
	 * onto it when the service's playlist has the same identity as the new one. If the service's
	 * playlist does not match ours and has a different identity, the service is left untouched.
	 */
	private void syncPlaylist(Playlist newPlaylist)
	{
		if (this.audioService != null && newPlaylist != null)
		{
			Playlist servicePlaylist = this.audioService.getPlaylist();
			if (servicePlaylist != null)
			{
				Playlist.prepare();
				// Both receiver callers assign playlist before calling, so this.playlist and
				// newPlaylist are the same object here.
				if (!servicePlaylist.matches(this.playlist))
				{
					if (!servicePlaylist.isSamePlaylist(newPlaylist))
					{
						return;
					}

					// carry the service's current track over to the new playlist
					int index = servicePlaylist.getCurrentIndex();
					// The service's index is trusted only if that entry is the item the service
					// plays. Otherwise the item is searched in the new playlist, first as an item
					// and then by url; for example, a current item whose url sits at index 2 there
					// yields index 2.
					if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), this.audioService.getCurrentItem()))
					{
						AudioItem currentItem = this.audioService.getCurrentItem();
						if (currentItem != null)
						{
							index = newPlaylist.indexOf(currentItem);
							if (index == -1)
							{
								index = newPlaylist.indexOfUrl(currentItem.url);
							}
						}
						else
						{
							index = -1;
						}
					}

					// An index of -1 or one out of range leaves the new playlist's current index
					// as it was.
					if (newPlaylist.isValidIndex(index))
					{
						newPlaylist.setCurrentIndex(index);
					}
				}

				// Taking the service's player state lets the rows show the real playing or paused
				// state.
				newPlaylist.playerState = this.audioService.getPlayerState();
			}

			this.audioService.setPlaylist(newPlaylist);
			this.audioService.startIndex = 0;
		}
	}

	/**
	 * Supplies audio_main as this screen's layout.
	 */
	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}
}
