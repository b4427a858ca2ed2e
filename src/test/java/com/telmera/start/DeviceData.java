/*
 * Serves the contacts, SMS and media authorities from in-memory SQLite, one provider instance and
 * one database per authority registered by install. Each URI maps to a table named by its last
 * path segment, or by its authority when the path is empty. An insert creates that table on first
 * use from the inserted keys. Query, update and delete go to the same table, so a table must get
 * an insert before it can be queried.
 */
package com.telmera.start;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.net.Uri;

import org.robolectric.Robolectric;

/**
 * The phone's contacts, messages and files as their providers answer them, which Robolectric
 * leaves out: the rows a test puts, one SQLite table per path's last segment.
 */
public class DeviceData extends ContentProvider {
    /**
     * In-memory database that is null until onCreate runs and is separate for each registered
     * authority.
     */
    private SQLiteDatabase db;

    /** Stands in for the contacts, SMS and media providers. */
    public static void install() {
        for (String authority : new String[]{"com.android.contacts", "sms", "media"}) {
            Robolectric.buildContentProvider(DeviceData.class).create(authority);
        }
    }

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        return true;
    }

    private static String table(Uri uri) {
        return uri.getPathSegments().isEmpty() ? uri.getAuthority() : uri.getLastPathSegment();
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        StringBuilder columns = new StringBuilder();
        // Keys name and number give "name,number"; the columns carry no type, so SQLite takes any
        // value, and the first insert fixes the table's columns.
        for (String column : values.keySet()) columns.append(columns.length() == 0 ? "" : ",").append(column);
        db.execSQL("CREATE TABLE IF NOT EXISTS " + table(uri) + " (" + columns + ")");
        // The returned URI ends with the new row id, for example .../phones/1.
        return Uri.withAppendedPath(uri, String.valueOf(db.insert(table(uri), null, values)));
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        try {
            // A table that has had no insert yet raises SQLiteException, and the caller then gets
            // null instead of a cursor.
            return db.query(table(uri), projection, selection, selectionArgs, null, null, sortOrder);
        } catch (SQLiteException e) {
            return null;
        }
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return db.delete(table(uri), selection, selectionArgs);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return db.update(table(uri), values, selection, selectionArgs);
    }
}
