/*
 * insert writes every item in one transaction and replaces rows on a primary-key conflict. query
 * collects the mapped rows into a list and closes the cursor, giving an empty list when nothing
 * matches, and trim runs a single DELETE. The column readers throw IllegalArgumentException from
 * getColumnIndexOrThrow when a column is absent.
 */
package io.branch.search;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import androidx.room.RoomDatabase;

import java.util.ArrayList;
import java.util.List;

/**
 * The row access the SDK's hand-written Room DAOs share: rows written from their
 * {@link SyncItem} values, read back through a row mapper, and tables trimmed to their newest rows.
 */
final class RoomRows {
    interface Row<T> {
        T read(Cursor cursor);
    }

    private RoomRows() {
    }

    static void insert(RoomDatabase db, List<? extends SyncItem> items) {
        // The whole list shares one transaction. If any item throws, endTransaction runs without
        // setTransactionSuccessful and none of the list is kept; an empty list commits nothing.
        db.beginTransaction();
        try {
            for (SyncItem item : items) {
                ContentValues values = new ContentValues();
                item.toContentValues(values);
                db.getOpenHelper().getWritableDatabase().insert(item.getSyncStatement().getTableName(),
                        SQLiteDatabase.CONFLICT_REPLACE, values);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    static <T> List<T> query(RoomDatabase db, String sql, Row<T> row, Object... args) {
        List<T> result = new ArrayList<>();
        try (Cursor cursor = db.query(sql, args)) {
            while (cursor.moveToNext()) result.add(row.read(cursor));
        }
        return result;
    }

    /** Keeps the newest rows of the table by the given column. */
    static void trim(RoomDatabase db, String table, String column, int maxToKeep) {
        // Keeps the rows whose value is among the maxToKeep largest. For example, with values 1 to
        // 10 and maxToKeep 3, only the rows with 8, 9 and 10 stay. A value duplicated at the cut
        // keeps every row holding it, so more rows can remain, and maxToKeep 0 empties the table.
        db.getOpenHelper().getWritableDatabase().execSQL("DELETE FROM `" + table + "` WHERE `" + column
                + "` NOT IN (SELECT `" + column + "` FROM `" + table + "` ORDER BY `" + column + "` DESC LIMIT ?)",
                new Object[]{maxToKeep});
    }

    static String string(Cursor cursor, String column) {
        return cursor.getString(cursor.getColumnIndexOrThrow(column));
    }

    static long number(Cursor cursor, String column) {
        return cursor.getLong(cursor.getColumnIndexOrThrow(column));
    }

    static Long optionalNumber(Cursor cursor, String column) {
        int index = cursor.getColumnIndexOrThrow(column);
        // Keeps SQL NULL as null, which number cannot express.
        return cursor.isNull(index) ? null : cursor.getLong(index);
    }
}
