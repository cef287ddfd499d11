package com.mivorio.dev898491.app1027826;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * Drives AudioService and SoundboardService through Host: start intents are delivered by Host.run,
 * and every track lasts the 3000 ms that Host gives each data source.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final List<Intent> received = new ArrayList<>();
    private AudioService service;

    @Before
    public void setUp() {
        // Must run before Host.service below. It clears the services of earlier tests and creates
        // the bound AudioService, so the instance fetched at the end of setUp is the one that gets
        // the start intents.
        Host.start(AudioService.class);
        IntentFilter filter = new IntentFilter(AudioService.BROADCAST_STATE_CHANGED);
        filter.addAction(AudioService.BROADCAST_ERROR);
        // A filter accepts an intent only if it lists every category the intent carries. Listing
        // the default category lets broadcasts that carry it match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, filter);
        service = Host.service(AudioService.class, new Intent(app, AudioService.class));
    }

    /**
     * Every track is an asset with an empty title and description. The same blank array serves
     * both.
     */
    private static Playlist playlist(String id, String... files) {
        String[] texts = new String[files.length];
        String[] types = new String[files.length];
        java.util.Arrays.fill(texts, "");
        java.util.Arrays.fill(types, "asset");
        return new Playlist.PlaylistExpander(id, "Test").expand(files, texts, texts, types).build();
    }

    /**
     * A negative index leaves the track-index extra out, so the service keeps its own current
     * track.
     */
    private void send(Class<?> type, String action, Uri data, int index) {
        Intent intent = new Intent(action, data, app, type);
        if (index >= 0) {
            intent.putExtra(AudioService.EXTRA_TRACK_INDEX, index);
        }
        app.startService(intent);
        Host.run();
    }

    /**
     * Gives the latest state broadcast and skips error broadcasts. It is null when no state has
     * been broadcast.
     */
    private String state() {
        for (int i = received.size() - 1; i >= 0; i--) {
            if (AudioService.BROADCAST_STATE_CHANGED.equals(received.get(i).getAction())) {
                return received.get(i).getStringExtra(AudioService.EXTRA_STATE);
            }
        }
        return null;
    }

    private String track() {
        return service.getCurrentItem().url;
    }

    /**
     * 3100 ms is just past the 3000 ms duration of every source, so the playing track completes
     * once.
     */
    private void finishTrack() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3100));
    }

    @Test
    public void playsPausesSkipsAndStops() {
        service.setPlaylist(playlist("p", "tone_a.wav", "tone_b.wav"));
        send(AudioService.class, service.getPlayAction(), null, 0);
        assertEquals("Playing", state());
        assertEquals("tone_a.wav", track());
        assertNotNull(shadowOf(service).getLastForegroundNotification());
        send(AudioService.class, service.getPauseAction(), null, -1);
        assertEquals("Paused", state());
        send(AudioService.class, service.getNextAction(), null, -1);
        assertEquals("Playing", state());
        assertEquals("tone_b.wav", track());
        send(AudioService.class, service.getStopAction(), null, -1);
        assertEquals("Stopped", state());
        assertEquals(-1, service.getPosition());
    }

    @Test
    public void completionFollowsRepeatMode() {
        Playlist list = playlist("p", "tone_a.wav", "tone_b.wav");
        list.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        service.setPlaylist(list);
        // Starts at index 1, the last track, so completing it under ALL_TRACKS wraps to
        // tone_a.wav.
        send(AudioService.class, service.getPlayAction(), null, 1);
        finishTrack();
        assertEquals("tone_a.wav", track());
        assertEquals("Playing", state());
        // The mode is changed on the same object handed to setPlaylist. Each change is expected to
        // apply at the next completion.
        list.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        finishTrack();
        assertEquals("tone_a.wav", track());
        list.repeatMode = Playlist.RepeatMode.OFF;
        finishTrack();
        assertEquals("tone_b.wav", track());
        // Under OFF, completing the last track stops rather than wrapping.
        finishTrack();
        assertEquals("Stopped", state());
    }

    @Test
    public void missingFileGivesError() {
        service.setPlaylist(playlist("p", "missing.wav"));
        send(AudioService.class, service.getPlayAction(), null, 0);
        // The error broadcast arrives after the Stopped state broadcast, so it is the last intent
        // received.
        assertEquals(AudioService.BROADCAST_ERROR, received.get(received.size() - 1).getAction());
        assertEquals("Stopped", state());
    }

    @Test
    public void focusLossPausesAndGainResumes() {
        service.setPlaylist(playlist("p", "tone_a.wav"));
        send(AudioService.class, service.getPlayAction(), null, 0);
        // Reading the last focus request requires that play asked for audio focus.
        AudioManager.OnAudioFocusChangeListener listener =
                shadowOf((AudioManager) app.getSystemService(Context.AUDIO_SERVICE)).getLastAudioFocusRequest().listener;
        listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        // The focus change may post its work, so the loopers are idled before checking state.
        Host.idle();
        assertEquals("Paused", state());
        listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        Host.idle();
        assertEquals("Playing", state());
    }

    @Test
    public void playForUnheldPlaylistWaitsForItsLoad() {
        // The service does not hold the playlist "saved", so the start has to wait for the pending
        // load to arrive.
        Intent intent = new Intent(AudioService.ACTION_PLAY, null, app, AudioService.class);
        intent.putExtra(AudioService.EXTRA_TRACK_INDEX, 1);
        intent.putExtra(AudioService.EXTRA_PLAYLIST_ID, "saved");
        intent.putExtra(AudioService.EXTRA_PLAYLIST_LOAD_INTENT, PendingIntent.getService(app, 0,
                new Intent("load", null, app, AudioService.class), PendingIntent.FLAG_IMMUTABLE));
        app.startService(intent);
        Host.run();
        assertNull(state());
        // A loaded playlist with another id does not end the wait.
        AudioService.onPlaylistLoaded(playlist("other", "tone_a.wav"));
        Host.idle();
        assertNull(state());
        // The index 1 from the waiting intent applies to the loaded list, giving tone_b.wav.
        AudioService.onPlaylistLoaded(playlist("saved", "tone_a.wav", "tone_b.wav"));
        Host.idle();
        assertEquals("Playing", state());
        assertEquals("tone_b.wav", track());
    }

    @Test
    public void managerThatCannotLoadEndsTheWaitAndItsExpansionKeepsTheTracks() throws Exception {
        String id = Audio588921.class.getName();
        Intent intent = new Intent(AudioService.ACTION_PLAY, null, app, AudioService.class);
        intent.putExtra(AudioService.EXTRA_PLAYLIST_ID, id);
        intent.putExtra(AudioService.EXTRA_PLAYLIST_MANAGER_PREFIX, Audio588921_PlaylistManager.getPrefix());
        // The load file does not exist. The failure is reported as error_no_playlist and ends the
        // wait, so a matching playlist that arrives later starts nothing.
        intent.putExtra(AudioService.EXTRA_PLAYLIST_LOAD_INTENT, PendingIntent.getService(app, 0,
                Audio588921_PlaylistManager.createLoadIntent(app, "none.json"), PendingIntent.FLAG_IMMUTABLE));
        app.startService(intent);
        Host.run();
        assertEquals(app.getString(R.string.error_no_playlist),
                received.get(received.size() - 1).getStringExtra(AudioService.EXTRA_ERROR_MESSAGE));
        AudioService.onPlaylistLoaded(playlist(id, "tone_a.wav"));
        Host.idle();
        assertNull(state());

        // Three tracks before the expansion. Afterwards the service holds 4, yet next from index 0
        // still gives tone_b.wav while playing.
        service.setPlaylist(playlist(id, "tone_a.wav", "tone_b.wav", "tone_a.wav"));
        send(AudioService.class, service.getPlayAction(), null, 0);
        try (StandInRemote remote = new StandInRemote(1)) {
            app.startService(PlaylistManagerTest.expand(Audio588921_PlaylistManager.class, "588921", "588921"));
            Host.run();
        }
        assertEquals(4, service.getPlaylist().size());
        send(AudioService.class, service.getNextAction(), null, -1);
        assertEquals("tone_b.wav", track());
        assertEquals("Playing", state());
    }

    @Test
    public void soundboardPlaysUrlPausesResumesAndEnds() {
        Uri url = Uri.parse("http://127.0.0.1:9/sound.mp3");
        send(SoundboardService.class, SoundboardService.ACTION_URL, url, -1);
        // This is the instance created by the start intent above. It is assignable to the
        // AudioService field.
        service = Host.service(SoundboardService.class, null);
        assertEquals("Playing", state());
        assertEquals(url.toString(), track());
        // Plays 1000 ms, so the position after resuming is 1000 of 3000.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        send(SoundboardService.class, SoundboardService.ACTION_PAUSE, null, -1);
        assertEquals("Paused", state());
        send(SoundboardService.class, SoundboardService.ACTION_PLAY_IF_PAUSED, null, -1);
        assertEquals("Playing", state());
        assertEquals(1000, service.getPosition());
        assertEquals(3000, service.getDuration());
        // A global broadcast, not a local one, as the system sends it.
        app.sendBroadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        Host.idle();
        assertEquals("Paused", state());
        send(SoundboardService.class, SoundboardService.ACTION_PLAY_IF_PAUSED, null, -1);
        // The remaining 2000 ms are shorter than finishTrack's 3100 ms, so the track ends.
        finishTrack();
        assertEquals("Stopped", state());
        assertTrue(shadowOf(service).isForegroundStopped());
        assertEquals(AudioService.FocusState.NoFocus, service.focusState);
    }
}
