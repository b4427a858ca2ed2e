/*
 * Writes info and error lines to the Android log, putting "Upgrade." before each caller's tag.
 */
package com.common.upgrade.utils;

import android.util.Log;

/**
 * The upgrade module's log.
 */
public class UpgradeLog {
    private static final UpgradeLog INSTANCE = new UpgradeLog();

    public static UpgradeLog getInstance() {
        return INSTANCE;
    }

    public void info(String tag, String message) {
        // A tag of "UpgradeManager" logs as "Upgrade.UpgradeManager".
        Log.i("Upgrade." + tag, message);
    }

    public void error(String tag, String message) {
        Log.e("Upgrade." + tag, message);
    }
}
