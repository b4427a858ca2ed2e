/*
 * Stand-in for the Launcher3 host (com.android.launcher3), which no registry serves: the plain
 * behaviour of the members this project calls, no more.
 */
package com.android.launcher3;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.LauncherActivityInfo;
import android.content.pm.LauncherApps;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.os.Bundle;
import android.os.Process;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The launcher's database of placed items ("favorites"), and its settings methods. The method
 * "load_predictive" hands the launcher's default apps to the prediction provider.
 */
public class LauncherProvider extends ContentProvider {
    public static final String AUTHORITY = "com.telmera.launcher.light.settings";
    /** The prediction provider of the launcher extension, and its method and key for defaults. */
    static final Uri PREDICTIVE_URI = Uri.parse("content://com.telmera.launcher.light.provider.predictive");
    static final String METHOD_SET_DEFAULT_PREDICTIVE = "setDefaultPredictive";
    static final String KEY_DEFAULT_APPS = "defaultApps";
    /** How many default apps the launcher proposes. */
    static final int DEFAULT_APPS_COUNT = 5;

    private DatabaseHelper mHelper;

    @Override
    public boolean onCreate() {
        mHelper = new DatabaseHelper(getContext());
        return true;
    }

    /**
     * This stub ignores the uri and always reads the favorites table; Launcher3 picks the table
     * from the uri.
     */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        Cursor c = mHelper.getReadableDatabase().query(LauncherSettings.Favorites.TABLE_NAME,
                projection, selection, selectionArgs, null, null, sortOrder);
        c.setNotificationUri(getContext().getContentResolver(), uri);
        return c;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        long id = mHelper.getWritableDatabase().insert(LauncherSettings.Favorites.TABLE_NAME, null, values);
        if (id < 0) return null;
        getContext().getContentResolver().notifyChange(uri, null);
        return Uri.withAppendedPath(LauncherSettings.Favorites.CONTENT_URI, String.valueOf(id));
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int count = mHelper.getWritableDatabase().delete(LauncherSettings.Favorites.TABLE_NAME, selection, selectionArgs);
        if (count > 0) getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        int count = mHelper.getWritableDatabase().update(LauncherSettings.Favorites.TABLE_NAME, values, selection, selectionArgs);
        if (count > 0) getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }

    /**
     * Always null in this stub; Launcher3 returns a MIME type for the table or row named by the
     * uri.
     */
    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Bundle call(String method, String arg, Bundle extras) {
        if ("load_predictive".equals(method)) {
            Bundle defaults = new Bundle();
            defaults.putStringArrayList(KEY_DEFAULT_APPS, loadDefaultApps(getContext()));
            getContext().getContentResolver().call(PREDICTIVE_URI, METHOD_SET_DEFAULT_PREDICTIVE, null, defaults);
        }
        return null;
    }

    /** The first launcher activities by label, as "package class". */
    static ArrayList<String> loadDefaultApps(Context context) {
        LauncherApps launcherApps = context.getSystemService(LauncherApps.class);
        List<LauncherActivityInfo> activities = new ArrayList<>(
                launcherApps.getActivityList(null, Process.myUserHandle()));
        Collections.sort(activities, (a, b) -> a.getLabel().toString().compareToIgnoreCase(b.getLabel().toString()));
        ArrayList<String> apps = new ArrayList<>();
        for (LauncherActivityInfo info : activities) {
            if (info.getComponentName().getPackageName().equals(context.getPackageName())) continue;
            if (apps.size() == DEFAULT_APPS_COUNT) break;
            apps.add(info.getComponentName().getPackageName() + " " + info.getComponentName().getClassName());
        }
        return apps;
    }

    private static class DatabaseHelper extends SQLiteOpenHelper {
        DatabaseHelper(Context context) {
            super(context, "launcher.db", null, 1);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL("CREATE TABLE favorites (_id INTEGER PRIMARY KEY AUTOINCREMENT, title TEXT, intent TEXT,"
                    + " container INTEGER, screen INTEGER, cellX INTEGER, cellY INTEGER, spanX INTEGER,"
                    + " spanY INTEGER, itemType INTEGER, profileId INTEGER DEFAULT 0)");
        }

        /**
         * Empty in this stub, so a higher version number would leave the table as it was;
         * Launcher3 migrates its schema here.
         */
        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    }
}
