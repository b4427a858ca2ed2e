/*
 * Reads facts about the device: total RAM, a cached low-end verdict worked out from that RAM, a
 * normalized model name, an installed package's version name and the status bar height. If the
 * memory read fails, the failure is reported to tracking and the result is 0. A result of 0 leaves
 * the low-end verdict uncached, so the next call tries again.
 */
package com.telmera.wikoutils;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.Build;

import com.telmera.utils.LogUtil;
import com.telmera.wikotracking.TrackingUtils;

public class DeviceUtils {
    /**
     * Three cache states for mIsLowEnd, which stays UNKNOWN until a positive memory total has been
     * read.
     */
    private static int UNKNOWN = -1;
    private static int FALSE = 0;
    private static int TRUE = 1;

    private static int mIsLowEnd = UNKNOWN;
    /**
     * The API level of Android O, written as a literal.
     */
    private static int VERSION_CODES_O = 26;

    public static long getTotalMemory(Context context) {
        long res = 0;
        try {
            if (null != context) {
                ActivityManager activityManager = (ActivityManager) context
                        .getSystemService(Context.ACTIVITY_SERVICE);
                ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
                activityManager.getMemoryInfo(mi);
                // totalMem is in bytes, and the method returns 0 for a null context or any
                // exception.
                res = mi.totalMem;
            }
        } catch (Exception e) {
            com.telmera.wikotracking.TrackingUtils.getInstance().logException(e);
        }
        return res;
    }

    // Low end when the scaled total memory is at most 2000 on O and later, or 1000 on M and N.
    public static boolean isLowEnd(Context context) {
        if (mIsLowEnd == UNKNOWN) {
            long totalMem = getTotalMemory(context);
            if (totalMem > 0) {
                // Divides by 1,228,800 bytes, not by 1 MiB, so 2 GiB (2,147,483,648 bytes) scales
                // to 1747, which counts as low end on O.
                totalMem = totalMem / (1024 * 1024 + 180 * 1024);
                if (Build.VERSION.SDK_INT >= VERSION_CODES_O
                        && totalMem <= 2000) {
                    mIsLowEnd = TRUE;
                } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N
                        && totalMem <= 1000) {
                    mIsLowEnd = TRUE;
                } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                        && totalMem <= 1000) {
                    mIsLowEnd = TRUE;
                } else {
                    mIsLowEnd = FALSE;
                }
            }
        }
        return mIsLowEnd == TRUE;
    }

    public static String getWikoModelName() {
        // Lower-cases the model, turns spaces into underscores and removes every "3g" and "4g", so
        // "View 4G" becomes "view_".
        String model = android.os.Build.MODEL.trim().toLowerCase().replace(" ", "_")
                .replace("3g", "").replace("4g", "");
        LogUtil.d("DeviceUtils", " wiko model: " + model);
        return model;
    }

    public static String getVersionName(Context context, String packagename) {
        String version = null;
        try {
            if (null != context) {
                // Returns null for a null context or for a package that is not installed, because
                // getPackageInfo throws NameNotFoundException in that case.
                version = context.getPackageManager().getPackageInfo(packagename, 0).versionName;
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        return version;
    }

    public static int getStatusBarHeight(final Context context) {
        int result = 0;
        final Resources resources = context.getResources();
        final int resourceId = resources
                .getIdentifier("status_bar_height", "dimen", "android");
        // getIdentifier returns 0 when the dimension is missing, and the height then stays 0.
        if (resourceId > 0) {
            result = resources.getDimensionPixelSize(resourceId);
        }
        return result;
    }
}
