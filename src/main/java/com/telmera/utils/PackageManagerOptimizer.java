/*
 * Caches package-manager look-ups of package info and app labels in one process-wide instance, and
 * empties both caches whenever a package is added, changed or removed. A label look-up goes
 * through the package-info cache. All cache reads and the receiver's clear are synchronized on the
 * instance, so a clear cannot interleave with a look-up.
 */
package com.telmera.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import java.util.HashMap;
import java.util.Map;

/**
 * PackageManager look-ups, kept until a package is added, changed or removed.
 */
public class PackageManagerOptimizer {
    private static PackageManagerOptimizer sInstance;

    private final PackageManager mPackageManager;
    /**
     * Keyed by package name and flags, so one package read with two flag sets takes two entries. A
     * null value records a package found missing, so it is not asked for again until the next
     * package broadcast.
     */
    private final Map<String, PackageInfo> mPackageInfos = new HashMap<>();
    private final Map<String, CharSequence> mLabels = new HashMap<>();

    private PackageManagerOptimizer(Context context) {
        mPackageManager = context.getPackageManager();
        IntentFilter filter = new IntentFilter(Intent.ACTION_PACKAGE_ADDED);
        filter.addAction(Intent.ACTION_PACKAGE_CHANGED);
        filter.addAction(Intent.ACTION_PACKAGE_REMOVED);
        // Package broadcasts carry a package: URI, so without this data scheme the filter would
        // match none of them.
        filter.addDataScheme("package");
        context.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                clear();
            }
        }, filter);
    }

    public static synchronized PackageManagerOptimizer getInstance(Context context) {
        // The application context is used because the static instance, and the receiver it
        // registers, outlive any one activity.
        if (sInstance == null) sInstance = new PackageManagerOptimizer(context.getApplicationContext());
        return sInstance;
    }

    private synchronized void clear() {
        mPackageInfos.clear();
        mLabels.clear();
    }

    /**
     * Returns null when the package is not installed.
     */
    public synchronized PackageInfo getPackageInfo(String packageName, int flags) {
        String key = packageName + "#" + flags;
        if (!mPackageInfos.containsKey(key)) {
            PackageInfo info;
            try {
                info = mPackageManager.getPackageInfo(packageName, flags);
            } catch (PackageManager.NameNotFoundException e) {
                info = null;
            }
            mPackageInfos.put(key, info);
        }
        return mPackageInfos.get(key);
    }

    public boolean isPackageInstalled(String packageName) {
        return getPackageInfo(packageName, 0) != null;
    }

    public static boolean isPackageInstalled(Context context, String packageName) {
        return getInstance(context).isPackageInstalled(packageName);
    }

    /**
     * Returns null when the package is not installed.
     */
    public synchronized CharSequence getApplicationLabel(String packageName) {
        if (!mLabels.containsKey(packageName)) {
            PackageInfo info = getPackageInfo(packageName, 0);
            mLabels.put(packageName, info == null ? null : mPackageManager.getApplicationLabel(info.applicationInfo));
        }
        return mLabels.get(packageName);
    }
}
