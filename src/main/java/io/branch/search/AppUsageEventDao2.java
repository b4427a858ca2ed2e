/*
 * Implements the app usage event DAO on a Room database with hand-written SQL. Rows of
 * app_usage_event are inserted through a reusable insertion adapter, read back either all at once
 * or newest first up to a limit, and pruned so that only the most recent timestamps remain. Each
 * read acquires a pooled RoomSQLiteQuery, maps every cursor row into an AppUsageEventEntity, and
 * closes the cursor and releases the query in a finally block. Each write runs in a transaction
 * that is marked successful only if no exception escapes, so a failure rolls back the whole batch.
 */
package io.branch.search;

import android.database.Cursor;

import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.ArrayList;
import java.util.List;

@SuppressWarnings("all")
public class AppUsageEventDao2 extends AppUsageEventDao {

    public final RoomDatabase database;
    /**
     * The adapter holds one compiled insert statement for the database and reuses it for every row
     * of a batch.
     */
    public final EntityInsertionAdapter<AppUsageEventEntity> insertAdapter;
    public final SharedSQLiteStatement deleteOldStatement;

    public AppUsageEventDao2(RoomDatabase database) {
        this.database = database;
        this.insertAdapter = new EntityInsertionAdapter<AppUsageEventEntity>(database) {
            @Override
            public String createQuery() {
                // OR IGNORE means a row that conflicts with a unique or primary key constraint of
                // the table is skipped instead of failing the whole batch.
                return "INSERT OR IGNORE INTO `app_usage_event`(`package_name`,`timestamp`,`event_type`,`class_name`) VALUES (?,?,?,?)";
            }

            @Override
            public void bind(SupportSQLiteStatement stmt, AppUsageEventEntity value) {
                // Bind indexes are 1-based and follow the column order of the INSERT. Null strings
                // must go through bindNull.
                if (value.packageName == null) {
                    stmt.bindNull(1);
                } else {
                    stmt.bindString(1, value.packageName);
                }
                stmt.bindLong(2, value.timestamp);
                stmt.bindLong(3, value.eventType);
                if (value.className == null) {
                    stmt.bindNull(4);
                } else {
                    stmt.bindString(4, value.className);
                }
            }
        };
        this.deleteOldStatement = new SharedSQLiteStatement(database) {
            @Override
            public String createQuery() {
                // Keeps only rows whose timestamp is among the N largest. For example, with
                // timestamps 10, 20, 30 and 40 and N = 2, the subquery yields 40 and 30, so rows
                // 10 and 20 are deleted. Because rows are matched by timestamp value, every row
                // that shares a kept timestamp survives, so more than N rows can remain.
                String _query = "DELETE FROM app_usage_event WHERE timestamp NOT IN (SELECT timestamp FROM app_usage_event ORDER BY timestamp DESC LIMIT ?)";
                return _query;
            }
        };
        final SharedSQLiteStatement _tmp = new SharedSQLiteStatement(database) {
            @Override
            public String createQuery() {
                final String _query = "DELETE FROM app_usage_event";
                return _query;
            }
        };
    }

    @Override
    public List<AppUsageEventEntity> getAll() {
        final String _sql = "SELECT * FROM app_usage_event";
        // The second argument is the number of bind arguments, zero here. A pooled query must be
        // released once it is used, which the finally block does.
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
        final Cursor _cursor = database.query(_statement);
        try {
            final int _cursorIndexOfPackageName = _cursor.getColumnIndexOrThrow("package_name");
            final int _cursorIndexOfTimestamp = _cursor.getColumnIndexOrThrow("timestamp");
            final int _cursorIndexOfEventType = _cursor.getColumnIndexOrThrow("event_type");
            final int _cursorIndexOfClassName = _cursor.getColumnIndexOrThrow("class_name");
            // getCount presizes the list to the number of rows the query returned.
            final List<AppUsageEventEntity> _result = new ArrayList<AppUsageEventEntity>(_cursor.getCount());
            while(_cursor.moveToNext()) {
                final String _tmpPackageName;
                _tmpPackageName = _cursor.getString(_cursorIndexOfPackageName);
                final long _tmpTimestamp;
                _tmpTimestamp = _cursor.getLong(_cursorIndexOfTimestamp);
                final long _tmpEventType;
                _tmpEventType = _cursor.getLong(_cursorIndexOfEventType);
                final String _tmpClassName;
                _tmpClassName = _cursor.getString(_cursorIndexOfClassName);
                final AppUsageEventEntity _item = new AppUsageEventEntity(_tmpPackageName,_tmpTimestamp,_tmpEventType,_tmpClassName);
                _result.add(_item);
            }
            return _result;
        } finally {
            _cursor.close();
            _statement.release();
        }
    }

    @Override
    public List<AppUsageEventEntity> getRecent(int limit) {
        final String _sql = "SELECT * FROM app_usage_event ORDER BY timestamp DESC LIMIT ?";
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
        int _argIndex = 1;
        // In SQLite a negative LIMIT means no limit, so a negative value returns every row, newest
        // first.
        _statement.bindLong(_argIndex, limit);
        final Cursor _cursor = database.query(_statement);
        try {
            final int _cursorIndexOfPackageName = _cursor.getColumnIndexOrThrow("package_name");
            final int _cursorIndexOfTimestamp = _cursor.getColumnIndexOrThrow("timestamp");
            final int _cursorIndexOfEventType = _cursor.getColumnIndexOrThrow("event_type");
            final int _cursorIndexOfClassName = _cursor.getColumnIndexOrThrow("class_name");
            final List<AppUsageEventEntity> _result = new ArrayList<AppUsageEventEntity>(_cursor.getCount());
            while(_cursor.moveToNext()) {
                final String _tmpPackageName;
                _tmpPackageName = _cursor.getString(_cursorIndexOfPackageName);
                final long _tmpTimestamp;
                _tmpTimestamp = _cursor.getLong(_cursorIndexOfTimestamp);
                final long _tmpEventType;
                _tmpEventType = _cursor.getLong(_cursorIndexOfEventType);
                final String _tmpClassName;
                _tmpClassName = _cursor.getString(_cursorIndexOfClassName);
                final AppUsageEventEntity _item = new AppUsageEventEntity(_tmpPackageName,_tmpTimestamp,_tmpEventType,_tmpClassName);
                _result.add(_item);
            }
            return _result;
        } finally {
            _cursor.close();
            _statement.release();
        }
    }

    @Override
    public void insert(List<AppUsageEventEntity> events) {
        // All rows in the list are committed together or not at all. Without
        // setTransactionSuccessful, endTransaction rolls the batch back.
        database.beginTransaction();
        try {
            insertAdapter.insert(events);
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }
    }

    @Override
    public void trimTo(int trimTo) {
        // The shared statement is acquired before the transaction begins. It is released after
        // endTransaction in the finally block, so it can be reused even when the delete throws.
        final SupportSQLiteStatement _stmt = deleteOldStatement.acquire();
        database.beginTransaction();
        try {
            int _argIndex = 1;
            _stmt.bindLong(_argIndex, trimTo);
            _stmt.executeUpdateDelete();
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
            deleteOldStatement.release(_stmt);
        }
    }

    @Override
    public void insertEvents(List<AppUsageEventEntity> events) {
        database.beginTransaction();
        try {
            // Whatever statements the superclass method issues run inside this one transaction and
            // commit together.
            super.insertEvents(events);
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }
    }
}
