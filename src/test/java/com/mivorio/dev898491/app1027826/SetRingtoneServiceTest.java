/*
 * Runs SetRingtoneService through Host. An in-memory MediaProvider is registered under the
 * MediaStore authority, and the test records the local broadcast actions the service sends. Each
 * test starts the service with an AudioItem and a ringtone type. It then checks the broadcast
 * list, the default URI that RingtoneManager holds for that type, and the file that the media
 * store entry points to. The cases are a bundled asset, an unreachable remote URL, and a second
 * remote copy that breaks off partway.
 */
package com.mivorio.dev898491.app1027826;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.BroadcastReceiver;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final List<String> broadcasts = new ArrayList<>();
    private MediaProvider mediaStore;

    @Before
    public void setUp() {
        Host.start();
        // Registers the provider under MediaStore.AUTHORITY, so the service's inserts land in its
        // rows list.
        mediaStore = Robolectric.setupContentProvider(MediaProvider.class, MediaStore.AUTHORITY);
        // Only the success and error actions are recorded, as action strings.
        IntentFilter filter = new IntentFilter(SetRingtoneService.BROADCAST_RINGTONE_SET);
        filter.addAction(SetRingtoneService.BROADCAST_ERROR);
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                broadcasts.add(intent.getAction());
            }
        }, filter);
    }

    /**
     * Host.run hands the recorded intent to the service and idles until its work has finished.
     */
    private void setSound(AudioItem item, int type) {
        Intent intent = new Intent(context, SetRingtoneService.class);
        intent.putExtra(SetRingtoneService.EXTRA_AUDIO_ITEM, item);
        intent.putExtra(SetRingtoneService.EXTRA_AUDIO_FOLDER, "");
        intent.putExtra(SetRingtoneService.EXTRA_RINGTONE_TYPE, type);
        context.startService(intent);
        Host.run();
    }

    @Test
    public void bundledTrackBecomesTheRingtone() throws Exception {
        setSound(new AudioItem("tone_a.wav", "Tone A", "", AudioItem.Source.ASSET), RingtoneManager.TYPE_RINGTONE);
        assertEquals(List.of(SetRingtoneService.BROADCAST_RINGTONE_SET), broadcasts);
        // The default URI the service stored ends in the row index, which row() uses to find the
        // inserted values.
        ContentValues entry = mediaStore.row(RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_RINGTONE));
        assertTrue(entry.getAsBoolean(MediaStore.Audio.AudioColumns.IS_RINGTONE));
        // The copied file must hold exactly as many bytes as the bundled asset.
        assertEquals(context.getAssets().open("tone_a.wav").readAllBytes().length,
                new File(entry.getAsString(MediaStore.MediaColumns.DATA)).length());
    }

    @Test
    public void unreachableRemoteTrackIsAnError() throws Exception {
        int port;
        // The port is freed before use, so the download is refused.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        setSound(new AudioItem("http://127.0.0.1:" + port + "/a.mp3", "A", "", AudioItem.Source.REMOTE),
                RingtoneManager.TYPE_ALARM);
        assertEquals(List.of(SetRingtoneService.BROADCAST_ERROR), broadcasts);
        // The failed copy leaves no alarm sound set.
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_ALARM));
    }

    @Test
    public void brokenOffCopyKeepsTheSoundSetBefore() throws Exception {
        byte[] audio = "ID3 remote sound bytes".getBytes();
        // Counts handler calls; the one-element array lets the lambda change it.
        int[] requests = {0};
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // A length of 0 tells HttpServer to send a chunked body of any length.
            exchange.sendResponseHeaders(200, 0);
            // The first request gets all 22 bytes. The second gets only the first 4, after which
            // the handler throws, so the exchange ends without the body being finished.
            exchange.getResponseBody().write(audio, 0, requests[0]++ == 0 ? audio.length : 4);
            if (requests[0] > 1) {
                exchange.getResponseBody().flush();
                throw new IOException("connection lost"); // the second copy breaks off partway
            }
            exchange.close();
        });
        server.start();
        AudioItem item = new AudioItem("http://127.0.0.1:" + server.getAddress().getPort() + "/b.mp3", "B", "", AudioItem.Source.REMOTE);
        try {
            // The same item is set twice for the notification type: the first copy succeeds and
            // the second breaks off.
            setSound(item, RingtoneManager.TYPE_NOTIFICATION);
            setSound(item, RingtoneManager.TYPE_NOTIFICATION);
        } finally {
            server.stop(0);
        }
        // The first call sets the sound and the second reports an error.
        assertEquals(List.of(SetRingtoneService.BROADCAST_RINGTONE_SET, SetRingtoneService.BROADCAST_ERROR), broadcasts);
        ContentValues entry = mediaStore.row(RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_NOTIFICATION));
        // The notification entry still points at a file with all 22 bytes of the first copy, so
        // the broken copy replaced nothing.
        assertArrayEquals(audio, Files.readAllBytes(new File(entry.getAsString(MediaStore.MediaColumns.DATA)).toPath()));
    }

    /** The media store of the Android host, which Robolectric lacks: keeps each entry's values. */
    public static class MediaProvider extends ContentProvider {
        /**
         * A row's id is its position in this list, starting at 0.
         */
        private final List<ContentValues> rows = new ArrayList<>();

        private ContentValues row(Uri uri) {
            // Parses the URI's trailing id as a list index; an id with no row throws.
            return rows.get((int) ContentUris.parseId(uri));
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            rows.add(values);
            // The first insert gets id 0, the next 1, and so on.
            return ContentUris.withAppendedId(uri, rows.size() - 1);
        }

        @Override
        public String getType(Uri uri) {
            // Returns the MIME type stored with that row.
            return row(uri).getAsString(MediaStore.MediaColumns.MIME_TYPE);
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // No cursor is returned; update and delete below change nothing and report 0 rows.
            return null;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }
    }
}
