package com.fennorex.anachidhamasiya;

import android.support.v7.preference.PreferenceFragmentCompat;

/**
 * Preferences screen.
 *
 */
public class AndromoPreferencesFragment extends PreferenceFragmentCompat {

    /**
     * Final and empty, so this screen never shows preference entries.
     */
    @Override
    public final void a() {
        // No preferences are loaded
    }
}
