/*
 * Drives the Audio588921 screen under Robolectric against a StandInRemote and the AudioService
 * that Host starts and binds. The tests check the rows, the controls bar, the shuffle and repeat
 * modes, the track info dialogs, the ringtone permission flow, sharing, playlist saving and
 * refresh, and the error paths. Each test calls open() first. The helpers then click views or
 * menus and call Host.run() or Host.idle(), so queued work has finished before anything is
 * asserted. The remote is closed after every test.
 */
package com.mivorio.dev898491.app1027826;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static android.view.View.MeasureSpec.EXACTLY;
import static android.view.View.MeasureSpec.makeMeasureSpec;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAppOpsManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class Audio588921Test {
    /**
     * JUnit builds a new instance for each test, so each test gets its own remote; tests set
     * feedMissing or call stop() to reach failure paths, and read feedAsked to count feed
     * requests.
     */
    private final StandInRemote remote = new StandInRemote(2);
    /**
     * Kept so a test can pause, stop and destroy the screen and then open a fresh one.
     */
    private ActivityController<Audio588921> controller;
    private Audio588921 screen;

    @Before
    public void setUp() {
        // Done before any screen is built, because the screen binds to the service during setup().
        Host.start(AudioService.class, AudioCacheService.class);
        Host.bind(AudioService.class, AudioService.ACTION_START); // the screen binds with this action
    }

    @After
    public void tearDown() {
        remote.close();
    }

    // Opens the screen as its launcher entry does; the host runs the manager's LOAD (EXPAND, SAVE)
    private void open() {
        // setup() takes the activity through create, start, resume and visible, so its views and
        // options menu exist; Host.run() afterwards lets the queued manager work finish.
        controller = Robolectric.buildActivity(Audio588921.class).setup();
        screen = controller.get();
        Host.run();
    }

    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private View row(int position) {
        View root = screen.getWindow().getDecorView();
        // A RecyclerView only has holders for rows that are laid out, so the decor view is
        // measured and laid out at 480 by 800 px first; a row without a holder would give null
        // here.
        root.measure(makeMeasureSpec(480, EXACTLY), makeMeasureSpec(800, EXACTLY));
        root.layout(0, 0, 480, 800);
        return screen.recyclerView.findViewHolderForAdapterPosition(position).itemView;
    }

    private void click(int id) {
        screen.findViewById(id).performClick();
        Host.run();
    }

    private void menu(int id) {
        shadowOf(screen).clickMenuItem(id);
        Host.run();
    }

    // Long-presses a row and picks the item of the group from its context menu
    private void pick(int position, int group) {
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        row(position).createContextMenu(menu);
        // Hands the first item of the requested group to onContextItemSelected, as a long-press
        // followed by a choice would.
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getGroupId() == group) {
                screen.onContextItemSelected(menu.getItem(i));
                Host.run();
                return;
            }
        }
        // A missing menu entry fails the test here instead of letting it go on with nothing
        // selected.
        throw new AssertionError("no context menu item of group " + group);
    }

    // Waits for the track info task, then reads a view of the info dialog ("" when hidden)
    private String info(int id) throws Exception {
        // get(20, SECONDS) throws if the task has not finished by then, which fails the test;
        // infoTask is null when no task is pending.
        if (screen.infoTask != null) {
            screen.infoTask.get(20, TimeUnit.SECONDS);
        }
        // Runs the main-thread work the finished task posted, so its result reaches the dialog
        // before it is read.
        Host.idle();
        TextView view = (TextView) ShadowDialog.getLatestDialog().findViewById(id);
        // Robolectric prepares a managed dialog only when it makes it: let the next showDialog make it anew
        screen.removeDialog(2);
        // A hidden field reads as "", so joining two fields still compares cleanly: with the album
        // hidden, "Ep 1" + "" gives "Ep 1".
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : "";
    }

    @Test
    public void opensWithTitleRowsAndControls() {
        open();
        assertEquals("Audio 588921", screen.getTitle().toString());
        // Rows 0 and 1 are Tone A and Tone B, row 2 is the live stream, and rows 3 and 4 are the
        // feed's Ep 1 and Ep 2.
        assertEquals(5, screen.recyclerView.getAdapter().getItemCount());
        assertEquals("Ep 1", ((TextView) row(3).findViewById(R.id.title_text)).getText().toString());
        assertEquals("No track", text(R.id.track_title));
    }

    @Test
    public void rowAndControlsDrivePlayback() {
        open();
        row(0).performClick();
        Host.run();
        AudioService service = Host.service(AudioService.class, null);
        assertTrue(service.isPlaying());
        assertEquals("Tone A", text(R.id.track_title));
        // The total comes from TimeFormat.format: any duration from 3000 to 3999 ms becomes 3 s
        // and shows as "0:03".
        assertEquals("0:03", text(R.id.time_total));
        click(R.id.pause);
        assertTrue(service.isPaused());
        // While paused, the current time blinks; after 600 ms it is in its hidden phase.
        ShadowLooper.idleMainLooper(600, TimeUnit.MILLISECONDS);
        assertEquals(View.INVISIBLE, screen.findViewById(R.id.time_current).getVisibility());
        click(R.id.play);
        assertTrue(service.isPlaying());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.time_current).getVisibility());
        SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
        // Calls the listener directly with fromUser true, as a drag would, so the screen seeks the
        // service to 1500 ms, which shows as "0:01" (1500 / 1000 = 1 s).
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 1500, true);
        Host.idle();
        assertEquals(1500, service.getPosition(), 100);
        assertEquals("0:01", text(R.id.time_current));
        click(R.id.next);
        assertEquals("Tone B", text(R.id.track_title));
        // Going next and then prev lands on the first track again.
        click(R.id.prev);
        assertEquals("Tone A", service.getCurrentItem().title);
        menu(R.id.stop);
        assertTrue(service.isStopped() && screen.findViewById(R.id.play).getVisibility() == View.VISIBLE);
    }

    @Test
    public void shuffleAndRepeatAreKeptInPreferences() {
        open();
        click(R.id.indicator_shuffle);
        click(R.id.indicator_repeat);
        assertEquals("Repeating the current song", ShadowToast.getTextOfLatestToast());
        assertEquals("SHUFFLE", screen.getSharedPreferences(screen.getPackageName() + ".AudioActivity", 0).getString("PLAYLIST_MODE", ""));
        // The menu's repeat-all replaces the repeat-current mode that the indicator click set; the
        // rebuilt screen must show shuffle and all-tracks on the service's playlist.
        menu(R.id.repeat_mode_all);
        controller.pause().stop().destroy();
        open();
        Playlist playing = Host.service(AudioService.class, null).getPlaylist();
        assertTrue(playing.shuffleMode == Playlist.ShuffleMode.SHUFFLE && playing.repeatMode == Playlist.RepeatMode.ALL_TRACKS);
    }

    @Test
    public void trackInfoShowsTagsOrListenerFigures() throws Exception {
        // Every data source opened from a file descriptor maps to the key "asset", so the bundled
        // tracks find the artist added below, while the remote episode is keyed by its URL.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
        ShadowMediaMetadataRetriever.addMetadata("asset", MediaMetadataRetriever.METADATA_KEY_ARTIST, "Tone Maker");
        ShadowMediaMetadataRetriever.addMetadata("http://127.0.0.1:8089/ep1.wav", MediaMetadataRetriever.METADATA_KEY_ALBUM, "Episodes");
        open();
        // Group 6 is the track info entry of the row's context menu.
        pick(0, 6);
        assertEquals("Tone Maker", info(R.id.artist_text));
        pick(3, 6);
        assertEquals("Episodes", info(R.id.album_text));
        // After the info dialog shows, the screen has cleared both the pending task and the item
        // it was for.
        assertTrue(screen.infoTask == null && screen.trackInfoItem == null);
        pick(2, 6);
        // For the live stream, its title and the current song are joined by a blank line.
        assertEquals("Stand-in live stream\n\nLive Song", info(R.id.title_text));
        assertTrue(info(R.id.shoutcast_text).startsWith("Server is online\nListeners: 3 (2 unique)\nPeak listeners: 12"));
    }

    @Test
    public void setsRingtoneAfterThePermissionDialogs() {
        // Registers a media provider under the MediaStore authority and mounts external storage,
        // so the ringtone can be written and looked up.
        Robolectric.setupContentProvider(SetRingtoneServiceTest.MediaProvider.class, MediaStore.AUTHORITY);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        open();
        ShadowAppOpsManager ops = shadowOf(screen.getSystemService(AppOpsManager.class));
        // With the write-settings op errored, picking the ringtone entry (group 1) on row 1 first
        // asks the user to open the system settings.
        ops.setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), screen.getPackageName(), AppOpsManager.MODE_ERRORED);
        pick(1, 1);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Host.idle();
        Intent settings = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
        // Allowing the op and then returning RESULT_OK makes the screen request its runtime
        // permission next; that request is granted both on the application and through
        // onRequestPermissionsResult.
        ops.setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), screen.getPackageName(), AppOpsManager.MODE_ALLOWED);
        shadowOf(screen).receiveResult(settings, Activity.RESULT_OK, null);
        ShadowActivity.PermissionsRequest asked = shadowOf(screen).getLastRequestedPermission();
        shadowOf(screen.getApplication()).grantPermissions(asked.requestedPermissions);
        screen.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        Host.run();
        // The default ringtone now points at the provider entry for the WAV tone.
        assertEquals("audio/x-wav", screen.getContentResolver().getType(RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_RINGTONE)));
    }

    @Test
    public void sharesFromOptionsAndContextMenus() {
        open();
        menu(R.id.share);
        assertEquals("Listening to " + screen.getString(R.string.app_name), shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
        // Group 4 shares the row's title and its URL.
        pick(2, 4);
        assertEquals("Listening to Stand-in live stream http://127.0.0.1:8089/live",
                shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void loadsTheSavedPlaylistAndRefreshReexpands() {
        open();
        controller.pause().stop().destroy();
        Host.run();
        open();
        assertEquals(5, screen.recyclerView.getAdapter().getItemCount());
        // One feed request across both screens shows that the second screen loaded the saved
        // playlist and did not fetch the feed.
        assertEquals(1, remote.feedAsked.get());
        // Host.run() is held back here so the refresh action view can be seen expanded while the
        // work is still pending; once the work runs, the feed is fetched again, the playlist is
        // saved and the view collapses.
        shadowOf(screen).clickMenuItem(R.id.refresh);
        assertTrue(shadowOf(screen).getOptionsMenu().findItem(R.id.refresh).isActionViewExpanded());
        Host.run();
        assertEquals(2, remote.feedAsked.get());
        assertEquals(PlaylistStatus.SAVED, Audio588921_PlaylistManager.readStatus(screen));
        assertFalse(shadowOf(screen).getOptionsMenu().findItem(R.id.refresh).isActionViewExpanded());
    }

    @Test
    public void refreshWhileATrackPlaysKeepsItCurrentAndNextGoesOn() {
        open();
        row(3).performClick();
        Host.run();
        menu(R.id.refresh);
        AudioService service = Host.service(AudioService.class, null);
        // The refresh keeps the playing Ep 1 at index 3, so next moves on to Ep 2.
        assertEquals(3, service.getPlaylist().getCurrentIndex());
        click(R.id.next);
        assertEquals("Ep 2", service.getCurrentItem().title);
    }

    @Test
    public void errorsNoPlaylistItemThatCannotBeHadLiveServerDown() throws Exception {
        remote.feedMissing = true;
        open();
        // With no feed there is no playlist, so the recycler gets no adapter, and next only shows
        // a toast.
        assertNull(screen.recyclerView.getAdapter());
        click(R.id.next);
        assertEquals("There is no playlist", ShadowToast.getTextOfLatestToast());
        remote.feedMissing = false;
        menu(R.id.refresh);
        // The retriever throws for this URL, so UrlInfoTask answers null and the dialog shows only
        // the row's title, with no album.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource("http://127.0.0.1:8089/ep1.wav"), new IllegalArgumentException());
        pick(3, 6);
        assertEquals("Ep 1", info(R.id.title_text) + info(R.id.album_text)); // no tags
        // Dialog 3 with no track waiting cannot load anything and closes with a toast.
        screen.showDialog(3); // the "getting track info" dialog with no track waiting
        Host.idle();
        assertEquals("Unable to get track info", ShadowToast.getTextOfLatestToast());
        // With the remote stopped, the live info shows only the stream's title and hides the
        // listener figures.
        remote.stop();
        pick(2, 6);
        assertEquals("Stand-in live stream", info(R.id.title_text));
        assertEquals("", info(R.id.shoutcast_text));
        assertNull(screen.lastBadHtml); // asked again next time
    }
}
