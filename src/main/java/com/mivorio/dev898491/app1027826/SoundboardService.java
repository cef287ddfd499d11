/*
 * Runs a soundboard playback service on top of AudioService, turning intents that carry its own
 * action strings into calls on the inherited playback methods. Requests arrive through
 * onStartCommand, either from start intents or from the noisy-audio receiver registered in
 * onCreate and removed in onDestroy, and are dispatched by action. On Android O and later, audio
 * focus is requested and abandoned with a cached AudioFocusRequest; older versions pass a stream
 * type instead. The shared focusState field records the result. onPrepared marks the player as
 * playing and updates the notification.
 */
package com.mivorio.dev898491.app1027826;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.IBinder;

public class SoundboardService extends AudioService {
	   /**
	    * Each get*Action override hands the superclass the matching soundboard action constant
	    * declared below.
	    */
	   @Override
	   public final String getPlayAction() {
	      return ACTION_PLAY;
	   }
	
	   @Override
	   public final String getPauseAction() {
	      return ACTION_PAUSE;
	   }
	   
	   @Override
	   public final String getStopAction() {
	      return ACTION_STOP;
	   }
	
	   @Override
	   public final String getSkipAction() {
	      return ACTION_SKIP;
	   }
	
	   @Override
	   public final String getRewindAction() {
	      return ACTION_REWIND;
	   }
	
	   final static String ACTION_PLAY = "com.mivorio.dev898491.app1027826.soundboard.action.PLAY";
	   final static String ACTION_PAUSE = "com.mivorio.dev898491.app1027826.soundboard.action.PAUSE";
	   final static String ACTION_STOP = "com.mivorio.dev898491.app1027826.soundboard.action.STOP";
	   final static String ACTION_SKIP = "com.mivorio.dev898491.app1027826.soundboard.action.SKIP";
	   final static String ACTION_REWIND = "com.mivorio.dev898491.app1027826.soundboard.action.REWIND";
	   final static String ACTION_URL = "com.mivorio.dev898491.app1027826.soundboard.action.URL";
	   final static String ACTION_PAUSE_IF_PLAYING = "com.mivorio.dev898491.app1027826.soundboard.action.PAUSE_IF_PLAYING";
	   final static String ACTION_PLAY_IF_PAUSED = "com.mivorio.dev898491.app1027826.soundboard.action.PLAY_IF_PAUSED";

	   protected AudioFocusRequest focusRequest = null;
	
	   @Override
	   final int getStreamType() {
	      return AudioManager.STREAM_SYSTEM;
	   }
	
	   @Override
	   final int getNotificationId() {
	      // Android treats notifications with the same id as one, so another notification posted
	      // with id 2 would replace this one.
	      return 2;
	   }
	
	   @Override
	   final AudioFocusRequest getFocusRequest() {
	      // Built once and cached, so requestFocus and abandonFocus pass the same instance,
	      // because AudioManager matches an abandon to the request it granted. Delayed gain lets
	      // focus be granted later through the listener instead of the request failing outright.
	      if (focusRequest == null) {
	         focusRequest = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
	                  .setAudioAttributes(getAudioAttributes())
	                  .setAcceptsDelayedFocusGain(true)
	                  .setWillPauseWhenDucked(true)
	                  .setOnAudioFocusChangeListener(focusListener)
	                  .build();
	      }
	      return focusRequest;
	   }
	
	   @Override
	   final void requestFocus() {
	      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
	         // Skips the request when focus is already held or no listener exists. It sets Focused
	         // only when the listener reports success, so a failed request leaves focusState
	         // unchanged.
	         if (focusState != FocusState.Focused && focusListener != null && focusListener.requestAudioFocus(getFocusRequest())) {
	            focusState = FocusState.Focused;
	         }
	      } else {
	         if (focusState != FocusState.Focused && focusListener != null && focusListener.requestAudioFocus(AudioManager.STREAM_MUSIC)) {
	            focusState = FocusState.Focused;
	         }
	      }
	   }
	
	   @Override
	   final void abandonFocus() {
	      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
	         // Unlike requestFocus, this does not check the current state; focusState becomes
	         // NoFocus only when abandoning succeeds.
	         if (focusListener != null && focusListener.abandonAudioFocus(getFocusRequest())) {
	            focusState = FocusState.NoFocus;
	         }
	      } else {
	         if (focusListener != null && focusListener.abandonAudioFocus()) {
	            focusState = FocusState.NoFocus;
	         }
	      }
	   }
	/*
	    * Service binder
	    */
	
	   @Override
	   public IBinder onBind(Intent intent) {
	      return new ServiceBinder<SoundboardService>(this);
	   }
	/*
	    * Service lifecycle methods
	    */
	
	   @Override
	   public void onCreate() {
	      super.onCreate();
	      try {
	    	  // Registered on the application context; registration errors are swallowed so that
	    	  // service creation continues.
	    	  getApplicationContext().registerReceiver(noisyReceiver, new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
	      } catch (Exception e) {
	      }
	   }
	
	   @Override
	   public void onDestroy() {
	      super.onDestroy();
	      try {
	    	  // Errors such as the receiver not being registered are ignored so that teardown
	    	  // finishes.
	    	  getApplicationContext().unregisterReceiver(noisyReceiver);
	      } catch (Exception e) {
	      }
	   }
	   
	   // Pauses playback when the audio output is about to become noisy (e.g. headphones unplugged)
	   private BroadcastReceiver noisyReceiver = new BroadcastReceiver() {
		      @Override
		      public void onReceive(final Context context, final Intent intent) {
		         if (intent.getAction().equals(AudioManager.ACTION_AUDIO_BECOMING_NOISY)) {
		            Intent pauseIntent = new Intent(ACTION_PAUSE, null, context, AudioService.class);
		            pauseIntent.putExtra("com.mivorio.dev898491.app1027826.extra.IGNORE_PAUSE_IF_STOPPED", true);
		            // Calls onStartCommand directly rather than starting the service, so the pause
		            // runs synchronously on the receiver's thread, with flags and start id passed
		            // as zero.
		            onStartCommand(pauseIntent, 0, 0);
		         }
		      }
		   };
	      
	   @Override
	   public int onStartCommand(Intent intent, int flags, int startId) {
	      if (intent != null) {
	         String action = intent.getAction();
	         // Each comparison puts the constant first, so an intent with no action matches
	         // nothing and is ignored.
	         if (ACTION_PLAY.equals(action)) {
	            restartIfPlaying(intent);
	         } else if (ACTION_PAUSE.equals(action)) {
	            pause(true);
	         } else if (ACTION_SKIP.equals(action)) {
	            skipTrack();
	         } else if (ACTION_STOP.equals(action)) {
	            stopPlayback();
	         } else if (ACTION_REWIND.equals(action)) {
	            rewindTrack();
	         } else if (ACTION_URL.equals(action)) {
	        	 setUrl(intent);
	         } else if (ACTION_PAUSE_IF_PLAYING.equals(action)) {
	            pauseIfPlaying();
	         } else if (ACTION_PLAY_IF_PAUSED.equals(action)) {
	            playIfPaused(intent);
	         }
	      }
	      // START_NOT_STICKY means the system will not recreate the service after killing it
	      // unless new start intents are pending.
	      return START_NOT_STICKY;
	   }

	   @Override
	   final void restartIfPlaying(Intent intent) {
		      // When already playing and seeking is supported, seeks to 0 before the superclass
		      // handles the intent, so the position is reset first.
		      if (playbackState == PlayerState.Playing) {
		    	  if (playbackControls!=null && playbackControls.isActionSupported(PlaybackControls.Action.SEEK_TO))
		    		  playbackControls.seekTo(0);
		      }
		      super.restartIfPlaying(intent);
	   	   }
		
		   /**
		    * These hooks are left empty, so this service takes no extra action on completion,
		    * source change, buffering end, focus change, track events or seek completion.
		    */
		   @Override
		   protected final void onPlaybackCompleted() {
		   }
		
		   @Override
		   protected final void onSourceChanged (String URL) {
		   }
		
		   @Override
		   protected final void onBufferingEnd () {
		   };
		
		   @Override
		   protected final void onFocusChanged () {
		   }
		
		   @Override
		   protected final void onTrackEvent(String action, long position) {
		   }
		
		   @Override
		   protected final void onSeekComplete () {
		   };
		
		   @Override 
		   public void onPrepared(MediaPlayer mediaPlayer) {
		      // The state is set before the notification text is updated and before
		      // onPlaybackStarted runs.
		      setPlaybackState(PlayerState.Playing);
		      updateNotification(getTitle() + " (" + getString(R.string.audio_notification_playing) + ")");
		      onPlaybackStarted();
		   }

}
