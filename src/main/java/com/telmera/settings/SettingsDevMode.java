package com.telmera.settings;

import android.content.Context;
import android.content.SharedPreferences;

import com.android.launcher3.Utilities;

/**
 * The hidden developer mode and its options, kept in the launcher's preferences.
 */
public class SettingsDevMode {
    static final String KEY_ENABLED = "pref_dev_mode_enabled";
    static final String KEY_ROUND_ICONS = "pref_dev_round_icons";
    private static SettingsDevMode sInstance;

    private final SharedPreferences mPrefs;

    private SettingsDevMode(Context context) {
        mPrefs = Utilities.getPrefs(context);
    }

    public static synchronized SettingsDevMode getInstance(Context context) {
        if (sInstance == null) sInstance = new SettingsDevMode(context.getApplicationContext());
        return sInstance;
    }

    public boolean isEnabled() {
        return mPrefs.getBoolean(KEY_ENABLED, false);
    }

    public void setIsEnabled(boolean enabled) {
        mPrefs.edit().putBoolean(KEY_ENABLED, enabled).apply();
    }

    /**
     * Round icons are a developer option: only while developer mode is on.
     */
    public boolean roundIcons() {
        return isEnabled() && mPrefs.getBoolean(KEY_ROUND_ICONS, false);
    }
}
