/*
 * Applies a bundle loader's create action to a database by writing each entry of its set versions
 * as one row of internal_versions, with the key in id and the value in version; an empty map
 * writes no rows.
 */
package io.branch.search;

import android.content.ContentValues;

import io.requery.android.database.sqlite.SQLiteDatabase;

import java.util.Map;

/**
 * Writes a created bundle database's set versions into its internal_versions table.
 */
public class ApplyCreateAction implements DatabaseAction {
    public final BundleLoader.CreateAction action;

    public ApplyCreateAction(BundleLoader.CreateAction action) {
        this.action = action;
    }

    @Override
    public void apply(SQLiteDatabase db) {
        writeVersions(db, action.setVersions);
    }

    static void writeVersions(SQLiteDatabase db, Map<String, String> versions) {
        for (Map.Entry<String, String> version : versions.entrySet()) {
            ContentValues cv = new ContentValues();
            cv.put("id", version.getKey());
            cv.put("version", version.getValue());
            // With CONFLICT_REPLACE, a row that clashes with an existing one on a unique
            // constraint replaces it instead of failing the insert, so applying the same action
            // twice does not throw on such a clash.
            db.insertWithOnConflict("internal_versions", null, cv, SQLiteDatabase.CONFLICT_REPLACE);
        }
    }
}
