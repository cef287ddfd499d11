package com.mivorio.dev898491.app1027826;

/** Answer of AssetInfoTask and UrlInfoTask: the track's tags, or null when none can be read. */
interface InfoCallback {
    /**
     * trackInfo may be null when no tags can be read, so check it before use.
     */
    void onTrackInfo(TrackInfo trackInfo);
}
