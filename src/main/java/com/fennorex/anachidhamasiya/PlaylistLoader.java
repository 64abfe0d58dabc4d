package com.fennorex.anachidhamasiya;

import com.fennorex.anachidhamasiya.CacheItem.CacheState;

/**
 * The audio cache: the cache items of downloaded tracks, by their URL.
 */
public interface PlaylistLoader {

    /** The item of url; an empty item when there is none. */
    CacheItem getItem(String url);

    /** The folder that downloaded files are kept in. */
    String getCacheDirPath();

    void setListener(StatusListener listener);

    /** Stores the playback position to resume the item from. */
    void setProgress(String url, int progress);

    void setProgressStatus(String url, int progress, CacheState status);

    /** Sets the item's state, creating the item when url has none, and tells the listener. */
    void setStatus(String url, CacheState status);

    /** Sets the item's local file, creating the item when url has none. */
    void setPath(String url, String path);

    /** Marks the item's file as fully downloaded or not. */
    void setFinished(String url, boolean finished);

    boolean hasItem(String url);

    /** The item exists and its file is fully downloaded. */
    boolean isCached(String url);

    CacheState getStatus(String url);

    String getPath(String url);

    /** The path that a download of url is written to before it is complete. */
    String getTempPath(String url);

    /** A new path in the cache folder for a download of url; it is not stored. */
    String createPath(String url);
}
