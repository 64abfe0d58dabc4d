package com.fennorex.anachidhamasiya;

/**
 * Told of each change of a cache item's state.
 */
public interface StatusListener {

    void onStatusChanged(String url, CacheItem.CacheState status);
}
