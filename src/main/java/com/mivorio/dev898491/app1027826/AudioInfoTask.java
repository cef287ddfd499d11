package com.mivorio.dev898491.app1027826;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Fetches a live stream's Shoutcast-style status page (/7.html on the stream's host and port) and
 * reads its status line: "current,status,peak,max,unique,bitrate,song title" inside the body.
 */
final class AudioInfoTask extends InfoLoadTask<String, ItemResult> {

    /**
     * Answers on the main thread: onError(url, code) first when the figures can't be had, then
     * onResult with the figures, or with ItemResult.empty() after an error.
     */
    interface ItemCallback {
        void onResult(ItemResult result);

        void onError(String url, int code);
    }

    /** The url can't name a status page, or the server has none (HTTP status other than 200). */
    private static final int NO_STATUS_PAGE = -1;
    /** The server can't be reached or stops answering; worth another try later. */
    private static final int UNREACHABLE = -2;
    /** The page holds no status line. */
    private static final int BAD_STATUS_LINE = -3;

    private static final int TIMEOUT_MILLIS = 15000;
    private static final int MAX_PAGE_BYTES = 65536;
    private static final Pattern BODY = Pattern.compile("<body[^>]*>(.*?)(?:</body>|$)", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

    private final ItemCallback callback;
    private String url;
    private int error;

    AudioInfoTask(ItemCallback callback) {
        this.callback = callback;
    }

    @Override
    protected ItemResult doInBackground(String... urls) {
        url = urls[0];
        HttpURLConnection connection = null;
        try {
            URL stream = new URL(url);
            URL page = new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html");
            connection = (HttpURLConnection) page.openConnection();
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);
            // Shoutcast servers send the status page only to browsers, the stream to anything else
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                error = NO_STATUS_PAGE;
                return null;
            }
            ItemResult result = parse(read(connection.getInputStream()));
            if (result == null) {
                error = BAD_STATUS_LINE;
            }
            return result;
        } catch (MalformedURLException e) {
            error = NO_STATUS_PAGE;
            return null;
        } catch (IOException e) {
            error = UNREACHABLE;
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    @Override
    protected void onPostExecute(ItemResult result) {
        if (result == null) {
            callback.onError(url, error);
            result = ItemResult.empty();
        }
        callback.onResult(result);
    }

    private static String read(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream page = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int count;
            while (page.size() < MAX_PAGE_BYTES && (count = in.read(buffer)) != -1) {
                page.write(buffer, 0, count);
            }
            return new String(page.toByteArray(), StandardCharsets.UTF_8);
        } finally {
            in.close();
        }
    }

    /** The figures of the status line inside the page's body, or null when there is none. */
    private static ItemResult parse(String page) {
        Matcher body = BODY.matcher(page);
        String line = body.find() ? body.group(1) : page;
        String[] fields = line.trim().split(",", 7);
        if (fields.length < 7) {
            return null;
        }
        int[] figures = new int[6];
        try {
            for (int i = 0; i < figures.length; i++) {
                figures[i] = Integer.parseInt(fields[i].trim());
            }
        } catch (NumberFormatException e) {
            return null;
        }
        return new ItemResult(figures[0], figures[1], figures[2], figures[3], figures[4], figures[5], fields[6]);
    }
}
