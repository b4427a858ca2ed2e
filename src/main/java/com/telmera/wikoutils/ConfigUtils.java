/*
 * Holds two configuration helpers: one enables a provider component in this app, and the other
 * picks the default icon shape path. The shape path is non-empty only on low-RAM devices.
 */
package com.telmera.wikoutils;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;

import com.android.launcher3.R;

public class ConfigUtils {
    public static void enablePredictiveAppProvider(Context context) {
        ComponentName componentName = new ComponentName(context,
                "com.telmera.PredictiveAppsProvider2");
        // With flags 0, DONT_KILL_APP is not set, so the system may stop the app when the state
        // changes.
        context.getPackageManager().setComponentEnabledSetting(componentName,
                PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
                0);
    }

    public static final String getDefaultShape(Context c) {
        String shape = "";
        if (((ActivityManager) c.getSystemService(Context.ACTIVITY_SERVICE)).isLowRamDevice()) {
            // Takes the fourth entry, and throws if the array holds fewer than four values.
            shape = c.getResources().getStringArray(R.array.icon_shape_override_paths_values)[3];
        }
        return shape;
    }
}
