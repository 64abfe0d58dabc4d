package com.fennorex.anachidhamasiya;

/**
 * How podcast episodes are played.
 */
public enum PlayerType {
    /** Played while they are fetched from the web. */
    STREAM
}
