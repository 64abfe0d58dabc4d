package com.fennorex.anachidhamasiya;

/**
 * The cache entry of one track: its local file, download state and resume position.
 */
public class CacheItem {

    public enum CacheState {
        NONE,
        QUEUED,
        DOWNLOADING,
        DOWNLOADED,
        READY,
        CANCELLED,
        ERROR,
        STOPPED,
        STREAMING,
        PLAYING,
        PAUSED
    }

    public final String url;
    public String path = "";
    public int progress;
    public CacheState state = CacheState.NONE;
    /** The file at path is fully downloaded. */
    public boolean downloaded;

    public CacheItem(String url) {
        this.url = url;
    }

    /** A neutral item: state NONE, not downloaded, no path. */
    public static CacheItem empty() {
        return new CacheItem("");
    }
}
