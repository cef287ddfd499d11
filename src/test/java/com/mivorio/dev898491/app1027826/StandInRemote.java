package com.mivorio.dev898491.app1027826;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ProxySelector;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The remote podcast/stream server the arrays name (http://127.0.0.1:8089/...), served on a free loopback
 * port as the JVM's HTTP proxy: the podcast feed at /feed.xml (its requests counted), the Shoutcast-style
 * status page at /7.html, 404 for anything else. close() stops it and puts the proxy setting back.
 */
final class StandInRemote implements AutoCloseable {
    final AtomicInteger feedAsked = new AtomicInteger();
    volatile String feed;
    volatile String status = "<html><body>3,1,12,100,2,128,Live Song</body></html>";
    volatile boolean feedMissing; // the feed answers 404
    volatile boolean holdFeed; // the feed answers only once closed
    private final CountDownLatch release = new CountDownLatch(1);
    /**
     * Captured before the constructor replaces it, so close() can put the original selector back.
     */
    private final ProxySelector proxies = ProxySelector.getDefault();
    private final HttpServer server;

    /** Serves a feed of the given number of episodes: "Ep 1" at http://127.0.0.1:8089/ep1.wav, and so on. */
    StandInRemote(int episodes) {
        StringBuilder items = new StringBuilder();
        for (int i = 1; i <= episodes; i++) {
            items.append("<item><title>Ep ").append(i).append("</title><enclosure url=\"http://127.0.0.1:8089/ep").append(i).append(".wav\"/></item>");
        }
        feed = "<rss><channel>" + items + "</channel></rss>";
        try {
            // Port 0 picks any free port. The app can keep using 8089 in its URLs, because the
            // proxy routes every request here whatever host and port they name.
            server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        server.createContext("/", this::answer);
        server.start();
        ProxySelector.setDefault(ProxySelector.of(server.getAddress()));
    }

    private void answer(HttpExchange exchange) {
        try {
            String path = exchange.getRequestURI().getPath();
            String page = path.equals("/7.html") ? status : null;
            if (path.equals("/feed.xml")) {
                feedAsked.incrementAndGet();
                // The response waits until close() or 10 seconds, so a test can act while a feed
                // request is still open.
                if (holdFeed) {
                    release.await(10, TimeUnit.SECONDS);
                }
                page = feedMissing ? null : feed;
            }
            byte[] body = page != null ? page.getBytes(StandardCharsets.UTF_8) : new byte[0];
            // A length of -1 sends a 404 with no body.
            exchange.sendResponseHeaders(page != null ? 200 : 404, page != null ? body.length : -1);
            exchange.getResponseBody().write(body);
        } catch (IOException | InterruptedException ignored) {
            // the app hung up
        }
        // Closes in every case, so the client is never left waiting on an open exchange.
        exchange.close();
    }

    /** The server goes down; the proxy setting stays, so the remote can't be had. */
    void stop() {
        server.stop(0);
    }

    @Override
    public void close() {
        // Releases a held feed first, so its handler does not block stop() for up to 10 seconds.
        release.countDown();
        ProxySelector.setDefault(proxies);
        server.stop(0);
    }
}
