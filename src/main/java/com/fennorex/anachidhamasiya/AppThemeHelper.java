package com.fennorex.anachidhamasiya;

import android.content.Context;

/**
 * The app's accent colour and name.
 */
final class AppThemeHelper {

    private AppThemeHelper() {
    }

    static int getAccentColor(Context context) {
        return ThemeUtils.getAttrColor(context, R.attr.colorAccent);
    }

    /** The app's name; the accent colour is the one the screen shows it with. */
    static String getAppLabel(Context context, int accentColor) {
        return context.getString(R.string.app_name);
    }
}
