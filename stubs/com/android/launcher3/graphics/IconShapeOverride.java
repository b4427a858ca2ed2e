/*
 * Stand-in for the Launcher3 host (com.android.launcher3), which no registry serves: the plain
 * behaviour of the members this project calls, no more.
 */
package com.android.launcher3.graphics;

import android.content.Context;
import android.preference.ListPreference;

import com.android.launcher3.Utilities;

/** The icon shape the user picks, kept in the device preferences. */
public final class IconShapeOverride {
    public static final String KEY_PREFERENCE = "pref_override_icon_shape";

    /** Told the shape the user picked. */
    public interface IconShapePreferenceChangeCallback {
        void iconShapePreferenceChanged(String shape);
    }

    private IconShapeOverride() {
    }

    public static boolean isSupported(Context context) {
        return Utilities.ATLEAST_OREO;
    }

    public static String getAppliedValue(Context context) {
        return Utilities.getDevicePrefs(context).getString(KEY_PREFERENCE, "");
    }

    public static void handlePreferenceUi(ListPreference preference, IconShapePreferenceChangeCallback callback) {
        Context context = preference.getContext();
        preference.setValue(getAppliedValue(context));
        preference.setOnPreferenceChangeListener((pref, newValue) -> {
            String shape = (String) newValue;
            if (!getAppliedValue(context).equals(shape)) {
                Utilities.getDevicePrefs(context).edit().putString(KEY_PREFERENCE, shape).apply();
                if (callback != null) callback.iconShapePreferenceChanged(shape);
            }
            return true;
        });
    }
}
