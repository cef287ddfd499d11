package com.mivorio.dev898491.app1027826;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class Audio589505Test {
    private final StandInRemote remote = new StandInRemote(2);

    @After
    public void tearDown() {
        remote.close();
    }

    @Test
    public void opensPlaysShowsLiveStatusAndLoadsItsSavedPlaylist() throws Exception {
        remote.status = "<html><body>4,1,9,50,3,96,Live Song</body></html>";
        Host.start(AudioService.class, AudioCacheService.class);
        Host.bind(AudioService.class, "com.mivorio.dev898491.app1027826.audio.action.START");
        ActivityController<Audio589505> controller = Robolectric.buildActivity(Audio589505.class).setup();
        Host.run();   // LOAD finds no file: EXPAND fetches the feed, then SAVE
        Audio589505 activity = controller.get();
        assertEquals("Audio 589505", activity.getTitle().toString());
        assertEquals(5, activity.recyclerView.getAdapter().getItemCount());
        assertEquals(PlaylistStatus.SAVED, Audio589505_PlaylistManager.readStatus(activity));

        activity.onItemClick(0);
        Host.run();
        AudioService service = Host.service(AudioService.class, null);
        assertTrue(service.isPlaying());
        assertEquals("Tone A", service.getCurrentItem().title);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.pause).getVisibility());

        RoboMenuItem info = new RoboMenuItem(2);   // the live entry's "track info"
        info.setGroupId(6);
        activity.onContextItemSelected(info);
        Host.idleUntil(() -> controller.get().showingTrackInfo);
        String figures = ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.shoutcast_text)).getText().toString();
        assertTrue(figures, figures.contains("online") && figures.contains("96 kbps"));
        assertTrue(activity.pendingItem == null && activity.infoTask == null);

        controller.pause().stop().destroy();
        Host.run();
        activity = Robolectric.buildActivity(Audio589505.class).setup().get();
        Host.run();   // LOAD: the saved playlist; the feed is not asked again
        assertEquals(5, ((RecyclerView) activity.findViewById(R.id.recycler)).getAdapter().getItemCount());
        assertEquals(1, remote.feedAsked.get());
        assertEquals(PlaylistStatus.SAVED, Audio589505_PlaylistManager.readStatus(activity));
    }

    @Test
    public void rotatingWhileAssetTrackInfoLoadsShowsItOnceThePlaylistLoads() throws Exception {
        Host.start(AudioService.class, AudioCacheService.class);
        Host.bind(AudioService.class, "com.mivorio.dev898491.app1027826.audio.action.START");
        ActivityController<Audio589505> controller = Robolectric.buildActivity(Audio589505.class).setup();
        Host.run();
        RoboMenuItem info = new RoboMenuItem(0);   // the bundled tone's "track info"
        info.setGroupId(6);
        controller.get().onContextItemSelected(info);
        controller.recreate();   // rotation while its tags load: the playlist loads again through the manager
        // Android restores the managed progress dialog here by creating and preparing it, as showDialog
        // does (Robolectric keeps the shown dialogs out of the saved state)
        controller.get().showDialog(3);
        Host.run();
        Host.idleUntil(() -> controller.get().showingTrackInfo);
        String title = ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.title_text)).getText().toString();
        assertEquals("Tone A", title);
    }
}
