package com.fennorex.anachidhamasiya;

import android.content.Context;

/**
 * The app's podcast settings.
 */
final class PodcastPreferences {

    private PodcastPreferences() {
    }

    /** The app streams podcast episodes; no other player type is offered. */
    static PlayerType getPlayerType(Context context) {
        return PlayerType.STREAM;
    }
}
