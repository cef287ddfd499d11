package com.mivorio.dev898491.app1027826;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class Audio589184Test {
    private final StandInRemote remote = new StandInRemote(1);

    @After
    public void tearDown() {
        remote.close();
    }

    // Asks the screen for a row's track info and waits for the info dialog
    private static TextView info(Audio589184 screen, int row, int view) throws InterruptedException {
        screen.onContextItemSelected(new RoboMenu(screen).add(6, row, 0, "info"));
        Host.idleUntil(() -> screen.showingTrackInfo);
        TextView text = (TextView) ShadowDialog.getLatestDialog().findViewById(view);
        screen.showingTrackInfo = false;
        screen.removeDialog(2);
        return text;
    }

    @Test
    public void playsShowsTrackInfoAndLoadsItsSavedPlaylist() throws Exception {
        Host.start(AudioService.class, AudioCacheService.class);
        Host.bind(AudioService.class, AudioService.ACTION_START); // the screen binds with this action

        ActivityController<Audio589184> controller = Robolectric.buildActivity(Audio589184.class).setup();
        Host.run(); // LOAD finds no file: EXPAND fetches the feed, then SAVE
        Audio589184 screen = controller.get();
        assertEquals("Audio 589184", screen.getTitle().toString());
        assertEquals(4, ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter().getItemCount());

        screen.onItemClick(1);
        Host.run();
        AudioService service = Host.service(AudioService.class, null);
        assertTrue(service.isPlaying());
        assertEquals("Tone B", service.getCurrentItem().title);

        // The live stream's listener figures, then the bundled tone's info
        String figures = info(screen, 2, R.id.shoutcast_text).getText().toString();
        assertTrue(figures, figures.startsWith("Server is online") && figures.contains("Listeners: 3 (2 unique)"));
        assertEquals("Tone A", info(screen, 0, R.id.title_text).getText().toString());
        assertEquals("A bundled tone", screen.trackInfoDescription);
        assertTrue(screen.infoTask == null && screen.trackInfoItem == null);

        controller.pause().stop().destroy();
        Host.run();
        screen = Robolectric.buildActivity(Audio589184.class).setup().get();
        Host.run(); // LOAD: the saved playlist, the feed not asked again
        assertEquals(4, ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter().getItemCount());
        assertEquals(1, remote.feedAsked.get());
        assertEquals(PlaylistStatus.SAVED, Audio589184_PlaylistManager.getStatus(screen));
    }
}
