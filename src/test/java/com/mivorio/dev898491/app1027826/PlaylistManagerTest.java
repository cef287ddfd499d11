/*
 * Drives the numbered playlist manager services through Host. A test posts intents with
 * startService, and Host.run hands them to the services and idles. Outcomes are read from the
 * local broadcasts collected in received, from files in the app's files directory, and from static
 * accessors on the manager classes. Action, broadcast and extra names are built from the shared
 * prefix plus each manager's number. Static members whose names differ between managers are found
 * by reflection from their signature alone. A StandInRemote answers the feed requests that
 * expansions make, and its flags make the feed missing or held back.
 */
package com.mivorio.dev898491.app1027826;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * P prefixes the class, action and broadcast names; X prefixes every extra key.
     */
    private static final String P = "com.mivorio.dev898491.app1027826.";
    private static final String X = P + "PlaylistManager.extra.";

    /**
     * Holds every broadcast heard by every receiver registered in this test, in arrival order;
     * last() reads the newest.
     */
    private final List<Intent> received = Collections.synchronizedList(new ArrayList<Intent>());
    /**
     * Created for each test instance and closed in tearDown. Tests set feedMissing or holdFeed
     * before starting an expansion.
     */
    private final StandInRemote remote = new StandInRemote(2);
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Host.start clears its service controllers, so each test builds new service instances.
        Host.start();
    }

    @After
    public void tearDown() {
        remote.close();
    }

    /**
     * Registers for the five broadcast names of manager n. Receivers are never unregistered, so
     * after several calls each one hears only its own manager's names.
     */
    private void listen(String n) {
        IntentFilter filter = new IntentFilter();
        for (String b : new String[]{"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
            filter.addAction(P + "Audio" + n + ".PlaylistManager.broadcast." + b);
        }
        // An IntentFilter matches only if every category on the intent is in the filter, so
        // broadcasts sent with the default category would otherwise be missed.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, filter);
    }

    // The broadcast names received, each with the status it carries
    private String last() {
        // Throws if nothing was received. For the action
        // "...Audio588921.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED" with STATUS "STALE", the
        // greedy regex leaves "PLAYLIST_NOT_LOADED", giving "PLAYLIST_NOT_LOADED STALE".
        Intent i = received.get(received.size() - 1);
        String status = i.getStringExtra(X + "STATUS");
        return i.getAction().replaceAll(".*broadcast\\.", "") + (status != null ? " " + status : "");
    }

    /** Calls the manager's static member of the given signature (its name differs from manager to manager). */
    private static Object call(Class<?> cls, Class<?> returns, Object... args) throws Exception {
        // Matches on static, return type, parameter count and the first argument's type only. The
        // first match in getDeclaredMethods order is used.
        for (Method m : cls.getDeclaredMethods()) {
            if (java.lang.reflect.Modifier.isStatic(m.getModifiers()) && m.getReturnType() == returns && m.getParameterCount() == args.length
                    && (args.length == 0 || m.getParameterTypes()[0].isInstance(args[0]))) {
                // Needed so private or package-private members can be invoked.
                m.setAccessible(true);
                return m.invoke(null, args);
            }
        }
        throw new NoSuchMethodException(cls + " " + returns);
    }

    /** As the screen asks: the manager's working playlist, then its EXPAND intent for the screen's arrays. */
    static Intent expand(Class<?> cls, String n, String arrays) throws Exception {
        // For manager 588921 the void one-argument member is the working-playlist setter, so the
        // manager's playlist carries the id P + "Audio" + n before the EXPAND intent arrives.
        Application app = RuntimeEnvironment.getApplication();
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(app);
        builder.playlistId = P + "Audio" + n;
        call(cls, void.class, builder.build());
        Intent intent = new Intent(P + "Audio" + n + ".PlaylistManager.action.EXPAND", null, app, cls);
        for (String kind : new String[]{"FILES", "TITLES", "DESCRIPTIONS", "TRACK_TYPES"}) {
            // "TRACK_TYPES" lowercases to "track_types", and removing "track_" gives "types", so
            // the array is "Audio588921_track_types". "FILES" gives "Audio588921_track_files".
            // getIdentifier returns 0 when there is no such array.
            String array = "Audio" + arrays + "_track_" + kind.toLowerCase().replace("track_", "");
            intent.putExtra(X + kind + "_RES_ID", app.getResources().getIdentifier(array, "array", app.getPackageName()));
        }
        intent.putExtra(X + "FILENAME", "Audio" + n + "_playlist.json");
        // Makes the expansion end with a save, so tests can expect PLAYLIST_SAVED as the last
        // broadcast.
        intent.putExtra(X + "SAVE_AFTER_EXPANDING", true);
        return intent;
    }

    private void start(Intent intent) {
        // Under Robolectric startService only records the intent; Host.run delivers it to the
        // service and idles until it is done.
        app.startService(intent);
        Host.run();
    }

    @Test
    public void expandSavesAndLoadsBackFreshThenStaleThenNotFound() throws Exception {
        listen("588921");
        start(expand(Audio588921_PlaylistManager.class, "588921", "588921"));
        // The first broadcast is EXPANDED. The regex keeps only the text after the last dot.
        assertEquals("PLAYLIST_EXPANDED", received.get(0).getAction().replaceAll(".*\\.", ""));
        assertEquals("PLAYLIST_SAVED", last());
        Playlist expanded = Audio588921_PlaylistManager.getLastPlaylist();
        assertEquals(5, expanded.size());
        assertTrue(expanded.getItem(0).isAsset() && expanded.getItem(2).source.isLive());
        assertEquals("http://127.0.0.1:8089/ep2.wav", expanded.urlAt(4));

        start(Audio588921_PlaylistManager.createLoadIntent(app, "Audio588921_playlist.json"));
        assertEquals("PLAYLIST_LOADED", last());
        // Loading builds a new Playlist instance that must match the expanded one in content.
        assertTrue(Audio588921_PlaylistManager.getLastPlaylist() != expanded && Audio588921_PlaylistManager.getLastPlaylist().matches(expanded));
        assertEquals(PlaylistStatus.FRESH, Audio588921_PlaylistManager.readStatus(app));

        File file = new File(app.getFilesDir(), "Audio588921_playlist.json");
        JSONObject json = new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
        // Moves the saved timestamp two days (2 × 86400000 ms) back. A load allowing one day
        // (86400000 ms) must then report STALE.
        json.put("timestamp", System.currentTimeMillis() - 2 * 86400000L);
        Files.write(file.toPath(), json.toString().getBytes(StandardCharsets.UTF_8));
        start(Audio588921_PlaylistManager.createLoadIntent(app, file.getName()).putExtra(X + "MAX_AGE_MILLISECS", 86400000L));
        assertEquals("PLAYLIST_NOT_LOADED STALE", last());

        // Once the file is gone, the same load reports NOT_FOUND.
        assertTrue(file.delete());
        start(Audio588921_PlaylistManager.createLoadIntent(app, file.getName()));
        assertEquals("PLAYLIST_NOT_LOADED NOT_FOUND", last());
    }

    @Test
    public void corruptPlaylistFileIsALoadingError() throws Exception {
        listen("588921");
        start(expand(Audio588921_PlaylistManager.class, "588921", "588921"));
        File file = new File(app.getFilesDir(), "Audio588921_playlist.json");
        String saved = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
        // Spoils one stored value in the saved JSON. The load must then fail with ERROR_LOADING,
        // both broadcast and kept as the status that readStatus returns.
        Files.write(file.toPath(), saved.replace("SEQUENTIAL", "SEQUENTIAx").getBytes(StandardCharsets.UTF_8));
        start(Audio588921_PlaylistManager.createLoadIntent(app, file.getName()));
        assertEquals("PLAYLIST_NOT_LOADED ERROR_LOADING", last());
        assertEquals(PlaylistStatus.ERROR_LOADING, Audio588921_PlaylistManager.readStatus(app));
    }

    @Test
    public void feedThatCannotBeFetchedIsAnExpandingError() throws Exception {
        listen("588921");
        remote.feedMissing = true;
        start(expand(Audio588921_PlaylistManager.class, "588921", "588921"));
        assertEquals("ERROR ERROR_EXPANDING", last());
        assertEquals(PlaylistStatus.ERROR_EXPANDING, Audio588921_PlaylistManager.readStatus(app));
    }

    @Test
    public void cancelStopsAnExpansionUnderWay() throws Exception {
        listen("588921");
        // Leaves the feed request unanswered, so the expansion stays under way until cancelled.
        remote.holdFeed = true;
        Intent expand = expand(Audio588921_PlaylistManager.class, "588921", "588921");
        // Started by hand with start id 1 instead of Host.run, so the test can wait for the feed
        // request and send CANCEL while the expansion is still waiting.
        Audio588921_PlaylistManager manager = Host.service(Audio588921_PlaylistManager.class, expand);
        manager.onStartCommand(expand, 0, 1);
        // Polls for up to 500 × 20 ms = 10 s.
        for (int i = 0; i < 500 && remote.feedAsked.get() == 0; i++) {
            Thread.sleep(20); // the manager's own thread asks for the feed, held unanswered
        }
        assertEquals(1, remote.feedAsked.get());
        manager.onStartCommand(new Intent(P + "Audio588921.PlaylistManager.action.CANCEL", null, app, Audio588921_PlaylistManager.class), 0, 2);
        // Idling lets the cancellation's broadcast reach the receiver.
        Host.idle();
        assertEquals("ERROR CANCELLED_EXPANDING", last());
        // A cancelled expansion must not have saved the playlist file.
        assertFalse(new File(app.getFilesDir(), "Audio588921_playlist.json").exists());
    }

    @Test
    public void advanceAndPreviousFollowTheRepeatMode() {
        String[] files = {"a.wav", "b.wav"};
        // Two tracks, with the file names also used as titles and descriptions.
        Playlist p = new Playlist.PlaylistExpander("id", "t").expand(files, files, files, new String[]{"asset", "asset"}).build();
        p.setCurrentIndex(1);
        // At the last index with the default repeat mode, a completed track does not advance. A
        // manual advance wraps to index 0.
        assertFalse(p.advance(Playlist.AdvanceReason.COMPLETED));
        assertTrue(p.advance(Playlist.AdvanceReason.MANUAL) && p.getCurrentIndex() == 0);
        p.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        // ONE_TRACK keeps index 0 on completion, and previous from index 0 fails. With ALL_TRACKS,
        // previous wraps to index 1 and completion wraps back to 0.
        assertTrue(p.advance(Playlist.AdvanceReason.COMPLETED) && p.getCurrentIndex() == 0);
        assertFalse(p.previous());
        p.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        assertTrue(p.previous() && p.getCurrentIndex() == 1);
        assertTrue(p.advance(Playlist.AdvanceReason.COMPLETED) && p.getCurrentIndex() == 0);
    }

    @Test
    public void everyManagersExpansionReachesTheServiceWithItsTracksAndModes() throws Exception {
        // One AudioService instance serves all rounds. Each round first gives it a one-track
        // playlist under that manager's id, so a size of 5 afterwards shows that the expansion
        // reached the service.
        AudioService service = Host.service(AudioService.class, new Intent(app, AudioService.class));
        for (String n : new String[]{"588856", "588921", "589118", "589150", "589157", "589159", "589180", "589184", "589503", "589505"}) {
            Class<?> cls = Class.forName(P + "Audio" + n + "_PlaylistManager");
            String[] one = {"tone_a.wav"};
            service.setPlaylist(new Playlist.PlaylistExpander(P + "Audio" + n, "t").expand(one, one, one, new String[]{"asset"}).build());
            // Manager 588856 is expanded from the 588921 track arrays.
            Intent expand = expand(cls, n, n.equals("588856") ? "588921" : n);
            ((Playlist) call(cls, Playlist.class)).repeatMode = Playlist.RepeatMode.ALL_TRACKS; // the screen's mode
            start(expand);
            // The message n names the manager whose round failed.
            assertEquals(n, 5, service.getPlaylist().size());
            assertEquals(n, Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());
        }
    }

    @Test
    public void shuffledPlaylistSavedAndLoadedBackPlaysShuffled() throws Exception {
        listen("588921");
        String[] files = new String[10];
        for (int i = 0; i < files.length; i++) {
            files[i] = "tone_" + i + ".wav";
        }
        String[] types = new String[files.length];
        java.util.Arrays.fill(types, "asset");
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(P + "Audio588921", "t");
        builder.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        // The SAVE action below writes this working playlist to the named file.
        Audio588921_PlaylistManager.setLastPlaylist(builder.expand(files, files, files, types).build());
        start(new Intent(P + "Audio588921.PlaylistManager.action.SAVE", null, app, Audio588921_PlaylistManager.class)
                .putExtra(X + "FILENAME", "Audio588921_playlist.json"));
        assertEquals("PLAYLIST_SAVED", last());
        start(Audio588921_PlaylistManager.createLoadIntent(app, "Audio588921_playlist.json"));
        assertEquals("PLAYLIST_LOADED", last());
        Playlist loaded = Audio588921_PlaylistManager.getLastPlaylist();
        List<Integer> played = new ArrayList<>();
        List<Integer> listed = new ArrayList<>();
        // The loop stops early if advance returns false; the size check after it asserts that all
        // ten advances succeeded.
        for (int i = 0; i < files.length && loaded.advance(Playlist.AdvanceReason.COMPLETED); i++) {
            played.add(loaded.getCurrentIndex());
            listed.add(i);
        }
        assertEquals(Playlist.ShuffleMode.SHUFFLE, loaded.shuffleMode);
        assertEquals(files.length, played.size());
        assertFalse(played.equals(listed)); // 10 tracks: a new shuffle keeps list order once in 3628800
    }

    @Test
    public void everyManagerExpandsSavesAndLoads() throws Exception {
        // Each round registers its own receiver, so last() shows that manager's newest broadcast.
        for (String n : new String[]{"588856", "589118", "589150", "589157", "589159", "589180", "589184", "589503", "589505"}) {
            Class<?> cls = Class.forName(P + "Audio" + n + "_PlaylistManager");
            listen(n);
            start(expand(cls, n, n.equals("588856") ? "588921" : n));
            assertEquals(n, "PLAYLIST_SAVED", last());
            // The member returning Intent whose first parameter accepts the Application is the
            // manager's load-intent builder, whatever its name.
            start((Intent) call(cls, Intent.class, app, "Audio" + n + "_playlist.json"));
            assertEquals(n, "PLAYLIST_LOADED", last());
            assertEquals(n, 5, ((Playlist) call(cls, Playlist.class)).size());
        }
    }
}
