/*
 * Stand-in for the remote podcast and live-stream server, which can't be had here.
 * Serves the files of a folder over HTTP on this machine (127.0.0.1):
 *   /feed.xml   the podcast RSS feed; "{{base}}" in it becomes http://<the request's Host>,
 *               so its episode URLs point back at this server on whatever port it runs
 *   /live       the "live stream" (live.wav)
 *   /7.html     the Shoutcast-style status line of the live stream
 *   /<file>     any other file of the folder (the episodes' audio)
 * Run: java stubs/server/StandInServer.java [port, default 8089] [folder, default stubs/server/www]
 * JDK only.
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

public class StandInServer {

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8089;
        // Absolute and normalized, so the startsWith check below compares paths of the same form.
        Path folder = Paths.get(args.length > 1 ? args[1] : "stubs/server/www").toAbsolutePath().normalize();
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", exchange -> serve(exchange, folder));
        server.start();
        System.out.println("Stand-in server: http://127.0.0.1:" + port + "/ serving " + folder);
    }

    private static void serve(HttpExchange exchange, Path folder) throws IOException {
        try {
            String name = exchange.getRequestURI().getPath();
            if ("/live".equals(name)) {
                name = "/live.wav";
            }
            // The leading slash is dropped, because resolving an absolute path would ignore the
            // folder.
            Path file = folder.resolve(name.substring(1)).normalize();
            // Paths that climb out of the folder with "..", and directories, get a 404.
            if (!file.startsWith(folder) || !Files.isRegularFile(file)) {
                exchange.sendResponseHeaders(404, -1);
                // The finally block still closes the exchange after this return.
                return;
            }
            byte[] body = Files.readAllBytes(file);
            String type = "application/octet-stream";
            if (name.endsWith(".xml")) {
                // The Host header carries the port the client used, so episode URLs point back at
                // this server on any port.
                String host = exchange.getRequestHeaders().getFirst("Host");
                // The placeholder is replaced before the length is sent, because the replacement
                // changes the byte count.
                body = new String(body, StandardCharsets.UTF_8).replace("{{base}}", "http://" + host)
                        .getBytes(StandardCharsets.UTF_8);
                type = "application/rss+xml; charset=utf-8";
            } else if (name.endsWith(".html")) {
                type = "text/html; charset=utf-8";
            } else if (name.endsWith(".wav")) {
                type = "audio/wav";
            }
            exchange.getResponseHeaders().set("Content-Type", type);
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        } finally {
            exchange.close();
        }
    }
}
