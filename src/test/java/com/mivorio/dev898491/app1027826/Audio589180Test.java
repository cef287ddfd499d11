package com.mivorio.dev898491.app1027826;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.View;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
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
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class Audio589180Test {
    private static final String FEED = "<rss><channel><item><title>Ep 1</title><enclosure url=\"http://HOST/ep1.wav\"/></item>"
            + "<item><title>Ep 2</title><enclosure url=\"http://HOST/ep2.wav\"/></item></channel></rss>";
    private final AtomicInteger feedFetches = new AtomicInteger();
    private HttpServer server;
    private ProxySelector proxies;

    @Before
    public void setUp() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            boolean status = exchange.getRequestURI().getPath().equals("/7.html");
            if (!status) {
                feedFetches.incrementAndGet();
            }
            byte[] body = (status ? "<html><body>3,1,12,100,2,128,Live Song</body></html>"
                    : FEED.replace("HOST", exchange.getRequestHeaders().getFirst("Host"))).getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        // The arrays name the stand-in server at 127.0.0.1:8089; this server answers for it, as the proxy.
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
        Host.bind(AudioService.class, AudioService.ACTION_START);   // the screen binds with this action
    }

    @After
    public void tearDown() {
        ProxySelector.setDefault(proxies);
        server.stop(0);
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
        for (int i = 0; i < 200 && !screen.showingTrackInfo; i++) {
            Thread.sleep(50);
            Host.idle();
        }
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
        assertEquals(1, feedFetches.get());
    }
}
