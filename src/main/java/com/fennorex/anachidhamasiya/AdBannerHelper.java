package com.fennorex.anachidhamasiya;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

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

    /** Leaves a screen's ad container empty and hidden; the container may be null. */
    public static void setup(Activity activity, LinearLayout container) {
        if (container != null) {
            container.setVisibility(View.GONE);
        }
    }

    /** Called when a screen comes back to the front; there is no ad to reload. */
    public static void reset() {
    }
}
