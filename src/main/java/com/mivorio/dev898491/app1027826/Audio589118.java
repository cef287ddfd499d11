/*
 * Runs an audio playlist screen: it builds or loads a playlist, shows it in a RecyclerView, binds
 * to AudioService to play it, and mirrors the service's state in a seek bar, time labels, a title
 * and play/pause buttons. Loading and expanding the playlist go through the
 * Audio589118_PlaylistManager service, whose results come back as local broadcasts to
 * PlaylistManagerReceiver, while playback changes come back to AudioServiceReceiver. Shuffle and
 * repeat modes are stored in SharedPreferences and pushed into both the local playlist and the
 * service's playlist. Setting a track as ringtone, notification or alarm sound first passes the
 * write-settings and storage permission steps, then hands the item to SetRingtoneService. Service
 * binding and receiver registration happen in onStart and are undone in onStop, so every callback
 * that touches them assumes the activity is started.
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
import android.text.format.DateUtils;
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

/**
 * Implements the adapter's row-click and context-menu callbacks, so a tap on a row starts playback
 * and a long press builds the per-track menu that onContextItemSelected later decodes.
 */
public class Audio589118 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
	private static boolean featureEnabled = true;
	/**
	 * Shared static helper; isParentReachable asks it whether the parent screen can be reached.
	 */
	private static MivorioActivity.ActivityHelper mivorioHelper = new MivorioActivity.ActivityHelper();
	private LocalBroadcastManager broadcastManager;
	/**
	 * Starts at -1, meaning not read yet; onCreate fills it from ColorUtils, and it is passed to
	 * ColorUtils.getAppName for the fallback share caption.
	 */
	int accentColorValue = -1;
	/**
	 * Used when the preferences hold no stored repeat mode.
	 */
	private static final Playlist.RepeatMode DEFAULT_REPEAT_MODE = Playlist.RepeatMode.OFF;
	/**
	 * Used when the preferences hold no stored shuffle mode; the shuffle button toggles between
	 * this value and SHUFFLE.
	 */
	private static final Playlist.ShuffleMode DEFAULT_SHUFFLE_MODE = Playlist.ShuffleMode.SEQUENTIAL;
	/**
	 * Name of the SharedPreferences file that holds the shuffle and repeat modes, kept apart from
	 * the per-activity preferences used for scroll and playback state.
	 */
	private static final String PREFS_NAME = "com.mivorio.dev898491.app1027826.AudioActivity";
	private static final String PLAYLIST_MODE_KEY = "PLAYLIST_MODE";
	private static final String REPEAT_MODE_KEY = "REPEAT_MODE";
	/**
	 * Request codes 1 to 3 are shared by the storage permission request and
	 * onRequestPermissionsResult, which maps each code back to a RingtoneManager sound type.
	 */
	private static final int REQUEST_RINGTONE = 1;
	private static final int REQUEST_NOTIFICATION_SOUND = 2;
	private static final int REQUEST_ALARM_SOUND = 3;
	/**
	 * Request code for the system write-settings screen, handled in onActivityResult.
	 */
	private static final int REQUEST_MANAGE_WRITE_SETTINGS = 50;
	/**
	 * Keys in the activity's own getPreferences store, written by savePlaybackState; the list
	 * index is read back by refreshPlaylistAdapter to restore the scroll position.
	 */
	private static final String CURRENT_LIST_INDEX = "listIndex";
	private static final String PLAYER_STATE = "playerState";
	private static final String CURRENT_POSITION = "currentTrack";
	/**
	 * Managed dialog ids for showDialog, onCreateDialog and onPrepareDialog.
	 */
	static final int DIALOG_TRACK_INFO = 2;
	static final int DIALOG_GETTING_TRACK_INFO = 3;

	/**
	 * Keeps a set-as-sound request alive across the permission round trips; -1 means nothing is
	 * pending. pendingRequestSound holds the playlist index of the chosen track, not a sound type.
	 */
	private int pendingRequestCode = -1;
	private int pendingRequestSound = -1;
	private PlayerType playerType = PlayerType.STREAM;
	private Toast toast = null;
	/**
	 * Semi-transparent white until applyThemeColors replaces them with theme or toolbar-swatch
	 * colors.
	 */
	private int colorAccent = 0xdfffffff;
	private int colorIconTint = 0xdfffffff;
	/**
	 * serviceBound is set once the connection arrives; serviceBinding is set as soon as
	 * bindService is called, so onStart does not bind a second time while the first bind is still
	 * pending. onStop clears both after unbinding.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;
	private int toolbarColor;
	private String statusText;
	private boolean showRingtoneOption = true;
	private boolean showNotificationOption = true;
	private boolean showAlarmOption = true;
	private boolean showShareOption = true;
	private boolean showShareAction = true;
	private AudioService audioService;

	/**
	 * Toggled on each tick of blinkTimer to flash the current-time label while playback is paused.
	 */
	private boolean blinkVisible = false;
	/**
	 * Created with the activity, so runnables posted to it from the track-info callbacks run on
	 * the UI thread where dialogs may be touched.
	 */
	private final Handler handler = new Handler();
	private int displayRotation = -1;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	/**
	 * Track index taken from the launching intent's "AutoPlayTrack" extra; -1 means none. It is
	 * used up once, either when the service connects or when the adapter is refreshed with a
	 * playlist.
	 */
	private int autoPlayTrack = -1;
	private boolean cacheServiceBound;
	private AudioCacheService audioCacheService;
	private CacheSyncTask cacheSyncTask;


	/**
	 * Builds the caption "title (artist, album, year)" using only the parts that are non-empty,
	 * and appends the url for remote items. If the title is empty, the url alone is used. The
	 * caption is wrapped in the listening_to string. Example: title "Song", empty artist, album
	 * "A", year "1999" gives "Song (A, 1999)".
	 */
	private String getNowPlayingText(AudioItem item) {
		String result = "";
		if (item != null) {
			String title = item.title;
			if (title != null && title.length() > 0) {
				boolean hasArtist = false;
				boolean hasAlbum = false;
				boolean hasYear = false;
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				if (artist != null && artist.length() > 0) {
					hasArtist = true;
				}
				if (album != null && album.length() > 0) {
					hasAlbum = true;
				}
				if (year != null && year.length() > 0) {
					hasYear = true;
				}
				result = title;
				// Parentheses are added only when at least one of artist, album or year is
				// present; with the title alone the result is just the title.
				if (hasArtist || hasAlbum || hasYear) {
					result += " (";
					if (hasArtist) {
						result += artist;
						if (hasAlbum) {
							result += ", " + album;
						}
						if (hasYear) {
							result += ", " + year;
						}
					} else if (hasAlbum) {
						result += album;
						if (hasYear) {
							result += ", " + year;
						}
					} else {
						if (hasYear) {
							result += year;
						}
					}
					result += ")";
				}
				// Remote items get their url after a space, so a shared caption carries a link to
				// the stream.
				if (item.isRemote()) {
					if (result.length() > 0) {
						result += " ";
					}
					result += item.url;
				}
			} else {
				// With no title, the url is the whole caption and the remote-url step above is not
				// reached.
				String filename = item.url;
				if (filename != null && filename.length() > 0) {
					result = item.url;
				}
			}
		}
		// Returns an empty string instead of a formatted one, so callers can detect that nothing
		// was found and use the app-name caption instead.
		return result.length() > 0 ? this.getString(R.string.listening_to, result) : "";
	}


	/**
	 * Second step of set-as-sound, after write-settings is confirmed. It stores the pending
	 * request, then checks storage permission. Without it, it either explains first (OK requests
	 * the permission with the pending code) or requests at once, and onRequestPermissionsResult
	 * continues. With it, it maps the request code to a RingtoneManager type, calls setAsSound
	 * with the track index in type, and clears the pending state.
	 */
	private void saveWithPermission(int requestCode, int type) {
		this.pendingRequestCode = requestCode;
		this.pendingRequestSound = type;
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// showConfirmDialog passes the same listener for OK and Cancel, so the
						// button is told apart here; anything but OK drops the pending request.
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								ActivityCompat.requestPermissions(Audio589118.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								pendingRequestCode = -1;
								pendingRequestSound = -1;
								break;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingRequestCode = -1;
						pendingRequestSound = -1;
					}
				});
			} else {
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
			}
		} else {
			// An unknown request code sets nothing, but the pending state below is still cleared.
			switch (requestCode) {
				case REQUEST_RINGTONE:
					setAsSound(type, RingtoneManager.TYPE_RINGTONE);
					break;
				case REQUEST_ALARM_SOUND:
					setAsSound(type, RingtoneManager.TYPE_ALARM);
					break;
				case REQUEST_NOTIFICATION_SOUND:
					setAsSound(type, RingtoneManager.TYPE_NOTIFICATION);
					break;
			}
			this.pendingRequestCode = -1;
			this.pendingRequestSound = -1;
		}
	}


	/**
	 * Asks the playlist manager service to load the saved JSON playlist. maxAge, in milliseconds,
	 * is passed on as the oldest saved copy the manager may accept. The answer comes back as
	 * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED in PlaylistManagerReceiver.
	 */
	private void loadPlaylist(long maxAge) {
		Intent loadIntent = new Intent("com.mivorio.dev898491.app1027826.Audio589118.PlaylistManager.action.LOAD", null, this, Audio589118_PlaylistManager.class);
		loadIntent.putExtra("com.mivorio.dev898491.app1027826.PlaylistManager.extra.FILENAME", "Audio589118_playlist.json");
		loadIntent.putExtra("com.mivorio.dev898491.app1027826.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		this.startService(loadIntent);
	}


	/**
	 * Content of the track-info dialog, kept in fields so onPrepareDialog can fill the view and
	 * onSaveInstanceState can keep it across recreation.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose info is being fetched. onPrepareDialog for the progress dialog reads it, and it
	 * is saved in the bundle so a recreated activity knows a fetch was under way.
	 */
	AudioItem pendingTrackInfoItem;
	InfoLoadTask trackInfoTask;
	/**
	 * Url compared by isNewHtml: a live item whose url equals it skips the network fetch and shows
	 * title-only info. Declared volatile so a write from another thread is seen by the UI thread.
	 */
	volatile String lastBadHtml;

	/**
	 * Completion callback of the info tasks. It clears the task and the pending item at once, then
	 * on the handler's thread removes the progress dialog, fills the info fields from the result
	 * and shows the info dialog. A null or empty result gives the item title only. Otherwise the
	 * song title is added below two line separators, and a block of status, listeners, peak, max
	 * and bitrate lines is built.
	 */
	void showTrackInfo(final AudioItem item, final ItemResult result) {
		trackInfoTask = null;
		pendingTrackInfoItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					Audio589118.this.removeDialog(DIALOG_GETTING_TRACK_INFO);
					String shoutcast = "";
					// The empty result is detected by reference to the ItemResult.empty()
					// instance.
					if (result == null || result == ItemResult.empty()) {
						trackInfoTitle = item.title;
					} else {
						String separator = System.getProperty("line.separator");
						if (result.getSongTitle().length() > 0) {
							trackInfoTitle = item.title + separator + separator + result.getSongTitle();
						} else {
							trackInfoTitle = item.title;
						}
						shoutcast = getString(result.streamStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + separator + getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners) + separator + getString(R.string.metadata_peak_listeners, result.peakListeners) + separator + getString(R.string.metadata_max_listeners, result.maxListeners) + separator + getString(R.string.metadata_bitrate, result.bitrate);
					}
					trackInfoShoutcast = shoutcast;
					// Artist, album and year are cleared, so onPrepareDialog hides those three
					// rows for every result shown here.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					// Reset so a newly shown dialog starts at the top rather than at the scroll
					// position of a previous one.
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);
					isNewHtml(item.url);
				}
			});
		}
	}


	/**
	 * True only for a non-null url that differs from lastBadHtml; a null url counts as not new.
	 */
	private boolean isNewHtml(String url) {
		return url != null && !url.equals(lastBadHtml);
	}


	/**
	 * True only when the service, the local playlist and Playlist.isSamePlaylist all agree that
	 * the service holds this screen's playlist. Prev/next routing, the play/pause display and
	 * every broadcast in AudioServiceReceiver depend on it.
	 */
	private boolean isPlayingThisPlaylist() {
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}


	/**
	 * True while the info dialog is open; cleared by its OK button or by cancelling it, and saved
	 * in the bundle so the dialog is shown again after recreation.
	 */
	boolean showingTrackInfo;
	private Playlist playlist;
	/**
	 * Shuffle on keeps the current drawable and tints it with the accent color; sequential and any
	 * other value reset the drawable and use the icon tint.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
		ImageButton shuffleButton = (ImageButton) this.findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			switch (mode) {
				case SEQUENTIAL:
					shuffleButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleButton.setColorFilter(this.colorIconTint, PorterDuff.Mode.SRC_IN);
					break;
				case SHUFFLE:
					shuffleButton.setColorFilter(this.colorAccent, PorterDuff.Mode.SRC_IN);
					break;
				default:
					shuffleButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleButton.setColorFilter(this.colorIconTint, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}


	/**
	 * Applies the mode to the local playlist, shuffling it for SHUFFLE, and to the service's
	 * playlist. The service list is shuffled again only when hasSameOrder says it does not already
	 * match the local list, so the two stay in step when they do match. Then the indicator is
	 * updated, the mode name is committed to the preferences and the message, if any, is toasted;
	 * menu selections pass null to skip the toast.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
		if (this.playlist != null) {
			this.playlist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				this.playlist.shuffle();
			}
		}
		if (this.audioService != null) {
			Playlist serviceList = this.audioService.getPlaylist();
			if (serviceList != null) {
				serviceList.shuffleMode = mode;
				if (mode == Playlist.ShuffleMode.SHUFFLE) {
					boolean shuffle = false;
					if (this.playlist != null) {
						shuffle = serviceList.hasSameOrder(playlist);
					}
					if (!shuffle) {
						serviceList.shuffle();
					}
				}
			}
		}
		this.updateShuffleIndicator(mode);
		SharedPreferences prefs = this.getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(Audio589118.PLAYLIST_MODE_KEY, mode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			this.showToast(message);
		}
	}


	/**
	 * ONE_TRACK uses the repeat-one icon; ONE_TRACK and ALL_TRACKS get the accent tint, OFF and
	 * any other value the plain icon tint.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode mode) {
		ImageView repeatButton = (ImageView) this.findViewById(R.id.indicator_repeat);
		if (repeatButton != null) {
			switch (mode) {
				case OFF:
					repeatButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatButton.setColorFilter(this.colorIconTint, PorterDuff.Mode.SRC_IN);
					break;
				case ONE_TRACK:
					repeatButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					repeatButton.setColorFilter(this.colorAccent, PorterDuff.Mode.SRC_IN);
					break;
				case ALL_TRACKS:
					repeatButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatButton.setColorFilter(ThemeUtils.getThemeColor(this, R.attr.colorPrimary));
					repeatButton.setColorFilter(this.colorAccent, PorterDuff.Mode.SRC_IN);
					break;
				default:
					repeatButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatButton.setColorFilter(this.colorIconTint, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}


	/**
	 * Sets the mode on the service first, then on the local playlist, then updates the indicator,
	 * commits the name to the preferences and toasts any non-empty message.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String message) {
		if (this.audioService != null) {
			this.audioService.setRepeatMode(mode);
		}
		if (this.playlist != null) {
			this.playlist.repeatMode = mode;
		}
		this.updateRepeatIndicator(mode);
		SharedPreferences prefs = this.getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(Audio589118.REPEAT_MODE_KEY, mode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			this.showToast(message);
		}
	}


	/**
	 * OK and Cancel share one listener, which switches on which button was pressed; the cancel
	 * listener covers back-press or outside-tap dismissal, which does not call the click listener.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
		new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
	}


	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * The pause button shows only when playing is true and the service holds this playlist; in
	 * every other case the play button shows instead. Both views are looked up once and cached.
	 */
	private void updatePlayPauseButtons(boolean playing) {
		boolean show = (playing && this.isPlayingThisPlaylist());
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (show) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (show) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}


	/**
	 * Called on return from the system write-settings screen. resultCode is not used: the grant is
	 * checked again directly. If granted and a request is pending, it continues to the
	 * storage-permission step; if not granted, the pending request is dropped.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == REQUEST_MANAGE_WRITE_SETTINGS) {
			if (this.canWriteSettings()) {
				if (this.pendingRequestCode != -1 && this.pendingRequestSound != -1) {
					this.saveWithPermission(this.pendingRequestCode, this.pendingRequestSound);
				}
			} else {
				this.pendingRequestCode = -1;
				this.pendingRequestSound = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}


	/**
	 * First step of set-as-sound on API 23 and later when the app may not yet write system
	 * settings. It stores the pending request, then asks for confirmation. OK opens the system
	 * screen for this package, and onActivityResult resumes the flow with the
	 * REQUEST_MANAGE_WRITE_SETTINGS code.
	 */
	private void requestWriteSettingsPermission(int requestCode, int type) {
		this.pendingRequestCode = requestCode;
		this.pendingRequestSound = type;
		showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case DialogInterface.BUTTON_POSITIVE:
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.mivorio.dev898491.app1027826"));
						startActivityForResult(intent, REQUEST_MANAGE_WRITE_SETTINGS);
						break;
					case DialogInterface.BUTTON_NEGATIVE:
					default:
						pendingRequestCode = -1;
						pendingRequestSound = -1;
						break;
				}
			}
		}, new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				pendingRequestCode = -1;
				pendingRequestSound = -1;
			}
		});
	}


	/**
	 * A single Toast is created and reused, so quick repeated taps replace the text instead of
	 * queueing several toasts. Null or empty strings are ignored.
	 */
	private void showToast(String toastStr) {
		if (toastStr != null && toastStr.length() > 0) {
			if (this.toast == null) {
				this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (this.toast != null) {
				this.toast.setText(toastStr);
				this.toast.show();
			}
		}
	}


	/**
	 * newColor -1 means the accent is taken from the toolbar theme's text color; any other value
	 * is used as given. If the theme id is 0 and newColor is -1, the previous accent is kept. The
	 * icon tint starts as the accent and becomes the theme's secondary color when a toolbar theme
	 * exists. The accent goes to the transport buttons, title and time labels, and the icon tint
	 * to the shuffle and repeat indicators.
	 */
	private void applyThemeColors(int newColor) {
		if (newColor == -1) {
			int themeId = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
			if (themeId != 0) {
				this.colorAccent = ThemeUtils.getTextColor(ThemeUtils.createThemedContext(this, themeId));
			}
		} else {
			this.colorAccent = newColor;
		}

		this.colorIconTint = this.colorAccent;
		int themeId = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
		if (themeId != 0) {
			this.colorIconTint = ThemeUtils.getSecondaryColor(ThemeUtils.createThemedContext(this, themeId), this.colorAccent);
		}

		ImageView button = (ImageView) this.findViewById(R.id.play);
		if (button != null) {
			button.setColorFilter(this.colorAccent, PorterDuff.Mode.SRC_IN);
		}
		button = (ImageView) this.findViewById(R.id.pause);
		if (button != null) {
			button.setColorFilter(this.colorAccent, PorterDuff.Mode.SRC_IN);
		}
		TextView text = (TextView) this.findViewById(R.id.track_title);
		if (text != null) {
			text.setTextColor(this.colorAccent);
		}
		text = (TextView) this.findViewById(R.id.time_current);
		if (text != null) {
			text.setTextColor(this.colorAccent);
		}
		button = (ImageView) this.findViewById(R.id.prev);
		if (button != null) {
			button.setColorFilter(this.colorAccent, PorterDuff.Mode.SRC_IN);
		}
		button = (ImageView) this.findViewById(R.id.next);
		if (button != null) {
			button.setColorFilter(this.colorAccent, PorterDuff.Mode.SRC_IN);
		}
		button = (ImageView) this.findViewById(R.id.indicator_shuffle);
		if (button != null) {
			button.setColorFilter(this.colorIconTint, PorterDuff.Mode.SRC_IN);
		}
		button = (ImageView) this.findViewById(R.id.indicator_repeat);
		if (button != null) {
			button.setColorFilter(this.colorIconTint, PorterDuff.Mode.SRC_IN);
		}
		text = (TextView) this.findViewById(R.id.time_total);
		if (text != null) {
			text.setTextColor(this.colorAccent);
		}
	}


	/**
	 * requestCode is the playlist index of the track, not a permission code. It needs external
	 * storage mounted and a valid index. It refuses live streams, and refuses ringtones on devices
	 * without a cellular phone. Otherwise it starts SetRingtoneService with the item, the playlist
	 * folder and the sound type. Each refusal shows a long toast.
	 */
	private void setAsSound(int requestCode, int soundType) {
		String state = Environment.getExternalStorageState();
		boolean mExternalStorageAvailable = false;
		boolean mExternalStorageWriteable = false;

		// Only MEDIA_MOUNTED counts; a read-only mount or missing storage takes the error branch
		// below.
		if (Environment.MEDIA_MOUNTED.equals(state)) {
			// We can read and write the media
			mExternalStorageAvailable = mExternalStorageWriteable = true;
		}
		if (mExternalStorageAvailable) {
			if (this.playlist != null) {
				AudioItem item = null;
				if (this.playlist.isValidIndex(requestCode)) {
					item = this.playlist.getItem(requestCode);
				}
				if (item != null) {
					if (item.source.isLive()) {
						Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, this.getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
					} else {
						if (!this.hasCellularPhone() && soundType == RingtoneManager.TYPE_RINGTONE) {
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						} else {
							Intent ri = new Intent(this, SetRingtoneService.class);
							ri.putExtra("com.mivorio.dev898491.app1027826.SetRingtoneService.AUDIO_ITEM", item);
							ri.putExtra("com.mivorio.dev898491.app1027826.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
							ri.putExtra("com.mivorio.dev898491.app1027826.SetRingtoneService.RINGTONE_TYPE", soundType);
							this.startService(ri);
						}
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, this.getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
		}
	}


	/**
	 * Before API 23 there is no separate write-settings grant, so this reports true.
	 */
	private boolean canWriteSettings() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		}
		return true;
	}


	/**
	 * A missing TelephonyManager is treated as having a phone; only PHONE_TYPE_NONE counts as no
	 * phone. This hides the ringtone menu entry and blocks ringtones on such devices.
	 */
	private boolean hasCellularPhone() {
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}


	/**
	 * Maps the three RingtoneManager types to display names; any other value throws
	 * IllegalArgumentException, so callers must pass only TYPE_RINGTONE, TYPE_NOTIFICATION or
	 * TYPE_ALARM.
	 */
	private String getSoundTypeName(int soundType) {
		int resId;
		if (soundType != RingtoneManager.TYPE_ALARM) {
			switch (soundType) {
				case RingtoneManager.TYPE_RINGTONE:
					resId = R.string.ringtone;
					break;
				case RingtoneManager.TYPE_NOTIFICATION:
					resId = R.string.notification_sound;
					break;
				default:
					throw new IllegalArgumentException("Invalid type: " + soundType);
			}
		} else {
			resId = R.string.alarm_sound;
		}
		return getString(resId);
	}


	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}


	/**
	 * Dispatches taps on the music controls by view id. Play gives the service this playlist and
	 * starts the play action at the local current index, or 0 with no playlist. Pause and stop
	 * only send their actions. Prev and next go through the service when it holds this playlist,
	 * and otherwise just move the local cursor and redraw the list. Shuffle toggles, and repeat
	 * cycles OFF, ONE_TRACK, ALL_TRACKS, then back to OFF.
	 */
	@Override
	public void onClick(View view) {
		if (view == null) {
			return;
		}
		int id = view.getId();
		if (id == R.id.play) {
			if (this.audioService != null) {
				this.audioService.setPlaylist(this.playlist);
				// startIndex is reset to 0 each time the service is given a playlist here; the
				// track to play travels in the TRACK_INDEX extra instead.
				this.audioService.startIndex = 0;
				Intent startIntent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
				startIntent.putExtra("com.mivorio.dev898491.app1027826.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : 0);
				startIntent.putExtra("com.mivorio.dev898491.app1027826.extra.PLAYER_TYPE", 0);
				this.startService(startIntent);
				getEventName();
				this.getActivityTitleForAnalytics();
			}
			return;
		}
		if (id == R.id.pause) {
			if (this.audioService != null) {
				Intent pauseIntent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
				this.startService(pauseIntent);
			}
			return;
		}
		if (id == R.id.stop) {
			if (this.audioService != null) {
				Intent stopIntent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
				this.startService(stopIntent);
			}
			return;
		}
		if (id == R.id.prev) {
			// When another playlist is playing, prev and next only move this screen's selection
			// and must not disturb the service.
			if (this.isPlayingThisPlaylist()) {
				Intent prevIntent = new Intent(this.audioService.getPrevAction(), null, this, this.audioService.getClass());
				this.startService(prevIntent);
			} else if (this.playlist != null) {
				this.playlist.previous();
				RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
			return;
		}
		if (id == R.id.next) {
			if (this.isPlayingThisPlaylist()) {
				Intent nextIntent = new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass());
				this.startService(nextIntent);
			} else if (this.playlist != null) {
				this.playlist.advance(Playlist.AdvanceReason.MANUAL);
				RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
			return;
		}
		// Any mode other than the default counts as on, so the next tap returns to the default.
		if (id == R.id.indicator_shuffle) {
			if (this.getShuffleMode() == Audio589118.DEFAULT_SHUFFLE_MODE) {
				this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
			} else {
				this.setShuffleMode(Audio589118.DEFAULT_SHUFFLE_MODE, this.getString(R.string.audio_shuffle_is_off));
			}
			return;
		}

		if (id == R.id.indicator_repeat) {
			Playlist.RepeatMode repeatMode = this.getRepeatMode();
			switch (repeatMode) {
				case OFF:
					this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
					break;
				case ONE_TRACK:
					this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
					break;
				case ALL_TRACKS:
					this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
					break;
			}
			return;
		}
	}


	/**
	 * Inflates the controls stub and wires the buttons, sets up the list, restores saved state,
	 * reads the auto-play extra, then obtains a playlist. If the manager is idle, an expandable
	 * playlist is loaded from the manager's saved file and arrives later by broadcast, while any
	 * other playlist is built at once from resource arrays. If the manager is busy, only the
	 * refresh flags are set, and the animation starts when it is expanding.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		broadcastManager = LocalBroadcastManager.getInstance(this);
		this.setToolbarTitle(R.string.Audio589118_activity_title);

		// create the music player buttons
		ViewStub stub = (ViewStub) this.findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			// -1 equals View.NO_ID, so the inflated root keeps the id from its own layout instead
			// of being given a new one.
			stub.setInflatedId(-1);
			View v = stub.inflate();
			if (v == null) {
				stub.setVisibility(View.GONE);
			}
		}
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}
		ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setOnClickListener(this);
		}
		ImageButton nextButton = (ImageButton) findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setOnClickListener(this);
		}
		ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			shuffleButton.setOnClickListener(this);
		}
		ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
		if (repeatButton != null) {
			repeatButton.setOnClickListener(this);
		}

		this.recyclerView = (RecyclerView) findViewById(R.id.recycler);
		this.recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		this.recyclerView.setLayoutManager(layoutManager);

		// Read only once; a later onCreate keeps the value already in the field.
		if (accentColorValue == -1) {
			accentColorValue = ColorUtils.getAccentColor(this);
		}

		boolean gettingTrackInfo = false;
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			// The key must match the one written in onSaveInstanceState, including its spelling.
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingTrackInfoItem != null) {
				gettingTrackInfo = true;
			}

			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			// Restores the last title text on the controls, even before the service connects.
			if (statusText != null) {
				this.setTrackTitle(statusText);
			}

			// refreshAnimating is restored so onCreateOptionsMenu can start the animation once the
			// refresh menu item exists.
			this.refreshAnimating = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		Intent intent = this.getIntent();
		if (intent != null) {
			this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}

		this.autoPlayPending = false;
		if (!Audio589118_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio589118_track_types, R.array.Audio589118_track_files);
			if (playlistExpandable) {
				this.needRefreshAction = true;
				// A zero max age is passed while the info dialog is open or being fetched, and one
				// day otherwise.
				long maxAge = (showingTrackInfo || gettingTrackInfo) ? 0L : DateUtils.DAY_IN_MILLIS;
				loadPlaylist(maxAge);
			} else {
				// The non-expandable playlist is built synchronously from four parallel resource
				// arrays, with the stored modes and the class name as playlist id, and shown at
				// once.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.storageKey = "Audio589118/playlist_1027826_898491_589118";
				Playlist.PlaylistExpander tracks = expander.withTracks(this, R.array.Audio589118_track_files, R.array.Audio589118_track_titles, R.array.Audio589118_track_descriptions, R.array.Audio589118_track_types);
				tracks.loadMode = Playlist.LoadMode.AUTOMATIC;
				tracks.shuffleMode = this.getShuffleMode();
				tracks.repeatMode = this.getRepeatMode();
				tracks.playlistId = this.getClass().getName();
				this.playlist = tracks.build();
				this.refreshPlaylistAdapter();
			}
		} else {
			// On a fresh start the expandable flag is computed again; after recreation it already
			// came from the bundle.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio589118_track_types, R.array.Audio589118_track_files);
				this.needRefreshAction = playlistExpandable;
			}
			if (Audio589118_PlaylistManager.isExpanding(this)) {
				this.startRefreshAnimation();
			}
		}

		// Volume keys on this screen adjust the music stream.
		this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
		LinearLayout adLayout = (LinearLayout) this.findViewById(R.id.contentAdLayout);
		AdHelper.loadBanner(this, adLayout);

		Display display = ((WindowManager) this.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			this.displayRotation = display.getRotation();
		}
		// -1 asks applyThemeColors to derive colors from the theme; onToolbarSwatchReady may later
		// pass a swatch color.
		this.applyThemeColors(-1);
	}


	private View trackInfoView;
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;

		switch (id) {
			case DIALOG_TRACK_INFO:
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				dialog = new AlertDialog.Builder(this).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						showingTrackInfo = false;
					}
				}).setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						showingTrackInfo = false;
					}
				}).create();
				break;
			case DIALOG_GETTING_TRACK_INFO:
				ProgressDialog prog = new ProgressDialog(this);
				prog.setMessage(this.getString(R.string.getting_track_info));
				prog.setIndeterminate(true);
				prog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							pendingTrackInfoItem = null;
							removeDialog(DIALOG_GETTING_TRACK_INFO);
						}
					}
				});
				dialog = prog;
				break;
			default:
				dialog = super.onCreateDialog(id);
		}
		return dialog;
	}


	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = this.getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		if (this.showShareAction) {
			MenuItem item = menu.findItem(R.id.share);
			if (item != null) {
				int showAlways = MenuItem.SHOW_AS_ACTION_ALWAYS;
				item.setShowAsAction(showAlways);
				if (item != null) {
					item.setShowAsAction(showAlways);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
		if (this.needRefreshAction) {
			this.refreshMenuItem = menu.findItem(R.id.refresh);
			if (this.refreshAnimating) {
				this.startRefreshAnimation();
			}
		} else {
			this.refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, false);
	}


	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		LinearLayout adLayout = (LinearLayout) this.findViewById(R.id.contentAdLayout);
		AdHelper.loadBanner(this, adLayout);
	}


	@Override
	protected void onDestroy() {
		if (this.trackInfoTask != null) {
			this.trackInfoTask.cancel(true);
			this.trackInfoTask = null;
		}
		this.pendingTrackInfoItem = null;
		this.audioService = null;
		super.onDestroy();
	}


	/**
	 * refreshAnimating is true when an animation was requested but no refresh menu item existed
	 * yet; needRefreshAction decides whether the refresh item stays in the menu.
	 */
	private boolean refreshAnimating;
	private boolean needRefreshAction;
	private MenuItem refreshMenuItem;


	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		int id = item.getItemId();
		Playlist.RepeatMode repeatMode;
		Playlist.ShuffleMode shuffleMode;

		if (id == R.id.shuffle_mode_on) {
			shuffleMode = Playlist.ShuffleMode.SHUFFLE;
			this.setShuffleMode(shuffleMode, null);
			handled = true;

		} else if (id == R.id.shuffle_mode_off) {
			shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			this.setShuffleMode(shuffleMode, null);
			handled = true;


		} else if (id == R.id.repeat_mode_single) {
			if (this.playlist != null) {
				repeatMode = Playlist.RepeatMode.ONE_TRACK;
				this.setRepeatMode(repeatMode, null);
				handled = true;
			}

		} else if (id == R.id.repeat_mode_all) {
			if (this.playlist != null) {
				repeatMode = Playlist.RepeatMode.ALL_TRACKS;
				this.setRepeatMode(repeatMode, null);
				handled = true;
			}

		} else if (id == R.id.repeat_mode_off) {
			if (this.playlist != null) {
				repeatMode = Playlist.RepeatMode.OFF;
				this.setRepeatMode(repeatMode, null);
				handled = true;
			}


		} else if (id == R.id.refresh) {
			this.savePlaybackState();
			this.expandPlaylist();
			getEventName();
			this.getActivityTitleForAnalytics();
			handled = true;


		} else if (id == R.id.share) {
			String shareCaption = "";
			String itemTitle = "";
			if (this.audioService != null && this.audioService.hasTrack()) {
				itemTitle = this.audioService.getNowPlayingText();
				// The placeholder no_track text is never shared as if it were a track.
				if (itemTitle != null && itemTitle.length() > 0 && ! itemTitle.equals(this.getString(R.string.no_track))) {
					shareCaption = this.getString(R.string.listening_to, itemTitle);
				}
				AudioItem serviceItem = this.audioService.getCurrentItem();
				// Remote items get their url appended, as getNowPlayingText does for the local
				// case.
				if (serviceItem != null && serviceItem.isRemote()) {
					if (shareCaption.length() > 0) {
						shareCaption += " ";
					}
					shareCaption += serviceItem.url;
				}
			} else if (this.playlist != null) {
				int position = this.playlist.getCurrentIndex();
				if (position != -1) {
					AudioItem currentItem = this.playlist.getCurrentItem();
					shareCaption = this.getNowPlayingText(currentItem);
				}
			}

			// Reached when nothing is playing and no local item gave text, so the share always has
			// a caption.
			if (shareCaption.length() == 0) {
				shareCaption = this.getString(R.string.listening_to, ColorUtils.getAppName(this, this.accentColorValue));
			}

			Intent sendIntent = new Intent();
			sendIntent.setAction(Intent.ACTION_SEND);
			sendIntent.setType("text/plain");
			sendIntent.putExtra(Intent.EXTRA_TEXT, shareCaption);
			this.startActivity(sendIntent);
			handled = true;


		} else if (id == R.id.stop) {
			if (this.audioService != null) {
				Intent intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
				this.startService(intent);
			}
			handled = true;


		} else if (id == R.id.goto_current_track) {
			String message = this.getString(R.string.no_current_track);
			Toast.makeText(this, message, Toast.LENGTH_LONG).show();
			handled = true;
		}
		if (!handled) {
			if (super.onOptionsItemSelected(item)) {
				return true;
			}
			return false;
		}
		return true;
	}


	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		switch (id) {
			case Audio589118.DIALOG_TRACK_INFO:
				if (showingTrackInfo && trackInfoView != null) {
					TextView text = (TextView) trackInfoView.findViewById(R.id.title_text);
					if (text != null) {
						// An empty or null title shows the track_has_no_title string instead.
						text.setText(((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) ? trackInfoTitle : this.getString(R.string.track_has_no_title));
					}
					View heading = trackInfoView.findViewById(R.id.artist_heading);
					View line = trackInfoView.findViewById(R.id.artist_line);
					text = (TextView) trackInfoView.findViewById(R.id.artist_text);
					if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
						if (heading != null) {
							heading.setVisibility(View.VISIBLE);
						}
						if (line != null) {
							line.setVisibility(View.VISIBLE);
						}
						if (text != null) {
							text.setText(trackInfoArtist);
							text.setVisibility(View.VISIBLE);
						}
					} else {
						if (heading != null) {
							heading.setVisibility(View.GONE);
						}
						if (line != null) {
							line.setVisibility(View.GONE);
						}
						if (text != null) {
							text.setVisibility(View.GONE);
						}
					}
					heading = trackInfoView.findViewById(R.id.album_heading);
					line = trackInfoView.findViewById(R.id.album_line);
					text = (TextView) trackInfoView.findViewById(R.id.album_text);
					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
						if (heading != null) {
							heading.setVisibility(View.VISIBLE);
						}
						if (line != null) {
							line.setVisibility(View.VISIBLE);
						}
						if (text != null) {
							text.setText(trackInfoAlbum);
							text.setVisibility(View.VISIBLE);
						}
					} else {
						if (heading != null) {
							heading.setVisibility(View.GONE);
						}
						if (line != null) {
							line.setVisibility(View.GONE);
						}
						if (text != null) {
							text.setVisibility(View.GONE);
						}
					}
					heading = trackInfoView.findViewById(R.id.year_heading);
					line = trackInfoView.findViewById(R.id.year_line);
					text = (TextView) trackInfoView.findViewById(R.id.year_text);
					if (trackInfoYear != null && trackInfoYear.length() > 0) {
						if (heading != null) {
							heading.setVisibility(View.VISIBLE);
						}
						if (line != null) {
							line.setVisibility(View.VISIBLE);
						}
						if (text != null) {
							text.setText(trackInfoYear);
							text.setVisibility(View.VISIBLE);
						}
					} else {
						if (heading != null) {
							heading.setVisibility(View.GONE);
						}
						if (line != null) {
							line.setVisibility(View.GONE);
						}
						if (text != null) {
							text.setVisibility(View.GONE);
						}
					}
					heading = trackInfoView.findViewById(R.id.shoutcast_heading);
					line = trackInfoView.findViewById(R.id.shoutcast_line);
					text = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
						if (heading != null) {
							heading.setVisibility(View.VISIBLE);
						}
						if (line != null) {
							line.setVisibility(View.VISIBLE);
						}
						if (text != null) {
							text.setText(trackInfoShoutcast);
							text.setVisibility(View.VISIBLE);
						}
					} else {
						if (heading != null) {
							heading.setVisibility(View.GONE);
						}
						if (line != null) {
							line.setVisibility(View.GONE);
						}
						if (text != null) {
							text.setVisibility(View.GONE);
						}
					}
					heading = trackInfoView.findViewById(R.id.description_heading);
					line = trackInfoView.findViewById(R.id.description_line);
					text = (TextView) trackInfoView.findViewById(R.id.description_text);
					if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
						if (heading != null) {
							heading.setVisibility(View.VISIBLE);
						}
						if (line != null) {
							line.setVisibility(View.VISIBLE);
						}
						if (text != null) {
							text.setText(trackInfoDescription);
							text.setVisibility(View.VISIBLE);
							final ScrollView scrollview = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
							if (scrollview != null) {
								// Posted so the scroll runs after the dialog has laid out the
								// text, which restores the saved scroll position after rotation.
								scrollview.post(new Runnable() {

									@Override
									public void run() {
										scrollview.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					} else {
						if (heading != null) {
							heading.setVisibility(View.GONE);
						}
						if (line != null) {
							line.setVisibility(View.GONE);
						}
						if (text != null) {
							text.setVisibility(View.GONE);
						}
					}
				}
				break;
			case Audio589118.DIALOG_GETTING_TRACK_INFO:
				final AudioItem finalItem = this.pendingTrackInfoItem;
				if (finalItem != null) {
					// Live streams are queried by url with AudioInfoTask unless the url equals
					// lastBadHtml; then title-only info is shown at once with the empty result.
					if (finalItem.source.isLive()) {
						if (this.isNewHtml(finalItem.url)) {
							this.pendingTrackInfoItem = finalItem;
							Audio589118ItemListener receiver = new Audio589118ItemListener(this, finalItem);
							AudioInfoTask task = new AudioInfoTask(receiver);
							this.trackInfoTask = task;
							task.execute(new String[]{finalItem.url});
						} else {
							showTrackInfo(finalItem, ItemResult.empty());
						}
					} else {
						this.pendingTrackInfoItem = finalItem;
						Audio589118TrackInfoCallback receiver = new Audio589118TrackInfoCallback(this, finalItem);
						// Asset tracks are read from an asset file descriptor; other non-live
						// tracks are fetched by url with UrlInfoTask.
						if (finalItem.isAsset()) {
							AssetInfoTask task = new AssetInfoTask(receiver);
							this.trackInfoTask = task;
							try {
								String folder = "";
								String filename = finalItem.url;
								// The playlist folder prefixes the asset name: folder "audio" and
								// url "a.mp3" open "audio/a.mp3"; an empty or null folder leaves
								// the url as is.
								if (this.playlist != null && this.playlist.folder != null && !"".equals(this.playlist.folder)) {
									folder = this.playlist.folder;
									filename = folder + "/" + filename;
								}
								task.execute(new AssetFileDescriptor[]{getAssets().openFd(filename)});
							} catch (IOException e) {
								// If the asset cannot be opened, the fetch state is cleared and a
								// reset runnable is posted for the item, so the progress dialog is
								// not left waiting for a task that never ran.
								e.printStackTrace();
								this.trackInfoTask = null;
								this.pendingTrackInfoItem = null;
								if (this.handler != null) {
									this.handler.post(new Audio589118ResetTrackRunnable(this, finalItem));
								}
							}
						} else {
							UrlInfoTask task = new UrlInfoTask(receiver);
							this.trackInfoTask = task;
							task.execute(new String[]{finalItem.url});
						}
					}
				} else {
					// With no pending item, for example after state was lost, a runnable reporting
					// that track info is unavailable is posted.
					if (this.handler != null) {
						this.handler.post(new Audio589118UnableToGetTrackInfoRunnable(this));
					}
				}
				break;
		}
	}


	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem item = menu.findItem(R.id.shuffle_mode);
		if (item != null) {
			SubMenu shuffleMenu = item.getSubMenu();
			if (shuffleMenu != null) {
				item = shuffleMenu.findItem(this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}

		item = menu.findItem(R.id.repeat_mode);
		if (item != null) {
			SubMenu repeatModeMenu = item.getSubMenu();
			if (repeatModeMenu != null) {
				Playlist.RepeatMode repeatModeValue = this.getRepeatMode();

				// Starts at the OFF entry so a mode not in the switch still ticks an entry.
				int checkedId = R.id.repeat_mode_off;
				switch (repeatModeValue) {
					case OFF:
						checkedId = R.id.repeat_mode_off;
						break;
					case ONE_TRACK:
						checkedId = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						checkedId = R.id.repeat_mode_all;
						break;
				}
				item = repeatModeMenu.findItem(checkedId);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}


	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case REQUEST_RINGTONE:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingRequestSound, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case REQUEST_NOTIFICATION_SOUND:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingRequestSound, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case REQUEST_ALARM_SOUND:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingRequestSound, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		pendingRequestCode = -1;
		pendingRequestSound = -1;
	}


	/**
	 * When true, the first track is played once the service and playlist are both ready; onCreate
	 * resets it to false.
	 */
	private boolean autoPlayPending;
	/**
	 * Set when the activity hands over a non-configuration instance, and cleared in onPause.
	 */
	private boolean retainingInstance;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * True when the playlist must be expanded or loaded through the manager service rather than
	 * built directly from resources.
	 */
	private boolean playlistExpandable;
	@Override
	protected void onRestart() {
		super.onRestart();
		if (this.playlistExpandable) {
			AdHelper.resume();
			PlaylistStatus status = Audio589118_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				this.expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(DateUtils.DAY_IN_MILLIS);
			}
		}
	}


	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}


	@Override
	protected void onResume() {
		super.onResume();
	}


	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		this.retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}


	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		if (this.pendingTrackInfoItem != null) {
			savedInstanceState.putParcelable("GettingTrackInfo", this.pendingTrackInfoItem);
		}
		savedInstanceState.putString("LastBad7Html", lastBadHtml);
		savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (this.showingTrackInfo && this.trackInfoView != null) {
			View scrollview = this.trackInfoView.findViewById(R.id.scrollview);
			if (scrollview != null) {
				this.trackInfoScrollY = scrollview.getScrollY();
				savedInstanceState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
			}
		}
		savedInstanceState.putString("TrackInfoTitle", this.trackInfoTitle);
		savedInstanceState.putString("TrackInfoAlbum", this.trackInfoAlbum);
		savedInstanceState.putString("TrackInfoArtist", this.trackInfoArtist);
		savedInstanceState.putString("TrackInfoYear", this.trackInfoYear);
		savedInstanceState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
		savedInstanceState.putString("TrackInfoDescription", this.trackInfoDescription);
		savedInstanceState.putBoolean("StartProgressWhenActionReady", this.refreshAnimating);
		savedInstanceState.putBoolean("NeedRefreshAction", this.needRefreshAction);
		savedInstanceState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
		savedInstanceState.putString("StatusText", this.statusText);
	}


	/**
	 * On connect, takes the AudioService from the binder, refreshes the controls and starts
	 * blinking if this playlist is paused. Then it reconciles playlists: an empty service list
	 * receives ours without auto-start; the same playlist makes the activity adopt the service's
	 * instance so both share one object; a different playlist is left alone. Pending auto-play
	 * comes next, the explicit track before track 0, then the indicators are refreshed.
	 */
	private ServiceConnection playerServiceConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className, IBinder binder) {
			audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
			serviceBound = true;
			refreshPlaybackUi();
			if (audioService != null && isPlayingThisPlaylist() && audioService.getPlayerState() == AudioService.PlayerState.Paused) {
				if (blinkTimer != null) {
					blinkTimer.start();
				}
			}
			if (playlist != null) {
				if (audioService != null) {
					Playlist serviceList = audioService.getPlaylist();
					if (serviceList == null || serviceList.size() == 0) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
						audioService.setAutoStart(false);
					} else {
						boolean isSame = playlist.isSamePlaylist(serviceList);
						if (isSame) {
							// Adopting the service's own instance means shuffles and index changes
							// made by either side are seen by both, and the adapter is pointed at
							// it.
							playlist = serviceList;
							audioService.startIndex = 0;
							audioService.setAutoStart(false);
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null) {
								((PlaylistAdapter) adapter).setPlaylist(playlist);
							}
						}
					}
					if (autoPlayTrack >= 0) {
						playTrack(autoPlayTrack);
						autoPlayTrack = -1;
						autoPlayPending = false;
					} else if (autoPlayPending) {
						playTrack(0);
						autoPlayPending = false;
					}
				}
			}
			updateShuffleIndicator(getShuffleMode());
			updateRepeatIndicator(getRepeatMode());
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			serviceBound = false;
		}
	};


	/**
	 * Moves the local cursor, then takes the item from the adapter; without an adapter or an item
	 * nothing is sent. Otherwise the service gets this playlist, without auto-start, and the play
	 * action with the index. trackTitleView is cleared so the next refreshPlaybackUi rewrites the
	 * title. The method binds if not yet bound, and refreshes the controls otherwise.
	 */
	private void playTrack(int position) {
		if (this.playlist != null) {
			this.playlist.setCurrentIndex(position);
		}
		RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
		AudioItem item = null;
		if (adapter != null) {
			item = ((PlaylistAdapter) adapter).getItem(position);
		}
		if (item != null) {
			if (this.audioService != null) {
				this.audioService.setPlaylist(this.playlist);
				this.audioService.startIndex = 0;
				this.audioService.setAutoStart(false);
				Intent startIntent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
				startIntent.putExtra("com.mivorio.dev898491.app1027826.extra.TRACK_INDEX", position);
				this.startService(startIntent);
				trackTitleView = null;
				if (!this.serviceBound) {
					serviceBinding = true;
					this.bindService(startIntent, playerServiceConnection, Context.BIND_AUTO_CREATE);
				} else {
					refreshPlaybackUi();
				}
			}
		}
	}


	/**
	 * Always returns "audio_event".
	 */
	private static String getEventName() {
		String eventName = "Audio".toLowerCase();
		return eventName + "_event";
	}


	/**
	 * Negative indexes, such as a row without a position, are ignored.
	 */
	@Override
	public void onItemClick(int itemIndex) {
		if (itemIndex < 0) {
			return;
		}
		this.playTrack(itemIndex);
		getEventName();
		this.getActivityTitleForAnalytics();
	}


	/**
	 * Each entry's group id encodes the action and its item id encodes the track index;
	 * onContextItemSelected decodes both. Group 6 is track info, 1 ringtone (only on devices with
	 * a phone), 2 notification, 3 alarm and 4 share. Invalid indexes or a missing playlist add
	 * nothing.
	 */
	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int itemIndex) {
		if (this.playlist == null || ! this.playlist.isValidIndex(itemIndex)) {
			return;
		}
		AudioItem item = this.playlist.getItem(itemIndex);
		if (item != null) {
			menu.setHeaderTitle(item.title);
			menu.add(6, itemIndex, 0, R.string.audio_context_menu_track_info);
		} else {
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}
		if (this.showRingtoneOption && this.hasCellularPhone()) {
			menu.add(1, itemIndex, 0, R.string.audio_context_menu_ringtone);
		}
		if (this.showNotificationOption) {
			menu.add(2, itemIndex, 0, R.string.audio_context_menu_notification_sound);
		}
		if (this.showAlarmOption) {
			menu.add(3, itemIndex, 0, R.string.audio_context_menu_alarm_sound);
		}
		if (this.showShareOption) {
			menu.add(4, itemIndex, 0, R.string.audio_context_menu_share);
		}
	}


	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio589118_activity_title);
	}


	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}


	/**
	 * Decodes the action from the group id and the track index from the item id; id -1 and unknown
	 * groups go to super. Groups 1 to 3 start set-as-sound, asking for the write-settings grant
	 * first when it is missing. Group 4 shares, 6 fetches info, 11 to 13 and 19 manage cache
	 * downloads, 14 and 15 play, and 16 to 18 pause, stop or rewind only the service's current
	 * track of this playlist.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		boolean processedItem = false;
		int itemIndex = item.getItemId();
		if (itemIndex == -1) {
			return super.onContextItemSelected(item);
		}

		Playlist currentPlaylist = null;
		AudioItem audioItem = null;
		int groupId = item.getGroupId();
		switch (groupId) {
			default:
				return super.onContextItemSelected(item);
			case 1:
				if (this.showRingtoneOption) {
					// With the settings grant already held, the flow goes straight to the
					// storage-permission step.
					if (this.canWriteSettings()) {
						this.saveWithPermission(REQUEST_RINGTONE, itemIndex);
					} else {
						this.requestWriteSettingsPermission(REQUEST_RINGTONE, itemIndex);
					}
				}
				processedItem = true;
				break;
			case 2:
				if (this.showNotificationOption) {
					if (this.canWriteSettings()) {
						this.saveWithPermission(REQUEST_NOTIFICATION_SOUND, itemIndex);
					} else {
						this.requestWriteSettingsPermission(REQUEST_NOTIFICATION_SOUND, itemIndex);
					}
				}
				processedItem = true;
				break;
			case 3:
				if (this.showAlarmOption) {
					if (this.canWriteSettings()) {
						this.saveWithPermission(REQUEST_ALARM_SOUND, itemIndex);
					} else {
						this.requestWriteSettingsPermission(REQUEST_ALARM_SOUND, itemIndex);
					}
				}
				processedItem = true;
				break;
			case 4:
				if (this.showShareOption) {
					Intent intent = null;
					String shareCaption;
					if (this.playlist != null) {
						audioItem = this.playlist.getItem(itemIndex);
						if (audioItem != null) {
							shareCaption = this.getNowPlayingText(audioItem);
							if (shareCaption.length() == 0) {
								shareCaption = this.getString(R.string.listening_to, ColorUtils.getAppName(this, this.accentColorValue));
							}
							intent = new Intent();
							intent.setAction(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, shareCaption);
						} else {
							String message = this.getString(R.string.error_could_not_get_selected_item);
							Toast.makeText(this, message, Toast.LENGTH_LONG).show();
						}
					} else {
						String message = this.getString(R.string.error_no_playlist);
						Toast.makeText(this, message, Toast.LENGTH_LONG).show();
					}
					if (intent != null) {
						this.startActivity(intent);
					}
				}
				processedItem = true;
				break;
			case 6:
				if (this.playlist != null) {
					audioItem = this.playlist.getItem(itemIndex);
					if (audioItem != null) {
						this.pendingTrackInfoItem = audioItem;
						this.showDialog(Audio589118.DIALOG_GETTING_TRACK_INFO);
					}
				}
				processedItem = true;
				break;
			// Download and play: builds a PendingIntent for the service's play action that carries
			// the track index, playlist id, manager prefix, title and a nested PendingIntent to
			// reload the playlist. The cache service fires it once the download finishes. The
			// cache service is called directly when bound, otherwise reached through a DOWNLOAD
			// intent.
			case 11:
				// Download and Play Now
				if (this.playlist != null) {
					audioItem = this.playlist.getItem(itemIndex);
					if (audioItem != null) {
						// Only downloadable, non-live items are cached; live streams are skipped
						// silently.
						if (audioItem.isDownloadable() && !audioItem.source.isLive()) {
							// Each PendingIntent gets its own request code from IdGenerator,
							// because PendingIntents that differ only in extras are matched as the
							// same one, and flags 0 would reuse the old one with its stale extras.
							int requestCode = IdGenerator.next();
							currentPlaylist = this.playlist;
							String title = audioItem.title;
							Intent playIntent = new Intent("com.mivorio.dev898491.app1027826.audio.action.PLAY", null, this, AudioService.class);
							playIntent.putExtra("com.mivorio.dev898491.app1027826.extra.TRACK_INDEX", itemIndex);
							playIntent.putExtra("com.mivorio.dev898491.app1027826.extra.PLAYER_TYPE", 0);
							if (currentPlaylist != null) {
								playIntent.putExtra("com.mivorio.dev898491.app1027826.extra.PLAYLIST_ID", currentPlaylist.id);
							}
							playIntent.putExtra("com.mivorio.dev898491.app1027826.extra.PLAYLIST_MANAGER_PREFIX", Audio589118_PlaylistManager.getPrefix());
							if (title != null && ! title.isEmpty()) {
								playIntent.putExtra("com.mivorio.dev898491.app1027826.extra.TITLE", title);
							}
							Intent loadPlaylistIntent = Audio589118_PlaylistManager.createLoadIntent(this, "Audio589118_playlist.json");
							playIntent.putExtra("com.mivorio.dev898491.app1027826.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadPlaylistIntent, 0));

							PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
							if (pendingIntent != null) {
								if (this.audioCacheService != null) {
									this.audioCacheService.download(audioItem.url, false, true, pendingIntent);
								} else {
									Intent cacheIntent = new Intent("com.mivorio.dev898491.app1027826.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
									cacheIntent.putExtra("com.mivorio.dev898491.app1027826.extra.FROM_URI", audioItem.url);
									cacheIntent.putExtra("com.mivorio.dev898491.app1027826.extra.AUTOPLAY", true);
									cacheIntent.putExtra("com.mivorio.dev898491.app1027826.extra.AUTOPLAY_INTENT", pendingIntent);
									this.startService(cacheIntent);
								}
								getEventName();
								this.getActivityTitleForAnalytics();
							} else {
								String message = this.getString(R.string.error_unable_to_start_audio_service);
								Toast.makeText(this, message, Toast.LENGTH_LONG).show();
							}
						}
					}
				}
				processedItem = true;
				break;
			case 12:
				// Download Only
				if (this.playlist != null) {
					audioItem = this.playlist.getItem(itemIndex);
					if (audioItem != null) {
						if (audioItem.isDownloadable() && !audioItem.source.isLive()) {
							if (this.audioCacheService != null) {
								this.audioCacheService.downloadFile(audioItem.url);
							} else {
								Intent cacheIntent = new Intent("com.mivorio.dev898491.app1027826.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
								cacheIntent.putExtra("com.mivorio.dev898491.app1027826.extra.FROM_URI", audioItem.url);
								cacheIntent.putExtra("com.mivorio.dev898491.app1027826.extra.AUTOPLAY", false);
								this.startService(cacheIntent);
							}
						}
					}
				}
				processedItem = true;
				break;
			case 13:
				// Cancel Download
				if (this.playlist != null && this.audioCacheService != null) {
					audioItem = this.playlist.getItem(itemIndex);
					if (audioItem != null) {
						this.audioCacheService.cancelDownload(audioItem.url);
					}
				}
				processedItem = true;
				break;
			case 14:
			case 15:
				this.playTrack(itemIndex);
				getEventName();
				this.getActivityTitleForAnalytics();
				processedItem = true;
				break;
			case 16:
				if (this.audioService != null && this.playlist != null) {
					boolean isPlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
					// Pause and stop act only if this row is the current track of the playlist the
					// service holds, so a long press on another row cannot stop unrelated
					// playback.
					boolean isSameTrack = isPlaylist && this.playlist.isCurrentIndex(itemIndex);
					if (isSameTrack) {
						this.audioService.startIndex = 0;
						this.audioService.setAutoStart(false);
						Intent pauseIntent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
						this.startService(pauseIntent);
					}
				}
				processedItem = true;
				break;
			case 17:
				if (this.audioService != null && this.playlist != null) {
					boolean isPlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
					boolean isSameTrack = isPlaylist && this.playlist.isCurrentIndex(itemIndex);
					if (isSameTrack) {
						this.audioService.startIndex = 0;
						this.audioService.setAutoStart(false);
						Intent stopIntent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
						this.startService(stopIntent);
					}
				}
				processedItem = true;
				break;
			case 18:
				if (this.audioService != null && this.playlist != null) {
					boolean isPlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
					boolean isSameTrack = isPlaylist && this.playlist.isCurrentIndex(itemIndex);
					// For the current track, playback seeks to 0 and the cached progress is reset;
					// for any other row only the cached progress is reset, which needs the bound
					// cache service.
					if (isSameTrack) {
						this.audioService.startIndex = 0;
						this.audioService.setAutoStart(false);
						this.audioService.seekTo(0);
						if (this.audioCacheService != null) {
							this.audioCacheService.setItemProgress(this.playlist.urlAt(itemIndex), 0);
						}
						processedItem = true;
					} else {
						// this item is not current (or there is no current item in the service)
						if (this.audioCacheService != null) {
							this.audioCacheService.setItemProgress(this.playlist.urlAt(itemIndex), 0);
							processedItem = true;
						}
					}
					// The list is redrawn only if something was reset; processedItem is then
					// forced true, so the selection is consumed either way.
					if (processedItem) {
						RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				processedItem = true;
				break;
			case 19:
				// Delete Download
				if (this.playlist != null) {
					audioItem = this.playlist.getItem(itemIndex);
					if (audioItem != null) {
						if (this.audioCacheService != null) {
							this.audioCacheService.deleteFromCache(audioItem.url);
						} else {
							Intent cacheIntent = new Intent("com.mivorio.dev898491.app1027826.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
							cacheIntent.putExtra("com.mivorio.dev898491.app1027826.extra.FROM_URI", audioItem.url);
							this.startService(cacheIntent);
						}
					}
				}
				processedItem = true;
				break;
		}

		return processedItem;
	}


	// sync playlist if the service is active
	private void syncServicePlaylist(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist serviceList = audioService.getPlaylist();
			if (serviceList != null) {
				Playlist.prepare();
				if (!serviceList.matches(this.playlist)) {
					if (!serviceList.isSamePlaylist(newPlaylist)) {
						return;
					}
					int pos = serviceList.getCurrentIndex();
					if (pos == -1 || !AudioItem.areSame(serviceList.getItem(pos), audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							// try to find the "current" item by its id
							pos = newPlaylist.indexOf(currentItem);
							if (pos == -1) {
								// try to find the "current" item by its filename
								pos = newPlaylist.indexOfUrl(currentItem.url);
							}
						} else {
							// With no current item in the service, pos becomes -1 and the new
							// list's index is left unchanged.
							pos = -1;
						}
					}
					if (newPlaylist.isValidIndex(pos)) {
						newPlaylist.setCurrentIndex(pos);
					}
				}
				// The player state is copied so the new list reports the same playing or paused
				// state as the service.
				newPlaylist.playerState = audioService.getPlayerState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.startIndex = 0;
		}
	}


	/**
	 * LOADED and EXPANDED both adopt the manager's current playlist, reapply the stored modes,
	 * sync it into the service and refresh the list and indicators. LOADED also saves the
	 * playlist, refreshes the controls and restarts blinking when paused. EXPANDED stops the
	 * refresh animation. NOT_LOADED falls back to expanding from resources. An ERROR with
	 * ERROR_EXPANDING also stops the animation.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			String statusStr;
			if ("com.mivorio.dev898491.app1027826.Audio589118.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Worked out before the playlist field is replaced: true when the service holds no
				// playlist or the old one, in which case the service is handed the new list below.
				boolean playlistServiceSync = true;
				if (audioService == null || (audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist))) {
					playlistServiceSync = false;
				}
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist newPlaylist = Audio589118_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshPlaylistAdapter();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					savePlaylist();
					if (playlistServiceSync) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
					refreshPlaybackUi();
					if (audioService != null && isPlayingThisPlaylist() && audioService.getPlayerState() == AudioService.PlayerState.Paused) {
						if (blinkTimer != null) {
							blinkTimer.start();
						}
					}
				}
			} else if ("com.mivorio.dev898491.app1027826.Audio589118.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				expandPlaylist();
			} else if ("com.mivorio.dev898491.app1027826.Audio589118.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean playlistServiceSync = true;
				if (audioService == null || (audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist))) {
					playlistServiceSync = false;
				}
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist newPlaylist = Audio589118_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshPlaylistAdapter();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					if (playlistServiceSync) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
				}
				stopRefreshAnimation();
			} else if ("com.mivorio.dev898491.app1027826.Audio589118.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("com.mivorio.dev898491.app1027826.Audio589118.PlaylistManager.broadcast.ERROR".equals(action)) {
				statusStr = intent.getStringExtra("com.mivorio.dev898491.app1027826.PlaylistManager.extra.STATUS");
				if (statusStr != null) {
					// valueOf throws IllegalArgumentException if the status extra names no
					// PlaylistStatus constant.
					PlaylistStatus status = PlaylistStatus.valueOf(statusStr);
					switch (status) {
						case ERROR_EXPANDING:
							stopRefreshAnimation();
							break;
						case ERROR_LOADING:
							break;
						case ERROR_SAVING:
							break;
					}
				}
			}
		}
	}


	/**
	 * The playlist is published through the manager's static setter before the service starts,
	 * since the SAVE action carries only the file name and the manager must already hold the list.
	 */
	private void savePlaylist() {
		Intent saveIntent = new Intent("com.mivorio.dev898491.app1027826.Audio589118.PlaylistManager.action.SAVE", null, this, Audio589118_PlaylistManager.class);
		saveIntent.putExtra("com.mivorio.dev898491.app1027826.PlaylistManager.extra.FILENAME", "Audio589118_playlist.json");
		Audio589118_PlaylistManager.setCurrentPlaylist(this.playlist);
		this.startService(saveIntent);
	}


	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}


	/**
	 * Creates the adapter the first time and afterwards only swaps its playlist. It scrolls to the
	 * row index stored by savePlaybackState, then handles pending auto-play when both the playlist
	 * and the service exist. The explicit track plays only if the service is stopped, or paused on
	 * another playlist; autoPlayTrack is cleared either way. With nothing pending it returns
	 * before clearing autoPlayPending.
	 */
	private void refreshPlaylistAdapter() {
		if (this.recyclerView == null) {
			return;
		}
		if (this.recyclerView.getAdapter() == null) {
			PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio589118);
			this.recyclerView.setAdapter(adapter);
		} else {
			RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
			if (adapter != null) {
				((PlaylistAdapter) adapter).setPlaylist(this.playlist);
			}
		}
		SharedPreferences preferences = this.getPreferences(MODE_PRIVATE);
		if (preferences != null) {
			int index = preferences.getInt(Audio589118.CURRENT_LIST_INDEX, 0);
			if (this.layoutManager != null) {
				this.layoutManager.scrollToPosition(index);
			}
		}
		if (this.playlist != null && this.audioService != null) {
			if (this.autoPlayTrack >= 0) {
				boolean playlistServiceSync = this.playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !playlistServiceSync)) {
					playTrack(this.autoPlayTrack);
				}
				this.autoPlayTrack = -1;
			} else if (this.autoPlayPending) {
				boolean playlistServiceSync = this.playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !playlistServiceSync)) {
					playTrack(0);
				}
			} else {
				return;
			}
			this.autoPlayPending = false;
		}
	}


	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}


	@Override
	protected boolean isDetailActivity() {
		return false;
	}


	@Override
	protected boolean isParentReachable() {
		// Delegates to the shared helper with the "material" key.
		return Audio589118.mivorioHelper.isReachable(this, "material");
	}


	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}


	@Override
	public String[] getParentClassNamesArray() {
		return this.getResources().getStringArray(R.array.activity_000_classes);
	}


	/**
	 * Named preferences file for the shuffle and repeat modes, apart from the per-activity store
	 * used for scroll and playback state.
	 */
	private SharedPreferences getPrefs() {
		return this.getSharedPreferences(Audio589118.PREFS_NAME, MODE_PRIVATE);
	}


	/**
	 * Reads the stored mode name with OFF as default. valueOf throws on an unknown name and never
	 * returns null, so the fallbacks to the playlist, the service and OFF are reached only when
	 * getPrefs returns null.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode result = null;
		SharedPreferences prefs = this.getPrefs();
		String repeatModeStr = null;
		if (prefs != null) {
			repeatModeStr = prefs.getString(Audio589118.REPEAT_MODE_KEY, Audio589118.DEFAULT_REPEAT_MODE.name());
			result = Playlist.RepeatMode.valueOf(repeatModeStr);
		}
		if (result == null) {
			if (this.playlist != null) {
				result = this.playlist.repeatMode;
			} else if (this.audioService != null) {
				result = this.audioService.getRepeatMode();
			} else {
				result = Playlist.RepeatMode.OFF;
			}
		}
		return result;
	}


	/**
	 * Same scheme as getRepeatMode, with SEQUENTIAL as default and the same fallback order.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode result = null;
		SharedPreferences prefs = this.getPrefs();
		String shuffleModeStr = null;
		if (prefs != null) {
			shuffleModeStr = prefs.getString(Audio589118.PLAYLIST_MODE_KEY, Audio589118.DEFAULT_SHUFFLE_MODE.name());
			result = Playlist.ShuffleMode.valueOf(shuffleModeStr);
		}
		if (result == null) {
			if (this.playlist != null) {
				result = this.playlist.shuffleMode;
			} else if (this.audioService != null) {
				result = this.audioService.getShuffleMode();
			} else {
				result = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return result;
	}


	/**
	 * Commits the first fully visible row, or 0 when none is fully visible, together with the
	 * playlist's player state and current index. commit writes synchronously, so the values are on
	 * disk before onPause returns.
	 */
	private void savePlaybackState() {
		if (this.layoutManager != null) {
			int position = this.layoutManager.findFirstCompletelyVisibleItemPosition();
			if (position == -1) {
				position = 0;
			}
			SharedPreferences preferences = this.getPreferences(MODE_PRIVATE);
			if (preferences != null) {
				SharedPreferences.Editor editor = preferences.edit();
				if (editor != null) {
					editor.putInt(Audio589118.CURRENT_LIST_INDEX, position);
					if (this.playlist != null) {
						editor.putString(Audio589118.PLAYER_STATE, this.playlist.playerState.name());
						editor.putInt(Audio589118.CURRENT_POSITION, this.playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}


	@Override
	protected void onPause() {
		super.onPause();
		this.savePlaybackState();
		this.retainingInstance = false;
	}


	@Override
	protected void onStart() {
		super.onStart();
		this.playerType = PodcastPreferences.getPlayerType(this);
		if (! this.serviceBound && ! this.serviceBinding) {
			this.serviceBinding = true;
			// BIND_AUTO_CREATE creates the service if it is not running; the connection callback
			// then finishes setup.
			Intent startIntent = new Intent("com.mivorio.dev898491.app1027826.audio.action.START", null, this, AudioService.class);
			startIntent.putExtra("com.mivorio.dev898491.app1027826.extra.PLAYER_TYPE", 0);
			this.bindService(startIntent, Audio589118.this.playerServiceConnection, Context.BIND_AUTO_CREATE);
		}
		if (this.audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev898491.app1027826.broadcast.STATE_CHANGED");
			filter.addAction("com.mivorio.dev898491.app1027826.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev898491.app1027826.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev898491.app1027826.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev898491.app1027826.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			this.audioServiceReceiver = new AudioServiceReceiver();
			broadcastManager.registerReceiver(audioServiceReceiver, filter);
		}
		if (this.setRingtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev898491.app1027826.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.mivorio.dev898491.app1027826.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			this.setRingtoneReceiver = new SetRingtoneReceiver();
			broadcastManager.registerReceiver(setRingtoneReceiver, filter);
		}

		if (this.playlistManagerReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev898491.app1027826.Audio589118.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev898491.app1027826.Audio589118.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev898491.app1027826.Audio589118.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev898491.app1027826.Audio589118.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev898491.app1027826.Audio589118.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			this.playlistManagerReceiver = new PlaylistManagerReceiver();
			broadcastManager.registerReceiver(this.playlistManagerReceiver, filter);
		}

		this.refreshPlaybackUi();
	}


	/**
	 * Reconciles the cache records of every playlist item with the files on disk and with the
	 * service's playing state, in the background; the loop stops early once cancelled.
	 * onPostExecute redraws the list only when something changed and the task was not cancelled.
	 * The activity field must be set before execute, since every method dereferences it.
	 */
	final class CacheSyncTask extends AsyncTask {
		Audio589118 activity;

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(Object result) {
			Boolean hasChanges = (Boolean) result;
			if (! this.isCancelled() && hasChanges) {
				if (this.activity.recyclerView != null) {
					RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
		}

		@Override
		protected final Object doInBackground(Object[] args) {
			boolean hasChanges = false;
			if (this.activity.playlist != null && this.activity.audioCacheService != null) {
				boolean diskCache = CachePrefs.isDiskCacheEnabled();
				boolean autoCache = CachePrefs.isAutoDownloadEnabled();
				if (this.activity.audioService != null) {
					boolean isCurrentList = this.activity.playlist.isSamePlaylist(this.activity.audioService.getPlaylist());
					// When another playlist is playing, the empty item is used so no row counts as
					// current.
					AudioItem currentItem = isCurrentList ? this.activity.audioService.getCurrentItem() : AudioItem.empty();
					int playlistCount = this.activity.playlist.size();
					for (int i = 0; i < playlistCount && ! this.isCancelled(); i++) {
						AudioItem item = this.activity.playlist.getItem(i);
						if (item != null) {
							String filename = item.url;
							boolean isCurrentItem = item.isSameAs(currentItem);
							// may have downloads to update
							if (this.activity.audioCacheService.hasItem(filename)) {
								CacheItem cacheItem = this.activity.audioCacheService.getCacheItem(filename);
								// A downloaded flag whose file is missing, or any flagged file
								// while the disk cache is off, gets its flag cleared.
								if (cacheItem.downloaded) {
									boolean itemExists = diskCache && this.activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(this.activity.audioCacheService.getFilePath(cacheItem.fileName)).exists();
									if (! itemExists) {
										this.activity.audioCacheService.setItemFlag(filename, false);
										hasChanges = true;
									}
								} else {
									// A DOWNLOADED state without the flag is repaired: the flag is
									// set if the file exists, otherwise the state drops to NONE.
									if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
										boolean fileExists = diskCache && this.activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(this.activity.audioCacheService.getFilePath(cacheItem.fileName)).exists();
										if (fileExists) {
											this.activity.audioCacheService.setItemFlag(filename, true);
										} else {
											this.activity.audioCacheService.setItemStatus(filename, CacheItem.CacheState.NONE);
										}
										hasChanges = true;
									}
								}
								CacheItem.CacheState state = cacheItem.state;
								// Queued downloads are restarted only when auto-download is
								// enabled, and only for downloadable, non-live items.
								if (autoCache && state == CacheItem.CacheState.QUEUED) {
									// queued download restart
									if (item.isDownloadable() && !item.source.isLive()) {
										this.activity.audioCacheService.downloadFile(item.url);
									}
								} else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
									// Rows still marked as playing or streaming but no longer
									// current are reset to STOPPED.
									if (!isCurrentList || !isCurrentItem) {
										this.activity.audioCacheService.setItemStatus(filename, CacheItem.CacheState.STOPPED);
										hasChanges = true;
									}
								}
							}
							// The current row is marked STREAMING, PLAYING or PAUSED from the
							// service; in any other state continue skips it without counting a
							// change.
							if (isCurrentList && isCurrentItem) {
								if (this.activity.audioService.isPlaying()) {
									if (this.activity.audioService.isStreaming()) {
										this.activity.audioCacheService.setItemStatus(filename, CacheItem.CacheState.STREAMING);
									} else {
										this.activity.audioCacheService.setItemStatus(filename, CacheItem.CacheState.PLAYING);
									}
								} else if (this.activity.audioService.isPaused()) {
									this.activity.audioCacheService.setItemStatus(filename, CacheItem.CacheState.PAUSED);
								} else {
									continue;
								}
								hasChanges = true;
							}
						}
					}
				} else {
					// Without a service, only the disk and flag checks run; no playing states are
					// touched.
					int playlistCount = this.activity.playlist.size();
					for (int i = 0; i < playlistCount && ! this.isCancelled(); i++) {
						AudioItem item = this.activity.playlist.getItem(i);
						if (item != null) {
							String filename = item.url;
							// may have downloads to update
							if (this.activity.audioCacheService.hasItem(filename)) {
								CacheItem cacheItem = this.activity.audioCacheService.getCacheItem(filename);
								if (cacheItem.downloaded) {
									boolean itemExists = diskCache && this.activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(this.activity.audioCacheService.getFilePath(cacheItem.fileName)).exists();
									if (! itemExists) {
										this.activity.audioCacheService.setItemFlag(filename, false);
										hasChanges = true;
									}
								} else {
									if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
										boolean fileExists = diskCache && this.activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(this.activity.audioCacheService.getFilePath(cacheItem.fileName)).exists();
										if (fileExists) {
											this.activity.audioCacheService.setItemFlag(filename, true);
										} else {
											this.activity.audioCacheService.setItemStatus(filename, CacheItem.CacheState.NONE);
										}
										hasChanges = true;
									}
								}
							}
						}
					}
				}
			}
			return new Boolean(hasChanges);
		}
	}


	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!"com.mivorio.dev898491.app1027826.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"com.mivorio.dev898491.app1027826.SetRingtoneService.ERROR".equals(action);
			}
		}
	}


	/**
	 * Does nothing when the seek bar is not in the layout. If the service is missing or holds
	 * another playlist, the controls are reset to idle: bar disabled at 0, play button, "0:00"
	 * twice, the no_track title, no blinking, and the list redrawn. Otherwise the bar is enabled
	 * and filled from the service, the one-second updater is started while playing, and a seek
	 * listener is installed on every call.
	 */
	private void refreshPlaybackUi() {
		this.seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (this.seekBar == null) {
			return;
		}
		if (this.audioService == null || (! this.isPlayingThisPlaylist())) {
			this.seekBar.setEnabled(false);
			this.seekBar.setProgress(0);
			this.updatePlayPauseButtons(false);
			this.setTimeCurrent("0:00");
			this.setTimeTotal("0:00");
			this.setTrackTitle(this.getString(R.string.no_track));
			this.stopBlinking();
			RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}
		} else {
			this.seekBar.setEnabled(true);
			if (this.audioService.hasTrack()) {
				this.seekBar.setMax(this.audioService.getDuration());
				// The title is rewritten only when the view was not yet cached, or the status is
				// empty or still the no_track placeholder, so an error or stream title already
				// shown is kept.
				if (this.trackTitleView == null || this.statusText == null || this.statusText.equals(this.getString(R.string.no_track))) {
					this.setTrackTitle(this.audioService.getNowPlayingText());
				}
				int progress = this.audioService.getPosition();
				// -1 from the service means the position is unknown and is shown as 0 and "0:00";
				// the duration is handled the same way below.
				if (progress != -1) {
					this.seekBar.setProgress(progress);
					this.setTimeCurrent(TimeFormat.format(progress));
				} else {
					this.seekBar.setProgress(0);
					this.setTimeCurrent("0:00");
				}
				int maxProgress = this.audioService.getDuration();
				if (maxProgress != -1) {
					this.setTimeTotal(TimeFormat.format(maxProgress));
				} else {
					this.setTimeTotal("0:00");
				}
				if (this.audioService.isPlaying()) {
					this.seekBar.postDelayed(seekBarUpdater, 1000);
				}
			} else {
				this.seekBar.setProgress(0);
			}
			this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				@Override
				public void onStartTrackingTouch(SeekBar seekBar) {}

				@Override
				public void onStopTrackingTouch(SeekBar seekBar) {}

				@Override
				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
					// Only user drags seek; programmatic setProgress calls from the updater also
					// reach here and are ignored. The label follows the thumb even when the
					// service holds another playlist, but only this playlist's playback is moved.
					if (fromUser) {
						if (audioService != null) {
							if (isPlayingThisPlaylist()) {
								audioService.seekTo(progress);
							}
							Audio589118.this.setTimeCurrent(TimeFormat.format(progress));
						}
					}
				}
			});

			this.updatePlayPauseButtons(this.audioService.isPlaying());
		}
	}


	// music controls etc.
	private TextView trackTitleView;
	/**
	 * Polls the service once per second and re-posts itself only while it is playing, so the chain
	 * ends by itself on pause or stop and refreshPlaybackUi starts a new one.
	 */
	private Runnable seekBarUpdater = new Runnable() {
		@Override
		public void run() {
			if (audioService != null && seekBar != null) {
				int progress = audioService.getPosition();
				if (progress != -1) {
					seekBar.setProgress(progress);
					setTimeCurrent(TimeFormat.format(progress));
				} else {
					seekBar.setProgress(progress);
					setTimeCurrent("0:00");
				}
				if (audioService.isPlaying()) {
					seekBar.postDelayed(this, 1000);
				}
			}
		}
	};

	private TextView timeCurrentView;
	/**
	 * Each tick flips the current-time label between visible and invisible; it is started when
	 * playback pauses and stopped by stopBlinking.
	 */
	private BlinkController blinkTimer = new BlinkController(new Runnable() {
		@Override
		public void run() {
			if (Audio589118.this.timeCurrentView != null) {
				if (Audio589118.this.blinkVisible) {
					Audio589118.this.timeCurrentView.setVisibility(View.VISIBLE);
				} else {
					Audio589118.this.timeCurrentView.setVisibility(View.INVISIBLE);
				}
				Audio589118.this.blinkVisible = !Audio589118.this.blinkVisible;
			}
		}
	});


	/**
	 * Ignores every broadcast unless the service holds this playlist. STATE_CHANGED updates the
	 * buttons, blinking and title for the new state and redraws the list. POSITION_CHANGED moves
	 * the bar to the seek position. NOW_PLAYING_TEXT_CHANGED replaces the title, using no_track
	 * for empty text. ERROR shows its message in the title.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (! isPlayingThisPlaylist()) {
				return;
			}
			if ("com.mivorio.dev898491.app1027826.broadcast.STATE_CHANGED".equals(action)) {
				String stateString = intent.getStringExtra("com.mivorio.dev898491.app1027826.extra.STATE");
				intent.getIntExtra("com.mivorio.dev898491.app1027826.extra.PLAYER_TYPE", 0);
				// valueOf throws if the state extra is missing or names no PlayerState constant.
				AudioService.PlayerState state = AudioService.PlayerState.valueOf(stateString);
				switch (state) {
					case Paused:
						Audio589118.this.updatePlayPauseButtons(false);
						if (blinkTimer != null) {
							blinkTimer.start();
						}
						break;
					case Playing:
						refreshPlaybackUi();
						Audio589118.this.updatePlayPauseButtons(true);
						Audio589118.this.stopBlinking();
						break;
					case Stopped:
						if (seekBar == null) {
							seekBar = (SeekBar) Audio589118.this.findViewById(R.id.seekbar);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setTimeCurrent("0:00");
						Audio589118.this.updatePlayPauseButtons(false);
						Audio589118.this.stopBlinking();
						// On stop the title is blanked, unless it already shows the no_track
						// placeholder.
						if (statusText != null && !statusText.equals(Audio589118.this.getString(R.string.no_track))) {
							Audio589118.this.setTrackTitle("");
						}
						break;
					case Preparing:
						if (Audio589118.this.audioService != null) {
							Audio589118.this.setTrackTitle(Audio589118.this.audioService.getNowPlayingText());
						}
						Audio589118.this.updatePlayPauseButtons(true);
						Audio589118.this.stopBlinking();
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						Audio589118.this.setTimeCurrent("0:00");
						break;
				}
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.mivorio.dev898491.app1027826.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					int position = intent.getIntExtra("com.mivorio.dev898491.app1027826.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setTimeCurrent(TimeFormat.format(position));
				}
			} else if ("com.mivorio.dev898491.app1027826.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String nowPlayingText = intent.getStringExtra("com.mivorio.dev898491.app1027826.extra.NOW_PLAYING_TEXT");
				if (nowPlayingText == null || nowPlayingText.length() == 0) {
					nowPlayingText = Audio589118.this.getString(R.string.no_track);
				} else if (Audio589118.this.audioService != null && Audio589118.this.audioService.getPlayerState() == AudioService.PlayerState.Stopped && Audio589118.this.statusText != null && (! Audio589118.this.statusText.equals(Audio589118.this.getString(R.string.no_track)))) {
					nowPlayingText = "";
				}
				Audio589118.this.setTrackTitle(nowPlayingText);
			} else if ("com.mivorio.dev898491.app1027826.broadcast.TRACK_CHANGED".equals(action)) {
			} else if ("com.mivorio.dev898491.app1027826.broadcast.ERROR".equals(action)) {
				String errorMessage = intent.getStringExtra("com.mivorio.dev898491.app1027826.extra.ERROR_MESSAGE");
				if (errorMessage != null) {
					Audio589118.this.setTrackTitle(errorMessage);
				}
			}
		}
	}
	private CacheBinding.StatusListener cacheStatusListener;
	/**
	 * On connect, takes the cache service from the binder, switches it to the shared cache file,
	 * then merges in and deletes this screen's own cache file.
	 */
	private ServiceConnection cacheServiceConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
			cacheServiceBound = true;
			audioCacheService.switchToFile("audio_cache.dat");
			audioCacheService.mergeAndDelete("Audio589118_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			cacheServiceBound = false;
			cacheStatusListener = null;
		}
	};


	@Override
	protected void onStop() {
		super.onStop();
		if (this.playlistExpandable && ! Audio589118_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}
		if (this.cacheSyncTask != null) {
			this.cacheSyncTask.cancel(true);
			this.cacheSyncTask = null;
		}
		if (this.serviceBound || this.serviceBinding) {
			this.unbindService(playerServiceConnection);
			this.serviceBound = false;
			this.serviceBinding = false;
		}
		if (audioServiceReceiver != null) {
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (this.setRingtoneReceiver != null) {
			broadcastManager.unregisterReceiver(this.setRingtoneReceiver);
			this.setRingtoneReceiver = null;
		}
		if (this.playlistManagerReceiver != null) {
			broadcastManager.unregisterReceiver(this.playlistManagerReceiver);
			this.playlistManagerReceiver = null;
		}
		this.trackTitleView = null;
		this.seekBar = null;
		this.stopRefreshAnimation();
	}


	@Override
	protected void onToolbarSwatchReady(int swatchColor, int titleColor) {
		if (swatchColor != -1) {
			this.toolbarColor = swatchColor;
			LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
			if (controls != null) {
				controls.setBackgroundColor(this.toolbarColor);
			}
		}
		this.applyThemeColors(titleColor);
	}


	@Override
	protected void onUserLeaveHint() {
	}


	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}


	/**
	 * If the refresh item exists its action view is expanded now; otherwise refreshAnimating
	 * records the request for onCreateOptionsMenu to carry out.
	 */
	private void startRefreshAnimation() {
		if (this.refreshMenuItem != null) {
			MenuItemCompat.expandActionView(this.refreshMenuItem);
			this.refreshAnimating = false;
		} else {
			this.refreshAnimating = true;
		}
	}


	/**
	 * Clears the request flag even when there is no menu item, so a later menu creation does not
	 * start a stale animation.
	 */
	private void stopRefreshAnimation() {
		if (this.refreshMenuItem != null) {
			MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		this.refreshAnimating = false;
	}


	/**
	 * statusText records the last text even when the view is missing; refreshPlaybackUi and the
	 * receivers compare it with no_track, and it is saved in the bundle.
	 */
	private void setTrackTitle(String title) {
		this.statusText = title;
		if (this.trackTitleView == null) {
			this.trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (this.trackTitleView != null) {
			this.trackTitleView.setText(title);
		}
	}


	/**
	 * Runs only when the time view is cached; it forces the label visible so a stop in mid-blink
	 * does not leave it hidden.
	 */
	private void stopBlinking() {
		if (this.blinkTimer != null && this.timeCurrentView != null) {
			this.blinkTimer.stop();
			this.timeCurrentView.setVisibility(View.VISIBLE);
		}
	}


	private SeekBar seekBar;
	private TextView timeTotalView;
	/**
	 * Both time setters look up their view once and cache it; nothing is shown when the layout
	 * lacks the view.
	 */
	private void setTimeTotal(String timeContent) {
		if (this.timeTotalView == null) {
			this.timeTotalView = (TextView) findViewById(R.id.time_total);
		}
		if (this.timeTotalView != null) {
			this.timeTotalView.setText(timeContent);
		}
	}


	private void setTimeCurrent(String timeContent) {
		if (this.timeCurrentView == null) {
			this.timeCurrentView = (TextView) findViewById(R.id.time_current);
		}
		if (this.timeCurrentView != null) {
			this.timeCurrentView.setText(timeContent);
		}
	}


	/**
	 * Publishes a playlist built without tracks, carrying the storage key, load mode, stored modes
	 * and class-name id, through the manager's static setter, then starts the EXPAND action. The
	 * action carries the four resource-array ids, the file name and save-after-expanding. The
	 * application context keeps the intent independent of this activity instance. The result
	 * arrives as PLAYLIST_EXPANDED or ERROR, which stop the refresh animation started here.
	 */
	private void expandPlaylist() {
		Intent expandIntent = new Intent("com.mivorio.dev898491.app1027826.Audio589118.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio589118_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.storageKey = "Audio589118/playlist_1027826_898491_589118";
		expander.loadMode = Playlist.LoadMode.AUTOMATIC;
		expander.shuffleMode = this.getShuffleMode();
		expander.repeatMode = this.getRepeatMode();
		expander.playlistId = this.getClass().getName();
		Audio589118_PlaylistManager.setCurrentPlaylist(expander.build());
		expandIntent.putExtra("com.mivorio.dev898491.app1027826.PlaylistManager.extra.FILES_RES_ID", R.array.Audio589118_track_files);
		expandIntent.putExtra("com.mivorio.dev898491.app1027826.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio589118_track_titles);
		expandIntent.putExtra("com.mivorio.dev898491.app1027826.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio589118_track_descriptions);
		expandIntent.putExtra("com.mivorio.dev898491.app1027826.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio589118_track_types);
		expandIntent.putExtra("com.mivorio.dev898491.app1027826.PlaylistManager.extra.FILENAME", "Audio589118_playlist.json");
		expandIntent.putExtra("com.mivorio.dev898491.app1027826.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		this.startService(expandIntent);
		this.startRefreshAnimation();
	}

}
