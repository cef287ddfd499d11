package com.mivorio.dev898491.app1027826;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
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
public class Audio589505Test {
    private final AtomicInteger feedAsked = new AtomicInteger();
    private final ProxySelector proxies = ProxySelector.getDefault();
    private HttpServer server;

    @After
    public void tearDown() {
        ProxySelector.setDefault(proxies);
        server.stop(0);
    }

    // Answers for the stand-in server the arrays name (127.0.0.1:8089), as the proxy, from a free port
    private void serve() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            boolean status = exchange.getRequestURI().getPath().equals("/7.html");
            if (!status) {
                feedAsked.incrementAndGet();
            }
            byte[] body = (status ? "<html><body>4,1,9,50,3,96,Live Song</body></html>"
                    : "<rss><channel><item><title>Ep 1</title><enclosure url=\"http://127.0.0.1:8089/ep1.wav\"/></item>"
                    + "<item><title>Ep 2</title><enclosure url=\"http://127.0.0.1:8089/ep2.wav\"/></item></channel></rss>")
                    .getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        ProxySelector.setDefault(new ProxySelector() {
            @Override
            public List<Proxy> select(URI uri) {
                return Collections.singletonList(new Proxy(Proxy.Type.HTTP, server.getAddress()));
            }

            @Override
            public void connectFailed(URI uri, SocketAddress address, IOException e) {
            }
        });
    }

    @Test
    public void opensPlaysShowsLiveStatusAndLoadsItsSavedPlaylist() throws Exception {
        serve();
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
        for (int i = 0; i < 200 && !activity.showingTrackInfo; i++) {
            Thread.sleep(20);
            Host.idle();
        }
        String figures = ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.shoutcast_text)).getText().toString();
        assertTrue(figures, figures.contains("online") && figures.contains("96 kbps"));
        assertTrue(activity.pendingItem == null && activity.infoTask == null);

        controller.pause().stop().destroy();
        Host.run();
        activity = Robolectric.buildActivity(Audio589505.class).setup().get();
        Host.run();   // LOAD: the saved playlist; the feed is not asked again
        assertEquals(5, ((RecyclerView) activity.findViewById(R.id.recycler)).getAdapter().getItemCount());
        assertEquals(1, feedAsked.get());
        assertEquals(PlaylistStatus.SAVED, Audio589505_PlaylistManager.readStatus(activity));
    }
}
