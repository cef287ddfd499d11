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
import org.robolectric.shadows.ShadowLooper;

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
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class Audio589159Test {
    private final AtomicInteger feedAsked = new AtomicInteger();
    private final ProxySelector proxies = ProxySelector.getDefault();
    private HttpServer server;

    @After
    public void tearDown() {
        ProxySelector.setDefault(proxies);
        server.stop(0);
    }

    // The stand-in server the arrays name (127.0.0.1:8089), answered by a server on a free port as the proxy
    private void serve() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            boolean status = exchange.getRequestURI().getPath().endsWith("/7.html");
            if (!status) {
                feedAsked.incrementAndGet();
            }
            byte[] body = (status ? "<html><body>3,1,12,100,2,128,Live Song</body></html>"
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

    // the context menu's "track info" of one row, until its dialog is up
    private static void trackInfo(Audio589159 activity, int position) throws InterruptedException {
        RoboMenuItem info = new RoboMenuItem(position);
        info.setGroupId(6);
        activity.onContextItemSelected(info);
        for (int i = 0; i < 200 && !activity.showingTrackInfo; i++) {
            Thread.sleep(20);
            Host.idle();
        }
    }

    @Test
    public void opensPlaysShowsLiveAndAssetTrackInfoAndLoadsItsSavedPlaylist() throws Exception {
        serve();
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

        trackInfo(activity, 2);   // the live entry: Closure16, then access$3300
        TextView figures = (TextView) ShadowDialog.getLatestDialog().findViewById(R.id.shoutcast_text);
        assertTrue(figures.getText().toString(), figures.getText().toString().contains("12"));
        assertTrue(activity.pendingTrackItem == null && activity.metadataTask == null);
        ShadowDialog.getLatestDialog().cancel();   // then the bundled tone's info, through the asset task
        Host.idle();
        trackInfo(activity, 0);   // Closure17
        // (Robolectric prepares a managed dialog only when it creates it, so read what the closure filled in)
        assertEquals("Tone A|A bundled tone", activity.trackInfoTitle + "|" + activity.trackInfoDescription);
        assertTrue(activity.pendingTrackItem == null && activity.metadataTask == null);

        controller.pause().stop().destroy();
        Host.run();
        activity = Robolectric.buildActivity(Audio589159.class).setup().get();
        Host.run();   // LOAD: the saved playlist, the feed not asked again
        assertEquals(5, ((RecyclerView) activity.findViewById(R.id.recycler)).getAdapter().getItemCount());
        assertEquals(1, feedAsked.get());
    }
}
