package com.mivorio.dev898491.app1027826;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class Audio589118Test {
    private final StandInRemote remote = new StandInRemote(2);

    @Before
    public void setUp() {
        Host.start(AudioService.class, AudioCacheService.class);
        Host.bind(AudioService.class, AudioService.ACTION_START); // the screen binds with this action
    }

    @After
    public void tearDown() {
        remote.close();
    }

    private static int rows(Audio589118 screen) {
        return ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter().getItemCount();
    }

    @Test
    public void playsShowsLiveTrackInfoAndLoadsItsSavedPlaylist() throws Exception {
        Audio589118 screen = Robolectric.buildActivity(Audio589118.class).setup().get();
        Host.run(); // LOAD finds no file: EXPAND, then SAVE
        assertEquals("Audio 589118", screen.getTitle().toString());
        assertEquals(5, rows(screen));

        screen.onItemClick(1);
        Host.run();
        AudioService service = Host.service(AudioService.class, null);
        assertEquals(AudioService.PlayerState.Playing, service.getPlayerState());
        assertEquals("tone_b.wav", service.getCurrentItem().url);

        // Track info of the live stream (row 2): its status line
        screen.onContextItemSelected(new RoboMenu(screen).add(6, 2, 0, "info"));
        Host.idleUntil(() -> screen.showingTrackInfo); // the progress dialog, until the task answers
        String status = ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.shoutcast_text)).getText().toString();
        assertTrue(status, status.startsWith("Server is online") && status.contains("Listeners: 3 (2 unique)"));

        // With the feed gone, a new screen shows the playlist its manager saved and loads back
        remote.feedMissing = true;
        Audio589118 again = Robolectric.buildActivity(Audio589118.class).setup().get();
        Host.run();
        assertEquals(5, rows(again));
        assertEquals(PlaylistStatus.SAVED, Audio589118_PlaylistManager.readStatus(again));
    }
}
