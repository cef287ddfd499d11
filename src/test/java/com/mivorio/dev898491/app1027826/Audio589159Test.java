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
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class Audio589159Test {
    private final StandInRemote remote = new StandInRemote(2);

    @After
    public void tearDown() {
        remote.close();
    }

    // the context menu's "track info" of one row, until its dialog is up
    private static void trackInfo(Audio589159 activity, int position) throws InterruptedException {
        RoboMenuItem info = new RoboMenuItem(position);
        info.setGroupId(6);
        activity.onContextItemSelected(info);
        Host.idleUntil(() -> activity.showingTrackInfo);
    }

    @Test
    public void opensPlaysShowsLiveAndAssetTrackInfoAndLoadsItsSavedPlaylist() throws Exception {
        Host.start(AudioService.class, AudioCacheService.class);
        Host.bind(AudioService.class, AudioService.ACTION_START);   // the screen binds with this action
        ActivityController<Audio589159> controller = Robolectric.buildActivity(Audio589159.class).setup();
        Host.run();   // LOAD finds no file: EXPAND fetches the feed, then SAVE
        Audio589159 activity = controller.get();
        assertEquals("Audio 589159", activity.getTitle().toString());
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
        assertEquals(5, list.getAdapter().getItemCount());

        activity.onItemClick(1);
        Host.run();
        AudioService service = Host.service(AudioService.class, null);
        assertTrue(service.isPlaying());
        assertEquals("Tone B", service.getCurrentItem().title);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.pause).getVisibility());
        activity.findViewById(R.id.pause).performClick();
        Host.run();
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.time_current).getVisibility());   // the paused time blinks

        trackInfo(activity, 2);   // the live entry: Audio589159ItemListener, then showTrackInfo
        TextView figures = (TextView) ShadowDialog.getLatestDialog().findViewById(R.id.shoutcast_text);
        assertTrue(figures.getText().toString(), figures.getText().toString().contains("12"));
        assertTrue(activity.pendingTrackItem == null && activity.metadataTask == null);
        ShadowDialog.getLatestDialog().cancel();   // then the bundled tone's info, through the asset task
        Host.idle();
        trackInfo(activity, 0);   // Audio589159TrackInfoCallback
        // (Robolectric prepares a managed dialog only when it creates it, so read what the callback filled in)
        assertEquals("Tone A|A bundled tone", activity.trackInfoTitle + "|" + activity.trackInfoDescription);
        assertTrue(activity.pendingTrackItem == null && activity.metadataTask == null);

        controller.pause().stop().destroy();
        Host.run();
        activity = Robolectric.buildActivity(Audio589159.class).setup().get();
        Host.run();   // LOAD: the saved playlist, the feed not asked again
        assertEquals(5, ((RecyclerView) activity.findViewById(R.id.recycler)).getAdapter().getItemCount());
        assertEquals(1, remote.feedAsked.get());
    }
}
