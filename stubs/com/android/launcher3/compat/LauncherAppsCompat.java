/*
 * Stand-in for the Launcher3 host (com.android.launcher3), which no registry serves: the plain
 * behaviour of the members this project calls, no more.
 */
package com.android.launcher3.compat;

import android.content.Context;
import android.content.pm.LauncherActivityInfo;
import android.content.pm.LauncherApps;
import android.os.UserHandle;

import java.util.List;

/** The launcher activities of installed apps. */
public class LauncherAppsCompat {
    private static LauncherAppsCompat sInstance;
    private final LauncherApps mLauncherApps;

    private LauncherAppsCompat(Context context) {
        mLauncherApps = context.getSystemService(LauncherApps.class);
    }

    public static synchronized LauncherAppsCompat getInstance(Context context) {
        if (sInstance == null) sInstance = new LauncherAppsCompat(context.getApplicationContext());
        return sInstance;
    }

    public List<LauncherActivityInfo> getActivityList(String packageName, UserHandle user) {
        return mLauncherApps.getActivityList(packageName, user);
    }
}
