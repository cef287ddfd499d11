package com.mivorio.dev898491.app1027826;

/** One URL's entry in the audio cache: its file in the cache folder, whether that file is downloaded, its state. */
public class CacheItem {
    public enum CacheState {
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, READY, PLAYING, STREAMING, PAUSED, STOPPED
    }

    public String fileName = "";
    public boolean downloaded;
    public CacheState state = CacheState.NONE;
    /** Where playback of the item stands, in percent. */
    public int progress;

    public static CacheItem empty() {
        return new CacheItem();
    }
}
