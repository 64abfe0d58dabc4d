package com.fennorex.anachidhamasiya;

import android.content.Context;
import android.content.pm.PackageManager;

/**
 * Version information of the installed app.
 */
final class VersionUtils {

    private VersionUtils() {
    }

    /** The versionName of this package, or "" when the package manager does not know it. */
    static String getVersionName(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }
}
