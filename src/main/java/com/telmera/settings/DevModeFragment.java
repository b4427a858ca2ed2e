/*
 * Shows the developer options from XML, bound to the named launcher preferences file rather than
 * the fragment's default one.
 */
package com.telmera.settings;

import android.os.Bundle;
import android.preference.PreferenceFragment;

import com.android.launcher3.R;

/**
 * The developer options screen, on the launcher's preferences.
 */
public class DevModeFragment extends PreferenceFragment {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set before the preferences are added.
        getPreferenceManager().setSharedPreferencesName("com.android.launcher3.prefs");
        addPreferencesFromResource(R.xml.dev_mode_preferences);
    }
}
