package com.mivorio.dev898491.app1027826;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.lang.ref.WeakReference;

/**
 * Plays a screen's playlist: bundled files from the assets, remote files and live streams through a
 * MediaPlayer. The screens start it with its actions, bind to it for its state and listen to its local
 * broadcasts. While it plays it shows a notification and holds the audio focus.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener,
		MediaPlayer.OnErrorListener, MediaPlayer.OnSeekCompleteListener, MediaPlayer.OnInfoListener {

	public enum PlayerState { Preparing, Playing, Paused, Stopped }

	/**
	 * CanDuck keeps playing at DUCK_VOLUME.
	 */
	enum FocusState { NoFocus, CanDuck, Focused }

	static final String ACTION_START = "com.mivorio.dev898491.app1027826.audio.action.START";
	static final String ACTION_PLAY = "com.mivorio.dev898491.app1027826.audio.action.PLAY";
	static final String ACTION_PAUSE = "com.mivorio.dev898491.app1027826.audio.action.PAUSE";
	static final String ACTION_STOP = "com.mivorio.dev898491.app1027826.audio.action.STOP";
	static final String ACTION_NEXT = "com.mivorio.dev898491.app1027826.audio.action.NEXT";
	static final String ACTION_PREVIOUS = "com.mivorio.dev898491.app1027826.audio.action.PREVIOUS";
	static final String ACTION_REWIND = "com.mivorio.dev898491.app1027826.audio.action.REWIND";

	static final String EXTRA_TRACK_INDEX = "com.mivorio.dev898491.app1027826.extra.TRACK_INDEX";
	static final String EXTRA_PLAYER_TYPE = "com.mivorio.dev898491.app1027826.extra.PLAYER_TYPE";
	static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev898491.app1027826.extra.PLAYLIST_ID";
	static final String EXTRA_TITLE = "com.mivorio.dev898491.app1027826.extra.TITLE";
	static final String EXTRA_PLAYLIST_MANAGER_PREFIX = "com.mivorio.dev898491.app1027826.extra.PLAYLIST_MANAGER_PREFIX";
	static final String EXTRA_PLAYLIST_LOAD_INTENT = "com.mivorio.dev898491.app1027826.extra.PLAYLIST_LOAD_INTENT";
	static final String EXTRA_STATE = "com.mivorio.dev898491.app1027826.extra.STATE";
	static final String EXTRA_SEEK_POSITION = "com.mivorio.dev898491.app1027826.extra.SEEK_POSITION";
	static final String EXTRA_NOW_PLAYING_TEXT = "com.mivorio.dev898491.app1027826.extra.NOW_PLAYING_TEXT";
	static final String EXTRA_ERROR_MESSAGE = "com.mivorio.dev898491.app1027826.extra.ERROR_MESSAGE";

	static final String BROADCAST_STATE_CHANGED = "com.mivorio.dev898491.app1027826.broadcast.STATE_CHANGED";
	static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = "com.mivorio.dev898491.app1027826.broadcast.NOW_PLAYING_TEXT_CHANGED";
	static final String BROADCAST_POSITION_CHANGED = "com.mivorio.dev898491.app1027826.broadcast.POSITION_CHANGED";
	static final String BROADCAST_TRACK_CHANGED = "com.mivorio.dev898491.app1027826.broadcast.TRACK_CHANGED";
	static final String BROADCAST_ERROR = "com.mivorio.dev898491.app1027826.broadcast.ERROR";

	private static final String CHANNEL_ID = "playback";
	/**
	 * Ducking plays both channels at 20% of full volume.
	 */
	private static final float DUCK_VOLUME = 0.2f;

	// The running service, for the playlist managers' static callbacks
	private static volatile WeakReference<AudioService> running = new WeakReference<AudioService>(null);

	/** Track to play once a playlist requested by a PLAY intent has been loaded. */
	public int startIndex = 0;
	private boolean autoStart = false;
	/**
	 * Set while a playlist load is outstanding; only a loaded playlist with this id is played.
	 */
	private String pendingPlaylistId = null;
	private BroadcastReceiver loadFailureReceiver = null;

	PlayerState playbackState = PlayerState.Stopped;
	FocusState focusState = FocusState.NoFocus;
	FocusListener focusListener = null;
	PlaybackControls playbackControls = null;

	private final Handler handler = new Handler(Looper.getMainLooper());
	private final BroadcastReceiver noisyReceiver = new NoisyReceiver();
	private AudioFocusRequest audioFocusRequest = null;
	private MediaPlayer player = null;
	/**
	 * True from onPrepared until releasePlayer; hasTrack, getPosition and seekTo depend on it.
	 */
	private boolean prepared = false;
	/**
	 * Set only when a focus loss paused playback; any pause(true) or stop clears it.
	 */
	private boolean resumeOnFocusGain = false;
	private Playlist playlist = null;
	private AudioItem currentItem = null;
	private String nowPlayingText = "";
	/**
	 * Sent with every broadcast; kept from the last intent that carried it.
	 */
	private int playerType = 0;

	/*
	 * Actions (the soundboard has its own)
	 */

	public String getPlayAction() {
		return ACTION_PLAY;
	}

	public String getPauseAction() {
		return ACTION_PAUSE;
	}

	public String getStopAction() {
		return ACTION_STOP;
	}

	public String getNextAction() {
		return ACTION_NEXT;
	}

	public String getPrevAction() {
		return ACTION_PREVIOUS;
	}

	/** The action that skips the current track: here the next-track action. */
	public String getSkipAction() {
		return getNextAction();
	}

	/** The action that plays the current track again from its start. */
	public String getRewindAction() {
		return ACTION_REWIND;
	}

	/*
	 * Defaults the soundboard overrides
	 */

	int getStreamType() {
		return AudioManager.STREAM_MUSIC;
	}

	int getNotificationId() {
		return 1;
	}

	AudioAttributes getAudioAttributes() {
		return new AudioAttributes.Builder().setLegacyStreamType(getStreamType()).build();
	}

	AudioFocusRequest getFocusRequest() {
		// Built once and cached, so the abandon passes the same request object that was granted.
		// focusListener must already be set, as onCreate does, or a null listener is built in.
		if (audioFocusRequest == null) {
			audioFocusRequest = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
					.setAudioAttributes(getAudioAttributes())
					.setOnAudioFocusChangeListener(focusListener)
					.build();
		}
		return audioFocusRequest;
	}

	void requestFocus() {
		// A refused request leaves focusState as it was; onPlaybackStarted still starts the
		// player.
		if (focusState != FocusState.Focused && focusListener != null) {
			boolean granted = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
					? focusListener.requestAudioFocus(getFocusRequest())
					: focusListener.requestAudioFocus(getStreamType());
			if (granted) {
				focusState = FocusState.Focused;
			}
		}
	}

	void abandonFocus() {
		if (focusListener != null) { // also after a focus loss: the request stays held until abandoned
			boolean done = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
					? focusListener.abandonAudioFocus(getFocusRequest())
					: focusListener.abandonAudioFocus();
			// The state resets only when the system confirms the abandon.
			if (done) {
				focusState = FocusState.NoFocus;
			}
		}
	}

	/** The current track has ended: go on as the repeat and shuffle modes say. */
	protected void onPlaybackCompleted() {
		if (playlist != null && playlist.advance(Playlist.AdvanceReason.COMPLETED)) {
			playTrack(playlist.getCurrentIndex());
		} else {
			stopPlayback();
		}
	}

	protected void onSourceChanged(String url) {
		onTrackEvent(BROADCAST_TRACK_CHANGED, 0);
	}

	/** Buffering is over: the screens refresh their controls. */
	protected void onBufferingEnd() {
		// Re-broadcasts the unchanged state so the screens redraw.
		setPlaybackState(playbackState);
	}

	/** Applies the audio focus: pauses when lost, lowers the volume when ducking, resumes when regained. */
	protected void onFocusChanged() {
		if (focusState == FocusState.NoFocus) {
			if (playbackState == PlayerState.Playing) {
				// pause(false) keeps the focus request, so a later regain resumes playback.
				pause(false);
				resumeOnFocusGain = true;
			}
			return;
		}
		// The volume can only be set on a prepared player.
		if (player != null && prepared) {
			float volume = focusState == FocusState.CanDuck ? DUCK_VOLUME : 1.0f;
			player.setVolume(volume, volume);
		}
		if (focusState == FocusState.Focused && resumeOnFocusGain && playbackState == PlayerState.Paused) {
			resumeOnFocusGain = false;
			resume();
		}
	}

	/** Tells the screens of an event of the track at a position. */
	protected void onTrackEvent(String action, long position) {
		Intent intent = new Intent(action);
		intent.putExtra(EXTRA_SEEK_POSITION, (int) position);
		intent.putExtra(EXTRA_PLAYER_TYPE, playerType);
		broadcast(intent);
	}

	protected void onSeekComplete() {
		onTrackEvent(BROADCAST_POSITION_CHANGED, getPosition());
	}

	/*
	 * Service binder and lifecycle
	 */

	@Override
	public IBinder onBind(Intent intent) {
		return new ServiceBinder<AudioService>(this);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		running = new WeakReference<AudioService>(this);
		focusListener = new FocusListener(this);
		playbackControls = new PlaybackControls(this);
		registerReceiver(noisyReceiver, new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
	}

	@Override
	public void onDestroy() {
		releasePlayer();
		abandonFocus();
		unregisterReceiver(noisyReceiver);
		setLoadFailureReceiver(null);
		// Only this instance clears the reference, so a newer service's entry is never wiped.
		if (running.get() == this) {
			running = new WeakReference<AudioService>(null);
		}
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			// An intent without the extra keeps the current player type.
			playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
			if (getPlayAction().equals(action)) {
				restartIfPlaying(intent);
			} else if (getPauseAction().equals(action)) {
				pause(true);
			} else if (getStopAction().equals(action)) {
				stopPlayback();
			} else if (getNextAction().equals(action)) {
				skipTrack();
			} else if (getPrevAction().equals(action)) {
				previousTrack();
			} else if (getRewindAction().equals(action)) {
				rewindTrack();
			}
		}
		// The service is not restarted after the system kills it.
		return START_NOT_STICKY;
	}

	/*
	 * Requests
	 */

	/**
	 * Plays the track the intent names (its TRACK_INDEX, else the playlist's current one): from its start
	 * when it is already playing, from where it was when it is paused. A PLAY intent for a playlist this
	 * service doesn't hold (a finished download starts it) first has the playlist loaded.
	 */
	void restartIfPlaying(Intent intent) {
		// A data URI wins over the playlist extras.
		if (intent.getData() != null) {
			setUrl(intent);
			return;
		}
		int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
		String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
		// A different or missing playlist is loaded first; playback waits for takeLoadedPlaylist.
		if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
			loadPlaylist(intent, playlistId, index);
			return;
		}
		if (playlist == null) {
			if (currentItem != null) {
				playCurrent();
			} else {
				broadcastError(getString(R.string.error_no_playlist));
			}
			return;
		}
		// An invalid index falls back to the current one, else to 0. An intent without TRACK_INDEX
		// gives -1.
		if (!playlist.isValidIndex(index)) {
			index = playlist.isValidIndex(playlist.getCurrentIndex()) ? playlist.getCurrentIndex() : 0;
		}
		// The same item already underway is resumed or rewound rather than prepared again.
		if (playbackState != PlayerState.Stopped && AudioItem.areSame(currentItem, playlist.getItem(index))) {
			playlist.setCurrentIndex(index);
			playCurrent();
		} else {
			playTrack(index);
		}
	}

	// Plays the current track again: resumes it when paused, rewinds it when playing
	private void playCurrent() {
		if (playbackState == PlayerState.Paused && prepared) {
			resume();
		} else if (playbackState == PlayerState.Playing) {
			rewindTrack();
		} else if (playbackState != PlayerState.Preparing) {
			playItem(currentItem, playlist != null ? playlist.folder : null);
		}
	}

	/** Plays the sound at the intent's URL (its data), titled by its TITLE extra. */
	void setUrl(Intent intent) {
		String url = intent.getDataString();
		if (url == null || url.length() == 0) {
			broadcastError(getString(R.string.error_invalid_parameters));
			return;
		}
		String title = intent.getStringExtra(EXTRA_TITLE);
		// A direct URL drops the playlist, so next then stops and previous rewinds.
		playlist = null;
		playItem(new AudioItem(url, title != null ? title : url, "", AudioItem.Source.REMOTE), null);
	}

	void playIfPaused(Intent intent) {
		if (playbackState == PlayerState.Paused) {
			restartIfPlaying(intent);
		}
	}

	void pauseIfPlaying() {
		if (playbackState == PlayerState.Playing) {
			pause(true);
		}
	}

	/**
	 * Pauses playback (a track still being prepared stays paused once ready).
	 * @param abandon whether to give up the audio focus (not when pausing for a focus loss)
	 */
	void pause(boolean abandon) {
		// Preparing becomes Paused, so onPrepared will not start the player.
		if (playbackState == PlayerState.Playing || playbackState == PlayerState.Preparing) {
			if (playbackState == PlayerState.Playing && player != null) {
				player.pause();
			}
			// Removes the notification along with the foreground state.
			stopForeground(true);
			setPlaybackState(PlayerState.Paused);
		}
		if (abandon) {
			resumeOnFocusGain = false;
			abandonFocus();
		}
	}

	void stopPlayback() {
		releasePlayer();
		resumeOnFocusGain = false;
		abandonFocus();
		stopForeground(true);
		setPlaybackState(PlayerState.Stopped);
		// The service ends once stopped; a later action starts it again.
		stopSelf();
	}

	/** Goes on to the next track of the playlist; stops when there is none. */
	void skipTrack() {
		if (playlist != null && playlist.advance(Playlist.AdvanceReason.MANUAL)) {
			playTrack(playlist.getCurrentIndex());
		} else {
			stopPlayback();
		}
	}

	/** Goes back to the previous track; at the first one, plays it again from its start. */
	void previousTrack() {
		if (playlist != null && playlist.previous()) {
			playTrack(playlist.getCurrentIndex());
		} else {
			rewindTrack();
		}
	}

	/** Plays the current track again from its start. */
	void rewindTrack() {
		// When the controls can seek, seeks to 0 instead of preparing the item again.
		if (playbackControls != null && playbackControls.isActionSupported(PlaybackControls.Action.SEEK_TO)) {
			playbackControls.seekTo(0);
			if (playbackState == PlayerState.Paused) {
				resume();
			}
		} else if (currentItem != null) {
			playItem(currentItem, playlist != null ? playlist.folder : null);
		}
	}

	public void seekTo(int position) {
		// Seeks before the track is prepared are ignored.
		if (hasTrack()) {
			player.seekTo(position);
		}
	}

	/*
	 * State the screens read
	 */

	public PlayerState getPlayerState() {
		return playbackState;
	}

	public boolean isPlaying() {
		return playbackState == PlayerState.Playing;
	}

	public boolean isPaused() {
		return playbackState == PlayerState.Paused;
	}

	public boolean isStopped() {
		return playbackState == PlayerState.Stopped;
	}

	/** Whether a track is loaded (prepared): its duration and position can be read. */
	public boolean hasTrack() {
		return player != null && prepared;
	}

	/** Whether the current track comes over the network (a remote file or a live stream). */
	public boolean isStreaming() {
		// A stopped track never counts as streaming.
		return currentItem != null && currentItem.isRemote() && playbackState != PlayerState.Stopped;
	}

	/** Position in milliseconds, -1 without a loaded track. */
	public int getPosition() {
		return hasTrack() ? player.getCurrentPosition() : -1;
	}

	public int getDuration() {
		return hasTrack() ? player.getDuration() : 0;
	}

	public String getNowPlayingText() {
		return nowPlayingText;
	}

	/** The current track's title (its URL when it has none). */
	String getTitle() {
		if (currentItem == null) {
			return "";
		}
		return currentItem.title != null && currentItem.title.length() > 0 ? currentItem.title : currentItem.url;
	}

	public AudioItem getCurrentItem() {
		return currentItem;
	}

	public Playlist getPlaylist() {
		return playlist;
	}

	public void setPlaylist(Playlist newPlaylist) {
		playlist = newPlaylist;
		if (newPlaylist != null) {
			// Keeps the playlist's playerState in step with the service.
			newPlaylist.playerState = playbackState;
		}
	}

	public Playlist.RepeatMode getRepeatMode() {
		return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
	}

	public void setRepeatMode(Playlist.RepeatMode mode) {
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
	}

	public Playlist.ShuffleMode getShuffleMode() {
		return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
	}

	/** Whether a playlist requested by a PLAY intent starts playing at startIndex once loaded. */
	public void setAutoStart(boolean autoStart) {
		this.autoStart = autoStart;
	}

	/** Shows a new now-playing text: the screens and the notification get it. */
	void handleText(String text) {
		// A null text becomes "".
		nowPlayingText = text != null ? text : "";
		Intent intent = new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
		intent.putExtra(EXTRA_NOW_PLAYING_TEXT, nowPlayingText);
		broadcast(intent);
		// Only while playing, since updateNotification puts the service back in the foreground.
		if (playbackState == PlayerState.Playing) {
			updateNotification(nowPlayingText);
		}
	}

	/*
	 * The playlist managers' callbacks (on their worker threads)
	 */

	/** A manager loaded a playlist: plays it when a PLAY intent waits for it, else takes it if it is ours. */
	static void onPlaylistLoaded(Playlist loaded) {
		final AudioService service = running.get();
		if (service != null && loaded != null) {
			// Posted to the main looper, where all of the service's state is touched. A null
			// reference means no service is running.
			service.handler.post(() -> service.takeLoadedPlaylist(loaded));
		}
	}

	/** A manager expanded a playlist: takes the new copy if it is the one being played. */
	static void onPlaylistExpanded(Playlist expanded) {
		final AudioService service = running.get();
		if (service != null && expanded != null) {
			service.handler.post(() -> service.replacePlaylist(expanded));
		}
	}

	private void takeLoadedPlaylist(Playlist loaded) {
		// Only the playlist a PLAY request waits for is played; any other is taken only as a copy
		// of the current one.
		if (pendingPlaylistId != null && pendingPlaylistId.equals(loaded.id)) {
			pendingPlaylistId = null;
			setLoadFailureReceiver(null);
			setPlaylist(loaded);
			if (autoStart) {
				autoStart = false;
				// A startIndex outside the loaded playlist plays track 0.
				playTrack(loaded.isValidIndex(startIndex) ? startIndex : 0);
			}
		} else {
			replacePlaylist(loaded);
		}
	}

	private void replacePlaylist(Playlist newPlaylist) {
		// Only a non-empty copy of the same playlist replaces it; an empty one keeps the old.
		if (playlist != null && newPlaylist.isSamePlaylist(playlist) && newPlaylist.size() > 0) {
			// The current item's place in the new copy becomes current. When the item is absent,
			// the copy's own index stays.
			int index = currentItem != null ? newPlaylist.indexOf(currentItem) : -1;
			if (index != -1) {
				newPlaylist.setCurrentIndex(index);
			}
			setPlaylist(newPlaylist);
		}
	}

	// Asks the screen's manager for the playlist, then plays the track once it is loaded
	private void loadPlaylist(Intent intent, String playlistId, int index) {
		PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
		if (loadIntent == null) {
			broadcastError(getString(R.string.error_no_playlist));
			return;
		}
		pendingPlaylistId = playlistId;
		// A missing index (-1) starts at track 0.
		startIndex = Math.max(index, 0);
		autoStart = true;
		String title = intent.getStringExtra(EXTRA_TITLE);
		if (title != null) {
			handleText(title);
		}
		String prefix = intent.getStringExtra(EXTRA_PLAYLIST_MANAGER_PREFIX);
		if (prefix != null) {
			// Action names are built from the prefix: "p." gives
			// "p.broadcast.PLAYLIST_NOT_LOADED". DEFAULT is added because a filter must hold every
			// category of the intent, and these broadcasts carry DEFAULT.
			IntentFilter filter = new IntentFilter(prefix + "broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction(prefix + "broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			// The previous receiver is unregistered first, so repeated PLAY requests keep a single
			// one.
			setLoadFailureReceiver(new LoadFailureReceiver());
			LocalBroadcastManager.getInstance(this).registerReceiver(loadFailureReceiver, filter);
		}
		try {
			loadIntent.send();
		} catch (PendingIntent.CanceledException e) {
			// A cancelled load intent undoes the pending request.
			pendingPlaylistId = null;
			autoStart = false;
			setLoadFailureReceiver(null);
			broadcastError(getString(R.string.error_no_playlist));
		}
	}

	/**
	 * Unregisters any old receiver before storing the new one; null only unregisters.
	 */
	private void setLoadFailureReceiver(BroadcastReceiver receiver) {
		if (loadFailureReceiver != null) {
			LocalBroadcastManager.getInstance(this).unregisterReceiver(loadFailureReceiver);
		}
		loadFailureReceiver = receiver;
	}

	/*
	 * Player
	 */

	private void playTrack(int index) {
		AudioItem item = playlist != null ? playlist.getItem(index) : null;
		if (item == null) {
			// An index with no item stops playback and reports the error.
			stopPlayback();
			broadcastError(getString(R.string.error_could_not_get_selected_item));
			return;
		}
		playlist.setCurrentIndex(index);
		playItem(item, playlist.folder);
	}

	// Prepares the item (a bundled file under the folder, else a URL) and plays it once ready
	private void playItem(AudioItem item, String folder) {
		// The old player is released first, so only one exists, and prepared is false until
		// onPrepared.
		releasePlayer();
		currentItem = item;
		// The title is shown before the track is prepared.
		handleText(getTitle());
		player = new MediaPlayer();
		player.setAudioAttributes(getAudioAttributes());
		player.setOnPreparedListener(this);
		player.setOnCompletionListener(this);
		player.setOnErrorListener(this);
		player.setOnSeekCompleteListener(this);
		player.setOnInfoListener(this);
		try {
			if (item.isAsset()) {
				// Assets are looked up under the playlist's folder: folder "sounds" and url
				// "a.mp3" give "sounds/a.mp3".
				String path = folder != null && folder.length() > 0 ? folder + "/" + item.url : item.url;
				AssetFileDescriptor descriptor = getAssets().openFd(path);
				try {
					player.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
				} finally {
					descriptor.close();
				}
			} else {
				player.setDataSource(item.url);
			}
		} catch (IOException | RuntimeException e) {
			failPlayback();
			return;
		}
		onSourceChanged(item.url);
		setPlaybackState(PlayerState.Preparing);
		// onPrepared or onError follows asynchronously.
		player.prepareAsync();
	}

	private void resume() {
		if (hasTrack()) {
			setPlaybackState(PlayerState.Playing);
			updateNotification(getNowPlayingText());
			onPlaybackStarted();
		} else if (currentItem != null) {
			playItem(currentItem, playlist != null ? playlist.folder : null);
		}
	}

	/** Starts the prepared player, with the audio focus. */
	void onPlaybackStarted() {
		prepared = true;
		requestFocus();
		// A track started while ducked begins at the ducked volume.
		float volume = focusState == FocusState.CanDuck ? DUCK_VOLUME : 1.0f;
		player.setVolume(volume, volume);
		player.start();
	}

	void setPlaybackState(PlayerState state) {
		playbackState = state;
		if (playlist != null) {
			playlist.playerState = state;
		}
		Intent intent = new Intent(BROADCAST_STATE_CHANGED);
		intent.putExtra(EXTRA_STATE, state.name());
		intent.putExtra(EXTRA_PLAYER_TYPE, playerType);
		broadcast(intent);
	}

	/** Shows the playback notification with the text; the service runs in the foreground meanwhile. */
	void updateNotification(String text) {
		Notification.Builder builder;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
			manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, getString(R.string.app_name),
					NotificationManager.IMPORTANCE_LOW));
			builder = new Notification.Builder(this, CHANNEL_ID);
		} else {
			builder = new Notification.Builder(this);
		}
		builder.setSmallIcon(android.R.drawable.ic_media_play)
				.setContentTitle(getString(R.string.app_name))
				.setContentText(text)
				.setOngoing(true);
		Intent launch = getPackageManager().getLaunchIntentForPackage(getPackageName());
		if (launch != null) {
			// FLAG_IMMUTABLE is required for PendingIntents on newer Android; request code 0
			// reuses the same intent each time.
			builder.setContentIntent(PendingIntent.getActivity(this, 0, launch, PendingIntent.FLAG_IMMUTABLE));
		}
		// Each call puts the service in the foreground again with the new notification.
		startForeground(getNotificationId(), builder.build());
	}

	private void releasePlayer() {
		if (player != null) {
			player.release();
			player = null;
		}
		// Cleared even without a player, so hasTrack stays false.
		prepared = false;
	}

	private void failPlayback() {
		String title = getTitle();
		releasePlayer();
		abandonFocus();
		stopForeground(true);
		setPlaybackState(PlayerState.Stopped);
		broadcastError("Unable to play " + title);
	}

	private void broadcastError(String message) {
		Intent intent = new Intent(BROADCAST_ERROR);
		intent.putExtra(EXTRA_ERROR_MESSAGE, message);
		intent.putExtra(EXTRA_PLAYER_TYPE, playerType);
		broadcast(intent);
	}

	private void broadcast(Intent intent) {
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}

	@Override
	public void onPrepared(MediaPlayer mediaPlayer) {
		prepared = true;
		// Paused during preparing: stays paused but prepared, so resume starts without preparing
		// again.
		if (playbackState == PlayerState.Paused) {
			return;
		}
		setPlaybackState(PlayerState.Playing);
		updateNotification(getNowPlayingText());
		onPlaybackStarted();
	}

	@Override
	public void onCompletion(MediaPlayer mediaPlayer) {
		onPlaybackCompleted();
		// When another track started, player is a new instance and this check fails.
		if (player == mediaPlayer) { // the hook went on to no other track
			stopPlayback();
		}
	}

	@Override
	public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
		failPlayback();
		// Returning true marks the error handled, so MediaPlayer does not call onCompletion
		// afterwards.
		return true;
	}

	@Override
	public void onSeekComplete(MediaPlayer mediaPlayer) {
		onSeekComplete();
	}

	@Override
	public boolean onInfo(MediaPlayer mediaPlayer, int what, int extra) {
		if (what == MediaPlayer.MEDIA_INFO_BUFFERING_END) {
			onBufferingEnd();
		}
		// Other info is left unhandled.
		return false;
	}

	/** Holds the audio focus for the service and tells it when the focus changes. */
	final class FocusListener implements AudioManager.OnAudioFocusChangeListener {
		private final AudioManager audioManager;

		FocusListener(Context context) {
			audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
		}

		boolean requestAudioFocus(AudioFocusRequest request) {
			return audioManager.requestAudioFocus(request) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
		}

		boolean requestAudioFocus(int streamType) {
			return audioManager.requestAudioFocus(this, streamType, AudioManager.AUDIOFOCUS_GAIN)
					== AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
		}

		boolean abandonAudioFocus(AudioFocusRequest request) {
			return audioManager.abandonAudioFocusRequest(request) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
		}

		boolean abandonAudioFocus() {
			return audioManager.abandonAudioFocus(this) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
		}

		@Override
		public void onAudioFocusChange(int change) {
			if (change == AudioManager.AUDIOFOCUS_GAIN) {
				focusState = FocusState.Focused;
			} else if (change == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK) {
				focusState = FocusState.CanDuck;
			} else {
				// Any other change, including permanent and transient loss, counts as no focus.
				focusState = FocusState.NoFocus;
			}
			onFocusChanged();
		}
	}

	// Pauses when the audio output is about to become noisy (headphones unplugged)
	private final class NoisyReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (AudioManager.ACTION_AUDIO_BECOMING_NOISY.equals(intent.getAction())) {
				// pause(true) gives up the focus, so playback does not resume when focus returns.
				pause(true);
			}
		}
	}

	// Gives up a PLAY request when the screen's manager could not load its playlist
	private final class LoadFailureReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Only acts while a request is pending; a failure that arrives later is ignored.
			if (pendingPlaylistId != null) {
				pendingPlaylistId = null;
				autoStart = false;
				setLoadFailureReceiver(null);
				broadcastError(getString(R.string.error_no_playlist));
			}
		}
	}
}
