/*
 * Stand-in for the Launcher3 host (com.android.launcher3), which no registry serves: the plain
 * behaviour of the members this project calls, no more.
 */
package com.android.launcher3;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

/** Shared helpers of the launcher. */
public final class Utilities {
    public static final boolean ATLEAST_MARSHMALLOW = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
    public static final boolean ATLEAST_OREO = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O;

    /** The launcher's own preferences file. */
    public static final String SHARED_PREFERENCES_KEY = "com.android.launcher3.prefs";
    /** Preferences that describe the device rather than the user's choices. */
    public static final String DEVICE_PREFERENCES_KEY = "com.android.launcher3.device.prefs";

    private Utilities() {
    }

    public static SharedPreferences getPrefs(Context context) {
        return context.getApplicationContext().getSharedPreferences(SHARED_PREFERENCES_KEY, Context.MODE_PRIVATE);
    }

    public static SharedPreferences getDevicePrefs(Context context) {
        return context.getApplicationContext().getSharedPreferences(DEVICE_PREFERENCES_KEY, Context.MODE_PRIVATE);
    }

    /** Trims the white space, Unicode spaces included, at both ends. */
    public static String trim(CharSequence s) {
        if (s == null) return null;
        return s.toString().replaceAll("^[\\s\\u00A0\\u2000-\\u200B\\u3000]+|[\\s\\u00A0\\u2000-\\u200B\\u3000]+$", "");
    }
}
