/*
 * Downloads a URL into a file. It checks the HTTP status and content type, then streams the body
 * into a sibling ".part" file while reporting progress to a listener that can stop it. After a
 * full download, the part file is renamed over the target. On leaving the try block, the
 * connection is closed and any part file still present is deleted, so a failed or stopped download
 * leaves the target as it was.
 */
package com.mivorio.dev898491.app1027826;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.Collection;

/** Fetches a URL over HTTP into a file. */
public final class UrlDownloader {

    /** Hears how far a download got; reportProgress returns true when the download is to stop. */
    public interface ProgressListener {
        /**
         * The number of bytes to receive between two progress reports.
         */
        int getNotifyInterval();

        /**
         * Gets -1 when the server sends no length.
         */
        void setTotalBytes(long bytes);

        boolean reportProgress(long progressBytes);
    }

    private UrlDownloader() {
    }

    /**
     * Downloads fromUri into toFile (through a ".part" file, so a failed or stopped download leaves no file).
     * Throws IOException when the server answers with an error or with one of the unacceptable content types.
     */
    public static void download(String fromUri, File toFile, String acceptHeader,
                                Collection<String> unacceptableMimeTypes, ProgressListener listener) throws IOException {
        URLConnection urlConnection = new URL(fromUri).openConnection();
        // Non-HTTP schemes, such as file:, are rejected before any part file is involved.
        if (!(urlConnection instanceof HttpURLConnection)) {
            throw new IOException("Not an HTTP URL: " + fromUri);
        }
        HttpURLConnection connection = (HttpURLConnection) urlConnection;
        File partFile = new File(toFile.getPath() + ".part");
        try {
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);
            if (acceptHeader != null && acceptHeader.length() > 0) {
                connection.setRequestProperty("Accept", acceptHeader);
            }
            int code = connection.getResponseCode();
            // Only 2xx answers pass. A redirect that HttpURLConnection does not follow itself,
            // such as one to another protocol, ends up here as an error.
            if (code < 200 || code >= 300) {
                throw new IOException("HTTP " + code + " " + connection.getResponseMessage() + ": " + fromUri);
            }
            String contentType = connection.getContentType();
            if (contentType != null && unacceptableMimeTypes != null) {
                // The parameters are dropped before comparing, case-insensitively: "Audio/MPEG;
                // charset=x" becomes "Audio/MPEG", which matches "audio/mpeg".
                String mimeType = contentType.split(";")[0].trim();
                for (String unacceptable : unacceptableMimeTypes) {
                    if (mimeType.equalsIgnoreCase(unacceptable)) {
                        throw new IOException("Unacceptable content type " + mimeType + ": " + fromUri);
                    }
                }
            }
            if (listener != null) {
                listener.setTotalBytes(connection.getContentLengthLong());
            }
            boolean stopped = false;
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(partFile)) {
                byte[] buffer = new byte[16384];
                long total = 0;
                long reported = 0;
                int n;
                while ((n = in.read(buffer)) >= 0) {
                    out.write(buffer, 0, n);
                    total += n;
                    // Reports come once at least the interval has arrived since the last report,
                    // not at exact multiples. With an interval of 65536 and reads of 16384 bytes,
                    // reports come at 65536, then 131072.
                    if (listener != null && total - reported >= listener.getNotifyInterval()) {
                        reported = total;
                        if (listener.reportProgress(total)) {
                            stopped = true;
                            break;
                        }
                    }
                }
                // The bytes received since the last report get a final report, so the listener
                // sees the total. A stop asked for here still skips the rename.
                if (!stopped && listener != null && total != reported) {
                    stopped = listener.reportProgress(total);
                }
            }
            // A stop returns without an exception. The finally block then deletes the part file,
            // and any existing target is kept.
            if (stopped) {
                return;
            }
            // This reads as (exists && !delete) || !rename. An old target is deleted first, and if
            // that fails, no rename is tried.
            if (toFile.exists() && !toFile.delete() || !partFile.renameTo(toFile)) {
                throw new IOException("Unable to write " + toFile.getPath());
            }
        } finally {
            connection.disconnect();
            // After a successful rename the part file is gone, so this only cleans up after
            // failures and stops.
            if (partFile.exists()) {
                partFile.delete();
            }
        }
    }
}
