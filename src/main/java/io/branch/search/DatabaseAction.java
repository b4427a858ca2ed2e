package io.branch.search;

import io.requery.android.database.sqlite.SQLiteDatabase;

/**
 * An action run against a raw SQLite database.
 */
public interface DatabaseAction {
    /**
     * May throw any exception. The caller decides whether that aborts its work.
     */
    void apply(SQLiteDatabase db) throws Exception;
}
