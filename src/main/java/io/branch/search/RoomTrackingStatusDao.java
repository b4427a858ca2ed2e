/*
 * Stores the tracking status history in the tracking_status_history table. Inserts use INSERT OR
 * REPLACE inside a transaction, and deleteOldest runs a prepared statement that is acquired,
 * executed in a transaction and released. The reads build a RoomSQLiteQuery with no bind
 * arguments, map cursor rows to HistoricalTrackingStatus, and close the cursor and release the
 * query in a finally block even when mapping throws.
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

/**
 * Room-backed implementation of {@link TrackingStatusDao}.
 */
public class RoomTrackingStatusDao extends TrackingStatusDao {
    public final RoomDatabase __db;
    public final EntityInsertionAdapter __insertionAdapterOfHistoricalTrackingStatus;
    public final SharedSQLiteStatement __preparedStmtOfDeleteOldest;

    public RoomTrackingStatusDao(final RoomDatabase __db) {
        this.__db = __db;
        // Binding indexes are 1-based and follow the column order in the query: status to 1,
        // timestamp to 2.
        this.__insertionAdapterOfHistoricalTrackingStatus = new EntityInsertionAdapter<HistoricalTrackingStatus>(__db) {
            @Override
            public String createQuery() {
                // OR REPLACE makes a row that conflicts with an existing one overwrite it instead
                // of failing the insert.
                return "INSERT OR REPLACE INTO `tracking_status_history`(`status`,`timestamp`) VALUES (?,?)";
            }

            @Override
            public void bind(SupportSQLiteStatement stmt, HistoricalTrackingStatus value) {
                stmt.bindLong(1, value.status);
                stmt.bindLong(2, value.timestamp);
            }
        };
        // One prepared statement is reused across calls; each acquire in deleteOldest is paired
        // with a release.
        this.__preparedStmtOfDeleteOldest = new SharedSQLiteStatement(__db) {
            @Override
            public String createQuery() {
                // Removes every row that shares the smallest timestamp, so ties delete more than
                // one row. On an empty table, MIN is NULL and nothing is deleted.
                final String _query = "DELETE FROM tracking_status_history WHERE timestamp = (SELECT MIN(timestamp) FROM tracking_status_history)";
                return _query;
            }
        };
        new SharedSQLiteStatement(__db) {
            @Override
            public String createQuery() {
                final String _query = "DELETE FROM tracking_status_history";
                return _query;
            }
        };
    }

    @Override
    public List<HistoricalTrackingStatus> getHistory() {
        final String _sql = "SELECT * FROM tracking_status_history";
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
        final Cursor _cursor = __db.query(_statement);
        try {
            final int _cursorIndexOfStatus = _cursor.getColumnIndexOrThrow("status");
            final int _cursorIndexOfTimestamp = _cursor.getColumnIndexOrThrow("timestamp");
            // The list is presized to the cursor's row count; each row becomes one entry, so an
            // empty table yields an empty list, never null.
            final List<HistoricalTrackingStatus> _result = new ArrayList<HistoricalTrackingStatus>(_cursor.getCount());
            while (_cursor.moveToNext()) {
                final HistoricalTrackingStatus _item;
                final int _tmpStatus;
                // For example, a row with status 1 and timestamp 5000 becomes
                // HistoricalTrackingStatus(1, 5000).
                _tmpStatus = _cursor.getInt(_cursorIndexOfStatus);
                final long _tmpTimestamp;
                _tmpTimestamp = _cursor.getLong(_cursorIndexOfTimestamp);
                _item = new HistoricalTrackingStatus(_tmpStatus,_tmpTimestamp);
                _result.add(_item);
            }
            return _result;
        } finally {
            _cursor.close();
            // Releasing returns the query object for reuse, so it must not be touched after this
            // point.
            _statement.release();
        }
    }

    @Override
    public void insert(final HistoricalTrackingStatus status) {
        // Without setTransactionSuccessful, endTransaction rolls the insert back, which is what
        // happens if the adapter throws.
        __db.beginTransaction();
        try {
            __insertionAdapterOfHistoricalTrackingStatus.insert(status);
            __db.setTransactionSuccessful();
        } finally {
            __db.endTransaction();
        }
    }

    @Override
    public void deleteOldest() {
        // The statement is acquired before the transaction and released in finally, so a failed
        // delete still returns it.
        final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteOldest.acquire();
        __db.beginTransaction();
        try {
            _stmt.executeUpdateDelete();
            __db.setTransactionSuccessful();
        } finally {
            __db.endTransaction();
            __preparedStmtOfDeleteOldest.release(_stmt);
        }
    }

    @Override
    public int count() {
        final String _sql = "SELECT COUNT(*) FROM tracking_status_history";
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
        final Cursor _cursor = __db.query(_statement);
        try {
            final int _result;
            // COUNT(*) yields one row even on an empty table; the zero fallback only covers a
            // cursor with no rows.
            if(_cursor.moveToFirst()) {
                _result = _cursor.getInt(0);
            } else {
                _result = 0;
            }
            return _result;
        } finally {
            _cursor.close();
            _statement.release();
        }
    }

    @Override
    public HistoricalTrackingStatus getLatest() {
        // When several rows share the largest timestamp, which one is returned is not determined
        // by this query.
        final String _sql = "SELECT * FROM tracking_status_history ORDER BY timestamp DESC LIMIT 1";
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
        final Cursor _cursor = __db.query(_statement);
        try {
            final int _cursorIndexOfStatus = _cursor.getColumnIndexOrThrow("status");
            final int _cursorIndexOfTimestamp = _cursor.getColumnIndexOrThrow("timestamp");
            final HistoricalTrackingStatus _result;
            if(_cursor.moveToFirst()) {
                final int _tmpStatus;
                _tmpStatus = _cursor.getInt(_cursorIndexOfStatus);
                final long _tmpTimestamp;
                _tmpTimestamp = _cursor.getLong(_cursorIndexOfTimestamp);
                _result = new HistoricalTrackingStatus(_tmpStatus,_tmpTimestamp);
            } else {
                // An empty table gives null, which matches the nullable contract of getLatest.
                _result = null;
            }
            return _result;
        } finally {
            _cursor.close();
            _statement.release();
        }
    }
}
