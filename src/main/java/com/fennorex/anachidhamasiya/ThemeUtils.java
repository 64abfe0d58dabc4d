package com.fennorex.anachidhamasiya;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Color;

/**
 * Reads colours and styles from the app's themes.
 */
final class ThemeUtils {

    private ThemeUtils() {
    }

    /** The colour a theme attribute of the context gives, 0 when it gives none. */
    static int getAttrColor(Context context, int attr) {
        return color(context.getTheme(), attr, 0);
    }

    /** The resource a theme attribute of the context refers to, 0 when it refers to none. */
    static int getAttrResourceId(Context context, int attr) {
        TypedArray values = context.obtainStyledAttributes(new int[] {attr});
        try {
            return values.getResourceId(0, 0);
        } finally {
            values.recycle();
        }
    }

    /** A theme made of the given style. */
    static Resources.Theme resolveStyle(Context context, int styleRes) {
        Resources.Theme theme = context.getResources().newTheme();
        theme.applyStyle(styleRes, true);
        return theme;
    }

    /** The colour of primary text in the theme: the colour of active controls. */
    static int getActiveColor(Resources.Theme theme) {
        return color(theme, android.R.attr.textColorPrimary, Color.WHITE);
    }

    /** The colour of secondary text in the theme, or the active colour at half strength. */
    static int getInactiveColor(Resources.Theme theme, int activeColor) {
        return color(theme, android.R.attr.textColorSecondary, (activeColor & 0x00FFFFFF) | 0x80000000);
    }

    private static int color(Resources.Theme theme, int attr, int fallback) {
        TypedArray values = theme.obtainStyledAttributes(new int[] {attr});
        try {
            return values.getColor(0, fallback);
        } finally {
            values.recycle();
        }
    }
}
