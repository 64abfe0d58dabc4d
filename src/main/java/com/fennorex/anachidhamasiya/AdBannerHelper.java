package com.fennorex.anachidhamasiya;

/**
 * Stand-in for the ad banner helper: the ad service is not part of this build, so no ad is loaded
 * or shown.
 */
public final class AdBannerHelper {

    private AdBannerHelper() {
    }

    /** Called once from the application's onCreate; there is no ad SDK to set up. */
    public static void initialize() {
    }
}
