package com.mivorio.dev898491.app1027826;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.os.ParcelFileDescriptor;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.net.ServerSocket;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class InfoTasksTest {
    /**
     * Created only by serve, so tests that never call it leave it null; the After method closes it
     * only when set.
     */
    private StandInRemote remote;
    private final StringBuilder calls = new StringBuilder();
    private ItemResult result;

    @After
    public void stop() {
        if (remote != null) {
            remote.close();
        }
    }

    private String serve(String page) throws Exception {
        remote = new StandInRemote(0);
        remote.status = page;
        return "http://127.0.0.1:8089/stream";
    }

    /**
     * onError appends "url code" so a test compares the whole error report as one string. An empty
     * string means onError never fired.
     */
    private void fetch(String url) throws Exception {
        new AudioInfoTask(new AudioInfoTask.ItemCallback() {
            public void onResult(ItemResult r) { result = r; }
            public void onError(String u, int code) { calls.append(u).append(' ').append(code); }
        }).execute(url).get(20, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void statusPageGivesTheListenerFigures() throws Exception {
        fetch(serve("<html><body>3,1,12,100,2,128,Artist - Song, Live</body></html>"));
        assertEquals("", calls.toString());
        assertEquals(3, result.currentListeners);
        assertEquals(1, result.streamStatus);
        assertEquals(12, result.peakListeners);
        assertEquals(100, result.maxListeners);
        assertEquals(2, result.uniqueListeners);
        assertEquals(128, result.bitrate);
        // Only the first six comma-separated values are numbers. For "3,1,12,100,2,128,Artist -
        // Song, Live" that gives current 3, status 1, peak 12, max 100, unique 2 and bitrate 128,
        // and the title keeps its own comma.
        assertEquals("Artist - Song, Live", result.getSongTitle());
    }

    @Test
    public void pageWithoutStatusLineIsRememberedError() throws Exception {
        String url = serve("<html><body>Not a status page</body></html>");
        fetch(url);
        assertEquals(url + " -3", calls.toString());
        // assertSame: the error path still hands the callback the shared empty result instance,
        // not a new one.
        assertSame(ItemResult.empty(), result);
    }

    @Test
    public void serverDownGivesErrorThenEmptyResult() throws Exception {
        int port;
        // Binding port 0 and closing the socket at once yields a free port that nothing listens
        // on, so the connection is refused.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        String url = "http://127.0.0.1:" + port + "/";
        fetch(url);
        assertEquals(url + " -2", calls.toString());
        assertSame(ItemResult.empty(), result);
    }

    @Test
    public void assetTagsReachTheCallback() throws Exception {
        File file = File.createTempFile("track", ".mp3");
        file.deleteOnExit();
        // The temp file is empty. The shadow looks tags up by data source, so the key is built
        // from the same descriptor, offset 0 and length 10 that the task is given.
        AssetFileDescriptor asset = new AssetFileDescriptor(
                ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY), 0, 10);
        DataSource source = DataSource.toDataSource(asset.getFileDescriptor(), 0, 10);
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "An Artist");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
        // The one-element array lets the lambda store the delivered info.
        TrackInfo[] got = new TrackInfo[1];
        new AssetInfoTask(info -> got[0] = info).execute(asset).get(20, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("An Artist", got[0].artist);
        // Album was never added to the shadow, and the task reports it as an empty string rather
        // than null.
        assertEquals("", got[0].album);
        assertEquals("1999", got[0].year);
    }
}
