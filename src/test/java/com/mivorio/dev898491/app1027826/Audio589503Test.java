package com.mivorio.dev898491.app1027826;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class Audio589503Test {
    private static final String FEED = "<rss><channel><title>Pod</title>"
            + "<item><title>Ep 1</title><enclosure url=\"/ep1.wav\"/></item></channel></rss>";
    private final StandInRemote remote = new StandInRemote(1);

    @After
    public void tearDown() {
        remote.close();
    }

    private static Audio589503 open() {
        Audio589503 screen = Robolectric.buildActivity(Audio589503.class).setup().get();
        Host.run();
        View root = screen.getWindow().getDecorView();
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 800);
        return screen;
    }

    // The context menu's "Track info" for a row: the info dialog's content once the task has answered
    private static View trackInfo(Audio589503 screen, int row) throws Exception {
        RoboMenuItem info = new RoboMenuItem(row);
        info.setGroupId(6);
        screen.onContextItemSelected(info);
        screen.pendingTask.get(20, TimeUnit.SECONDS);
        Host.idle();
        return ShadowDialog.getLatestDialog().findViewById(R.id.scrollview);
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    @Test
    public void playsShowsTrackInfoAndLoadsItsSavedPlaylist() throws Exception {
        remote.feed = FEED; // its enclosure's url is relative to the feed's
        remote.status = "<html><body>3,1,12,100,2,64,Live tone</body></html>";
        Host.start(AudioService.class, AudioCacheService.class);
        Host.bind(AudioService.class, AudioService.ACTION_START); // the screen binds with this action
        // First start: nothing saved yet, so the manager expands the feed entry and saves the playlist
        Audio589503 screen = open();
        RecyclerView rows = screen.findViewById(R.id.recycler);
        assertEquals("Audio 589503", screen.getTitle().toString());
        assertEquals(4, rows.getAdapter().getItemCount());
        assertEquals("Ep 1", text(rows.findViewHolderForAdapterPosition(3).itemView, R.id.title_text));
        assertEquals(PlaylistStatus.SAVED, Audio589503_PlaylistManager.readStatus(screen));

        rows.findViewHolderForAdapterPosition(1).itemView.performClick();
        Host.run();
        AudioService service = Host.service(AudioService.class, null);
        assertEquals(AudioService.PlayerState.Playing, service.getPlayerState());
        assertEquals("Tone B", service.getCurrentItem().title);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());

        // Track info of the live stream: its status line's figures
        View dialog = trackInfo(screen, 2);
        assertEquals("Stand-in live stream\n\nLive tone", text(dialog, R.id.title_text));
        assertEquals("Server is online\nListeners: 3 (2 unique)\nPeak listeners: 12\nMaximum listeners: 100\nBitrate: 64 kbps",
                text(dialog, R.id.shoutcast_text));
        // ... and of a bundled file, through Audio589503TrackInfoCallback (Robolectric prepares the shown dialog only once)
        trackInfo(screen, 0);
        assertEquals("Tone A A bundled tone", screen.trackTitle + " " + screen.trackDescription);
        assertNull(screen.pendingItem);
        assertNull(screen.pendingTask);

        // The manager's load: the next screen takes the saved playlist without asking for the feed again
        rows = open().findViewById(R.id.recycler);
        assertEquals(4, rows.getAdapter().getItemCount());
        assertEquals(1, remote.feedAsked.get());
        assertEquals(PlaylistStatus.SAVED, Audio589503_PlaylistManager.readStatus(screen));
    }
}
