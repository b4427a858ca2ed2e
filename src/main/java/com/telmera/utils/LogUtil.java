package com.telmera.utils;

import android.util.Log;

/**
 * Log wrapper over android.util.Log. Debug and info lines are written only while the debug switch
 * is on; warnings and errors always are. A null message is written as "null".
 */
public class LogUtil {
    private static boolean sDebug = true;

    public static void setBuildConfigDebug(boolean debug) {
        sDebug = debug;
    }

    public static void d(String tag, String msg) {
        if (sDebug) Log.d(tag, String.valueOf(msg));
    }

    public static void i(String tag, String msg) {
        if (sDebug) Log.i(tag, String.valueOf(msg));
    }

    public static void w(String tag, String msg) {
        Log.w(tag, String.valueOf(msg));
    }

    public static void e(String tag, String msg) {
        Log.e(tag, String.valueOf(msg));
    }

    public static void e(String tag, String msg, Throwable tr) {
        Log.e(tag, String.valueOf(msg), tr);
    }
}
