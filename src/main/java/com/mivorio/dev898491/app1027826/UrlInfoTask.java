package com.mivorio.dev898491.app1027826;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/** Reads the tags of a remote file over HTTP; answers null when the file can't be had. */
final class UrlInfoTask extends InfoLoadTask<String, TrackInfo> {
    private final InfoCallback callback;

    UrlInfoTask(InfoCallback callback) {
        this.callback = callback;
    }

    @Override
    protected TrackInfo doInBackground(String... urls) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // The header map is empty; an unreadable or unreachable file throws here, and the task
            // answers null.
            retriever.setDataSource(urls[0], new HashMap<String, String>());
            return TrackInfo.read(retriever);
        } catch (RuntimeException e) {
            return null;
        } finally {
            try {
                // Released on both paths so the retriever's resources are freed even when reading
                // fails.
                retriever.release();
            } catch (IOException e) {
                // nothing more to free
            }
        }
    }

    @Override
    protected void onPostExecute(TrackInfo trackInfo) {
        // Gets null whenever the tags could not be read.
        callback.onTrackInfo(trackInfo);
    }
}
