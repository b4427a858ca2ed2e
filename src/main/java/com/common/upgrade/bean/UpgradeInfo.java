package com.common.upgrade.bean;

/**
 * A newer version of an app that the upgrade server offers: the app's key (its package), the
 * version installed, the version offered, its name and where to download it.
 */
public class UpgradeInfo {
    private String key;
    private long originVersion;
    private long version;
    private String versionName;
    private String url;

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public long getOriginVersion() {
        return originVersion;
    }

    public void setOriginVersion(long originVersion) {
        this.originVersion = originVersion;
    }

    public long getVersion() {
        return version;
    }

    public void setVersion(long version) {
        this.version = version;
    }

    public String getVersionName() {
        return versionName;
    }

    public void setVersionName(String versionName) {
        this.versionName = versionName;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }
}
