package com.common.upgrade.jwt;

import android.util.Log;

/**
 * The log of the token client.
 */
public class JwtLog {
    public static void log(String tag, String message) {
        Log.d(tag, message);
    }

    public static void error(String tag, String message) {
        Log.e(tag, message);
    }
}
