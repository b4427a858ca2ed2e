package com.common.upgrade.utils;

import android.app.DownloadManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Environment;

/**
 * Starts an upgrade's download and keeps its state: the download id, the downloaded file and the
 * versions it upgrades between.
 */
public class DownloadHelper {
    private static final String PREFS = "upgrade_download";

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /**
     * Enqueues the download into the app's external downloads, which the FileProvider shares with
     * the installer, and remembers its id.
     */
    public static long startDownload(Context context, String url, String title) {
        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url))
                .setDestinationInExternalFilesDir(context, Environment.DIRECTORY_DOWNLOADS, Uri.parse(url).getLastPathSegment())
                .setTitle(title)
                .setMimeType("application/vnd.android.package-archive")
                .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
        long id = context.getSystemService(DownloadManager.class).enqueue(request);
        saveDownloadId(context, id);
        return id;
    }

    public static long getDownloadId(Context context) {
        return prefs(context).getLong("download_id", -1);
    }

    public static void saveDownloadId(Context context, long id) {
        prefs(context).edit().putLong("download_id", id).apply();
    }

    public static void savePath(Context context, String path) {
        prefs(context).edit().putString("path", path).apply();
    }

    public static void saveUpgradeVersion(Context context, String key, long originVersion, long version) {
        prefs(context).edit().putString("key", key).putLong("origin_version", originVersion)
                .putLong("version", version).apply();
    }
}
