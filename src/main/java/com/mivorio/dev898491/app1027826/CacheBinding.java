package com.mivorio.dev898491.app1027826;

/** What the audio cache tells about its items. */
public interface CacheBinding {

    interface StatusListener {
        void onStatusChanged(String from, CacheItem.CacheState status);
    }
}
