package com.mivorio.dev898491.app1027826;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class Audio589180Test {
    private final StandInRemote remote = new StandInRemote(2);

    @Before
    public void setUp() {
        Host.start(AudioService.class, AudioCacheService.class);
        Host.bind(AudioService.class, AudioService.ACTION_START);   // the screen binds with this action
    }

    @After
    public void tearDown() {
        remote.close();
    }

    @Test
    public void playsShowsLiveTrackInfoAndLoadsItsSavedPlaylist() throws Exception {
        ActivityController<Audio589180> controller = Robolectric.buildActivity(Audio589180.class).setup();
        Audio589180 screen = controller.get();
        Host.run();   // LOAD finds no file: EXPAND fetches the feed, then SAVE
        assertEquals("Audio 589180", screen.getTitle().toString());
        assertEquals(5, screen.recyclerView.getAdapter().getItemCount());

        View root = screen.getWindow().getDecorView();
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 800);
        screen.recyclerView.findViewHolderForAdapterPosition(0).itemView.performClick();
        Host.run();
        assertTrue(Host.service(AudioService.class, null).isPlaying());
        assertEquals("Tone A", ((TextView) screen.findViewById(R.id.track_title)).getText().toString());

        RoboMenuItem trackInfo = new RoboMenuItem(2);   // the live entry's "Track info"
        trackInfo.setGroupId(6);
        screen.onContextItemSelected(trackInfo);
        Host.idleUntil(() -> screen.showingTrackInfo);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(((TextView) dialog.findViewById(R.id.title_text)).getText().toString().endsWith("Live Song"));
        assertTrue(((TextView) dialog.findViewById(R.id.shoutcast_text)).getText().toString()
                .startsWith("Server is online\nListeners: 3 (2 unique)"));

        // Back on the screen: its manager loads the saved playlist, the feed is not fetched again
        AudioItem episode = ((PlaylistAdapter) screen.recyclerView.getAdapter()).getItem(3);
        controller.pause().stop();
        Host.run();
        controller.restart().start().resume();
        Host.run();
        AudioItem loaded = ((PlaylistAdapter) screen.recyclerView.getAdapter()).getItem(3);
        assertNotSame(episode, loaded);
        assertEquals(episode.url, loaded.url);
        assertEquals(1, remote.feedAsked.get());
    }
}
