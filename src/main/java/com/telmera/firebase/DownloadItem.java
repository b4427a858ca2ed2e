package com.telmera.firebase;

/**
 * An app being downloaded or installed: its package and version, the download manager's id,
 * and the notification that offered it.
 */
public class DownloadItem {
    private String packageName;
    private String versionCode;
    private long downloadId;
    private String notificationId;

    public String getPackageName() {
        return packageName;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public String getVersionCode() {
        return versionCode;
    }

    public void setVersionCode(String versionCode) {
        this.versionCode = versionCode;
    }

    public long getDownloadId() {
        return downloadId;
    }

    public void setDownloadId(long downloadId) {
        this.downloadId = downloadId;
    }

    public String getNotificationId() {
        return notificationId;
    }

    public void setNotificationId(String notificationId) {
        this.notificationId = notificationId;
    }
}
