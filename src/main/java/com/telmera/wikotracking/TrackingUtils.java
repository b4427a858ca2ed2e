package com.telmera.wikotracking;

import com.telmera.utils.LogUtil;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Crash and error reporting facade. The crash-report service is not part of this build: while
 * collection is switched on (the user's consent), each reported exception is written to the log
 * with the custom keys and user properties set so far; while it is off, reports are dropped.
 */
public class TrackingUtils {
    private static final String TAG = "TrackingUtils";
    private static TrackingUtils sInstance;

    private final Map<String, String> mKeys = new LinkedHashMap<>();
    private boolean mCollectionEnabled;

    /** The apps whose version a report can carry. */
    public enum AppVersion {
        SLP
    }

    /** Names of reported values. */
    public static class DataSet {
        /**
         * A report key as the analytics services take it: lower case, letters, digits and
         * underscores, never starting with a digit.
         */
        public static String formatKey(String key) {
            String formatted = key.trim().toLowerCase(Locale.US).replaceAll("[^a-z0-9_]", "_");
            if (!formatted.isEmpty() && Character.isDigit(formatted.charAt(0))) formatted = "_" + formatted;
            return formatted;
        }
    }

    private TrackingUtils() {
    }

    public static synchronized TrackingUtils getInstance() {
        if (sInstance == null) sInstance = new TrackingUtils();
        return sInstance;
    }

    public synchronized void setFirebaseCrashlytics(Boolean enable) {
        mCollectionEnabled = enable != null && enable;
    }

    public synchronized void setCustomKeyValue(String key, String value) {
        mKeys.put(DataSet.formatKey(key), value);
    }

    public void setUserGender(int gender) {
        setCustomKeyValue("user_gender", String.valueOf(gender));
    }

    public void setUserAge(int age) {
        setCustomKeyValue("user_age", String.valueOf(age));
    }

    public void setUserBirthday(Date birthday) {
        setCustomKeyValue("user_birthday",
                birthday == null ? null : new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(birthday));
    }

    public void logException(Throwable throwable) {
        report(throwable, null);
    }

    public void logExceptionWithVersion(Exception exception, AppVersion app, String version) {
        report(exception, DataSet.formatKey(app.name() + "_version") + "=" + version);
    }

    private synchronized void report(Throwable throwable, String extra) {
        if (!mCollectionEnabled || throwable == null) return;
        LogUtil.e(TAG, "Reported " + mKeys + (extra == null ? "" : " " + extra), throwable);
    }
}
