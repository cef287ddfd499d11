package com.mivorio.dev898491.app1027826;

/** The app's fixed audio cache configuration (it offers no setting for it). */
public final class CachePrefs {
    private CachePrefs() {
    }

    /** Cached files are kept on disk and used. */
    public static boolean isDiskCacheEnabled() {
        return true;
    }

    /** Items left queued for download are downloaded when a screen syncs with the cache. */
    public static boolean isAutoDownloadEnabled() {
        return true;
    }
}
