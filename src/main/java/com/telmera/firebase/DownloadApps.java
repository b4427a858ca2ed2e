/*
 * Carries the settings of one app download, fixed when the object is built, and copies them into
 * an Android Bundle whose snake_case keys are what the receiving side reads. Construction is the
 * only way in: the twenty constructor arguments land in final fields, and getBundleExtras turns
 * each field into exactly one Bundle entry, fifteen as strings and five as booleans.
 */
package com.telmera.firebase;

import android.os.Bundle;

/**
 * An app download handed to the package installer (com.telmera.packageinstaller) in the extras of
 * its "installapk" hit.
 */
public class DownloadApps {
    /**
     * All fields are final and set only by the constructor, so every call to getBundleExtras
     * returns the same values.
     */
    private final String type;
    private final String appName;
    private final String downloadUrl;
    private final String appSize;
    private final String source;
    private final String packageName;
    private final String versionName;
    private final String clickUrl;
    private final String postbackUrl;
    private final boolean wifiOnly;
    private final boolean silentInstall;
    private final String iconUrl;
    private final String description;
    private final String developer;
    private final String category;
    private final String rating;
    private final String md5;
    private final boolean openAfterInstall;
    private final boolean showProgress;
    private final boolean showNotification;

    /**
     * Arguments are positional and many neighbours share a type, so swapping two of them, such as
     * clickUrl and postbackUrl, still compiles and silently sends each value under the other's
     * key.
     */
    public DownloadApps(String type, String appName, String downloadUrl, String appSize, String source,
                        String packageName, String versionName, String clickUrl, String postbackUrl,
                        boolean wifiOnly, boolean silentInstall, String iconUrl, String description,
                        String developer, String category, String rating, String md5,
                        boolean openAfterInstall, boolean showProgress, boolean showNotification) {
        this.type = type;
        this.appName = appName;
        this.downloadUrl = downloadUrl;
        this.appSize = appSize;
        this.source = source;
        this.packageName = packageName;
        this.versionName = versionName;
        this.clickUrl = clickUrl;
        this.postbackUrl = postbackUrl;
        this.wifiOnly = wifiOnly;
        this.silentInstall = silentInstall;
        this.iconUrl = iconUrl;
        this.description = description;
        this.developer = developer;
        this.category = category;
        this.rating = rating;
        this.md5 = md5;
        this.openAfterInstall = openAfterInstall;
        this.showProgress = showProgress;
        this.showNotification = showNotification;
    }

    /**
     * Builds a fresh Bundle on each call, so a caller that edits the result does not change later
     * results; a null string field is still put under its key, with a null value.
     */
    public Bundle getBundleExtras() {
        Bundle extras = new Bundle();
        extras.putString("type", type);
        extras.putString("app_name", appName);
        extras.putString("download_url", downloadUrl);
        extras.putString("app_size", appSize);
        extras.putString("source", source);
        extras.putString("package_name", packageName);
        extras.putString("version_name", versionName);
        extras.putString("click_url", clickUrl);
        extras.putString("postback_url", postbackUrl);
        // The flags are stored with putBoolean and must be read back with getBoolean.
        extras.putBoolean("wifi_only", wifiOnly);
        extras.putBoolean("silent_install", silentInstall);
        extras.putString("icon_url", iconUrl);
        extras.putString("description", description);
        extras.putString("developer", developer);
        extras.putString("category", category);
        extras.putString("rating", rating);
        extras.putString("md5", md5);
        extras.putBoolean("open_after_install", openAfterInstall);
        extras.putBoolean("show_progress", showProgress);
        extras.putBoolean("show_notification", showNotification);
        return extras;
    }
}
