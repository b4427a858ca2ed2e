/*
 * Database action that writes a batch of SyncItem rows into one table. The table is taken from the
 * first item and is assumed to hold every item. Tables with a primary key are dropped and
 * recreated, and each row is then inserted with replace-on-conflict.
 */
package io.branch.search;

import android.content.ContentValues;

import io.requery.android.database.sqlite.SQLiteDatabase;

import java.util.List;

/**
 * Class used to sync {@link SyncItem} to the SQLite DB.
 */
public class SyncItemsTask implements DatabaseAction {

    public final List<SyncItem> items;

    public SyncItemsTask(List<SyncItem> items) {
        this.items = items;
    }

    @Override
    public void apply(SQLiteDatabase db) {
        // An empty list touches no table at all.
        if (items.isEmpty()) return;
        DatabaseTable table = items.get(0).getSyncStatement();

        SdkLog.logWithTag("SQLiteManager", "Syncing " + items.size() + " items. " + table);

        if (table.primaryKey) {
            // When primaryKey is set, all previous rows are discarded before the new batch is
            // written.
            db.execSQL(table.dropSql());
        }

        // createSql runs for every batch, so the table must exist before any rows are inserted.
        db.execSQL(table.createSql());

        for (SyncItem item : items) {
            ContentValues cv = new ContentValues();
            item.toContentValues(cv);
            // A row that conflicts with an existing one replaces it instead of failing the batch.
            db.insertWithOnConflict(table.getTableName(), null, cv, SQLiteDatabase.CONFLICT_REPLACE);
        }
    }
}
