package com.fennorex.anachidhamasiya;

/**
 * Told on the main thread of the tags read from a track's file; null when they could not be read.
 */
public interface TrackInfoListener {

    void onTrackInfoLoaded(TrackInfo trackInfo);
}
