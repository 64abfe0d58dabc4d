/*
 * Preference screen fragment whose onCreatePreferences loads nothing, so it shows an empty list.
 */
package com.fennorex.anachidhamasiya;

import android.os.Bundle;
import android.support.v7.preference.PreferenceFragmentCompat;

/**
 * Preferences screen.
 *
 */
public class AndromoPreferencesFragment extends PreferenceFragmentCompat {

    @Override
    public final void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        // No preferences are loaded
    }
}
