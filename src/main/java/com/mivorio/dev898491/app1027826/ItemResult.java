package com.mivorio.dev898491.app1027826;

/**
 * A live stream's figures, as its Shoutcast-style status line gives them:
 * current listeners, stream status (non-zero when the source is on the air), peak listeners,
 * max listeners, unique listeners, bitrate and the song title.
 */
final class ItemResult {
    private static final ItemResult EMPTY = new ItemResult(0, 0, 0, 0, 0, 0, "");

    final int currentListeners;
    final int streamStatus;
    final int peakListeners;
    final int maxListeners;
    final int uniqueListeners;
    final int bitrate;
    private final String songTitle;

    ItemResult(int currentListeners, int streamStatus, int peakListeners, int maxListeners,
            int uniqueListeners, int bitrate, String songTitle) {
        this.currentListeners = currentListeners;
        this.streamStatus = streamStatus;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.uniqueListeners = uniqueListeners;
        this.bitrate = bitrate;
        this.songTitle = songTitle;
    }

    /** The one "no figures" result; the screens compare against it by identity. */
    static ItemResult empty() {
        return EMPTY;
    }

    String getSongTitle() {
        return songTitle;
    }
}
