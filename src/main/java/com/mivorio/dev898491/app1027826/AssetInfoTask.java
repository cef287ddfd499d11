/*
 * Reads the artist, album and year tags of a bundled asset on the task's background thread and
 * hands them to the callback in onPostExecute. If the retriever rejects the source, the callback
 * gets null instead. The task owns the descriptor it is given: the descriptor is closed after the
 * read, whatever the outcome.
 */
package com.mivorio.dev898491.app1027826;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/** Reads the tags of a bundled (asset) file; answers null when the file can't be read. */
final class AssetInfoTask extends InfoLoadTask<AssetFileDescriptor, TrackInfo> {
    private final InfoCallback callback;

    AssetInfoTask(InfoCallback callback) {
        this.callback = callback;
    }

    @Override
    protected TrackInfo doInBackground(AssetFileDescriptor... files) {
        AssetFileDescriptor file = files[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // An asset descriptor can cover a slice of a larger file, so the offset and length are
            // needed to read only this asset.
            retriever.setDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
            return TrackInfo.read(retriever);
        } catch (RuntimeException e) {
            return null;
        } finally {
            // Releasing the retriever and closing the descriptor happen in finally, so both are
            // freed on success and on failure.
            try {
                retriever.release();
            } catch (IOException e) {
                // nothing more to free
            }
            try {
                file.close();
            } catch (IOException e) {
                // already closed
            }
        }
    }

    @Override
    protected void onPostExecute(TrackInfo trackInfo) {
        callback.onTrackInfo(trackInfo);
    }
}
