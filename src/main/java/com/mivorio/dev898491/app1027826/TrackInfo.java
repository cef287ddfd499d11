package com.mivorio.dev898491.app1027826;

import android.media.MediaMetadataRetriever;

/** The tags the track-info dialog shows for a file: artist, album and year ("" when missing). */
final class TrackInfo {
    final String artist;
    final String album;
    final String year;

    private TrackInfo(String artist, String album, String year) {
        this.artist = artist;
        this.album = album;
        this.year = year;
    }

    /** The tags of the retriever's data source. */
    static TrackInfo read(MediaMetadataRetriever retriever) {
        return new TrackInfo(tag(retriever, MediaMetadataRetriever.METADATA_KEY_ARTIST),
                tag(retriever, MediaMetadataRetriever.METADATA_KEY_ALBUM),
                tag(retriever, MediaMetadataRetriever.METADATA_KEY_YEAR));
    }

    private static String tag(MediaMetadataRetriever retriever, int key) {
        String value = retriever.extractMetadata(key);
        return value != null ? value : "";
    }
}
