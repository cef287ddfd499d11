package com.mivorio.dev898491.app1027826;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ProxySelector;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class Audio589184Test {
    private final AtomicInteger feedAsked = new AtomicInteger();
    private final ProxySelector proxies = ProxySelector.getDefault();
    private HttpServer server;

    @After
    public void tearDown() {
        ProxySelector.setDefault(proxies);
        server.stop(0);
    }

    // Asks the screen for a row's track info and waits for the info dialog
    private static TextView info(Audio589184 screen, int row, int view) throws InterruptedException {
        screen.onContextItemSelected(new RoboMenu(screen).add(6, row, 0, "info"));
        for (int i = 0; i < 200 && !screen.showingTrackInfo; i++) {
            Thread.sleep(20);
            Host.idle();
        }
        TextView text = (TextView) ShadowDialog.getLatestDialog().findViewById(view);
        screen.showingTrackInfo = false;
        screen.removeDialog(2);
        return text;
    }

    @Test
    public void playsShowsTrackInfoAndLoadsItsSavedPlaylist() throws Exception {
        // The arrays' stand-in server (127.0.0.1:8089), answered by a server on a free port as the proxy
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            boolean status = exchange.getRequestURI().getPath().endsWith("/7.html");
            byte[] body = (status ? "<html><body>3,1,12,100,2,128,Live Song</body></html>"
                    : "<rss><channel><item><title>Ep 1</title><enclosure url=\"http://127.0.0.1:8089/ep1.wav\"/></item></channel></rss>")
                    .getBytes(StandardCharsets.UTF_8);
            if (!status) {
                feedAsked.incrementAndGet();
            }
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        ProxySelector.setDefault(ProxySelector.of(server.getAddress()));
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
        assertEquals(1, feedAsked.get());
        assertEquals(PlaylistStatus.SAVED, Audio589184_PlaylistManager.getStatus(screen));
    }
}
