/*
 * Persists bundle state flags in a dedicated shared preferences file: whether a remote bundle or
 * an offline bundle is present, and a marker set while an offline bundle is loading. The lazily
 * created shared instance and every accessor are synchronized, and writes use apply, so they reach
 * disk asynchronously after the in-memory update.
 */
package io.branch.search;

import android.content.Context;
import android.content.SharedPreferences;

public class BundlePreferences {
    private final static String KEY_REMOTE_BUNDLE = "KEY_REMOTE_BUNDLE";
    private final static String KEY_OFFLINE_BUNDLE = "KEY_OFFLINE_BUNDLE";
    /**
     * Stored as a string whose value is the offline key's name, which isLoadingOffline compares
     * against.
     */
    private final static String KEY_LOADING_BUNDLE = "KEY_LOADING_BUNDLE";

    public final SharedPreferences preferences;

    public static BundlePreferences instance;

    /**
     * Only the context passed on the first call is used; later calls return the same instance.
     */
    public synchronized static BundlePreferences getInstance(Context context) {
        if (instance == null) {
            instance = new BundlePreferences(context);
        }
        return instance;
    }

    public BundlePreferences(Context context) {
        this.preferences = BranchSharedPrefs.getPrefs(context, BranchSharedPrefs.PrefsFile.bundle_update_lock);
    }

    /**
     * Mark that this device has an offline bundle, and delete the marker that we were in the middle
     * of loading an offline bundle.
     */
    public synchronized void markOfflineBundle() {
        // Both edits go through one editor, so the offline flag and the removal of the loading
        // marker are applied together.
        preferences.edit().putBoolean(KEY_OFFLINE_BUNDLE, true).remove(KEY_LOADING_BUNDLE).apply();
    }

    public synchronized boolean isRemoteBundle() {
        return preferences.getBoolean(KEY_REMOTE_BUNDLE, false);
    }

    public synchronized boolean isOfflineBundle() {
        return preferences.getBoolean(KEY_OFFLINE_BUNDLE, false);
    }

    public synchronized boolean isLoadingOffline() {
        // A missing key reads as an empty string, so no marker means false.
        return preferences.getString(KEY_LOADING_BUNDLE, "").equals(KEY_OFFLINE_BUNDLE);
    }

    public synchronized void markRemoteBundle() {
        preferences.edit().putBoolean(KEY_REMOTE_BUNDLE, true).apply();
    }

    public synchronized void markLoadingOffline() {
        preferences.edit().putString(KEY_LOADING_BUNDLE, KEY_OFFLINE_BUNDLE).apply();
    }
}
