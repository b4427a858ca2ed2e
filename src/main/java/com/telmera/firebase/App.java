package com.telmera.firebase;

import android.content.ContentValues;

/**
 * An app of the push server's app list: its id, its type (the group push notifications target)
 * and its package.
 */
public class App {
    private int id;
    private int appType;
    private String packageName;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getAppType() {
        return appType;
    }

    public void setAppType(int appType) {
        this.appType = appType;
    }

    public String getPackageName() {
        return packageName;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public ContentValues toContentValues() {
        ContentValues values = new ContentValues();
        values.put("id", id);
        values.put("appType", appType);
        values.put("packageName", packageName);
        return values;
    }
}
