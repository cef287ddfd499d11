package com.mivorio.dev898491.app1027826;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class Audio589118Test {
    private static final String FEED = "<rss><channel>"
            + "<item><title>Ep 1</title><enclosure url=\"http://127.0.0.1:8089/ep1.wav\"/></item>"
            + "<item><title>Ep 2</title><enclosure url=\"http://127.0.0.1:8089/ep2.wav\"/></item></channel></rss>";
    private static final String STATUS = "<html><body>3,1,12,100,2,64,Live tone</body></html>";

    private volatile boolean serverUp = true;
    private HttpServer server;
    private ProxySelector proxies;

    @Before
    public void setUp() throws IOException {
        // Stands in for the arrays' server at 127.0.0.1:8089, as the proxy (see PlaylistManagerTest)
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            byte[] body = (exchange.getRequestURI().getPath().endsWith("/7.html") ? STATUS : FEED).getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(serverUp ? 200 : 404, serverUp ? body.length : -1);
            exchange.getResponseBody().write(serverUp ? body : new byte[0]);
            exchange.close();
        });
        server.start();
        proxies = ProxySelector.getDefault();
        ProxySelector.setDefault(new ProxySelector() {
            @Override
            public List<Proxy> select(URI uri) {
                return Collections.singletonList(new Proxy(Proxy.Type.HTTP, server.getAddress()));
            }

            @Override
            public void connectFailed(URI uri, SocketAddress address, IOException e) {
            }
        });
        Host.start(AudioService.class, AudioCacheService.class);
        Host.bind(AudioService.class, AudioService.ACTION_START); // the screen binds with this action
    }

    @After
    public void tearDown() {
        ProxySelector.setDefault(proxies);
        server.stop(0);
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
        TextView text = null;
        for (int i = 0; i < 200 && text == null; i++) { // the progress dialog, until the task answers
            Thread.sleep(20);
            Host.idle();
            text = ShadowDialog.getLatestDialog().findViewById(R.id.shoutcast_text);
        }
        String status = text.getText().toString();
        assertTrue(status, status.startsWith("Server is online") && status.contains("Listeners: 3 (2 unique)"));

        // With the feed gone, a new screen shows the playlist its manager saved and loads back
        serverUp = false;
        Audio589118 again = Robolectric.buildActivity(Audio589118.class).setup().get();
        Host.run();
        assertEquals(5, rows(again));
        assertEquals(PlaylistStatus.SAVED, Audio589118_PlaylistManager.readStatus(again));
    }
}
