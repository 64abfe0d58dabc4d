package com.fennorex.anachidhamasiya;

/**
 * How the app uses its audio cache, as the app was configured.
 */
final class CachePolicy {

    private CachePolicy() {
    }

    /** Tracks may be downloaded into the cache, and deleted from it. */
    static boolean canDownload() {
        return true;
    }

    /** Downloaded files are kept in the cache. */
    static boolean isKeepingDownloads() {
        return true;
    }

    /** Tracks queued for download are not downloaded on their own. */
    static boolean isAutoDownloading() {
        return false;
    }
}
