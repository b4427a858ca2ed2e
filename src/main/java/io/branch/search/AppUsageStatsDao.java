/*
 * Reads and writes app_usage_stats rows through Room statements compiled in the constructor,
 * running each write in a transaction. insertAll adds rows without overwriting existing ones,
 * updateUsage accumulates uptime on one package's row, deleteAllExceptLatest trims the table to
 * its most recent timestamps, and getAllUsageStats reads every row back. replaceAll runs the
 * inherited replaceAll inside a single transaction.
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
 * DAO implementation for interacting with {@link AppUsageStats} table
 */
public class AppUsageStatsDao extends AppUsageQueries {

    public final RoomDatabase __db;
    /**
     * Compiled once and bound per AppUsageStats; insertAll is its only user in this class.
     */
    public final EntityInsertionAdapter<AppUsageStats> __insertionAdapterOfAppUsageStats;

    public final SharedSQLiteStatement __preparedStmtOfUpdateUsage;
    public final SharedSQLiteStatement __preparedStmtOfDeleteOldStatsExcept;

    public AppUsageStatsDao(RoomDatabase __db) {
        this.__db = __db;
        this.__insertionAdapterOfAppUsageStats = new EntityInsertionAdapter<AppUsageStats>(__db) {
            @Override
            public String createQuery() {
                // OR IGNORE leaves a conflicting existing row untouched, so inserts never
                // overwrite accumulated uptime.
                return "INSERT OR IGNORE INTO `app_usage_stats`(`package_name`,`screen_uptime`," +
                        "`last_usage_timestamp`) VALUES (?,?,?)";
            }

            @Override
            public void bind(SupportSQLiteStatement stmt, AppUsageStats value) {
                // Positions follow the column list: 1 package name, 2 uptime, 3 timestamp; a null
                // name is bound as SQL NULL.
                if (value.packageName == null) {
                    stmt.bindNull(1);
                } else {
                    stmt.bindString(1, value.packageName);
                }
                stmt.bindLong(2, value.screenUptime);
                stmt.bindLong(3, value.lastUsageTimestamp);
            }
        };

        this.__preparedStmtOfUpdateUsage = new SharedSQLiteStatement(__db) {
            @Override
            public String createQuery() {
                // Adds the bound uptime to the stored one and overwrites the timestamp, so stored
                // 100 plus 40 leaves 140. A package without a row stays without one.
                final String _query = "UPDATE app_usage_stats " +
                        "SET screen_uptime=(? + screen_uptime) ,last_usage_timestamp=? " +
                        "WHERE package_name=?";
                return _query;
            }
        };

        this.__preparedStmtOfDeleteOldStatsExcept =  new SharedSQLiteStatement(__db) {
            @Override
            public String createQuery() {
                // Deletes rows whose timestamp is not among the N highest, and tied rows are kept
                // or dropped together. With timestamps 10, 20, 30, 30 and N = 2 the subquery
                // yields 30, 30, so both 30 rows stay and the other two go.
                final String query = "DELETE FROM app_usage_stats WHERE last_usage_timestamp " +
                        "NOT IN (SELECT last_usage_timestamp FROM app_usage_stats " +
                        "ORDER BY last_usage_timestamp DESC LIMIT ?)";
                return query;
            }
        };

        new SharedSQLiteStatement(__db) {
            @Override
            public String createQuery() {
                final String query = "DELETE FROM app_usage_stats";
                return query;
            }
        };

    }

    @Override
    public List<AppUsageStats> getAllUsageStats() {
        final String _sql = "SELECT * FROM app_usage_stats";
        // Released in finally together with the cursor, even if reading a row throws.
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
        final Cursor _cursor = __db.query(_statement);
        try {
            final int _cursorIndexOfPackageName = _cursor.getColumnIndexOrThrow("package_name");
            final int _cursorIndexOfScreenUptime = _cursor.getColumnIndexOrThrow("screen_uptime");
            final int _cursorIndexOfLastUsageTimestamp = _cursor.getColumnIndexOrThrow("last_usage_timestamp");
            final List<AppUsageStats> _result = new ArrayList<AppUsageStats>(_cursor.getCount());
            while(_cursor.moveToNext()) {
                final AppUsageStats _item;
                final String _tmpPackageName = _cursor.getString(_cursorIndexOfPackageName);
                final long _tmpScreenUptime;
                _tmpScreenUptime = _cursor.getLong(_cursorIndexOfScreenUptime);
                final long _tmpLastUsageTimestamp;
                _tmpLastUsageTimestamp = _cursor.getLong(_cursorIndexOfLastUsageTimestamp);
                _item = new AppUsageStats(_tmpPackageName,_tmpScreenUptime,_tmpLastUsageTimestamp);
                _result.add(_item);
            }
            return _result;
        } finally {
            _cursor.close();
            _statement.release();
        }
    }

    @Override
    public List<Long> insertAll(List<AppUsageStats> stats) {
        // If any insert throws, setTransactionSuccessful is skipped and endTransaction rolls back
        // every row of the batch.
        this.__db.beginTransaction();
        try {
            List<Long> result = __insertionAdapterOfAppUsageStats.insertAndReturnIdsList(stats);
            this.__db.setTransactionSuccessful();
            return result;
        } finally {
            this.__db.endTransaction();
        }
    }

    @Override
    public void deleteAllExceptLatest(int numberToLeft) {
        // Acquired before the transaction and released after it ends, so the shared statement goes
        // back even when the delete fails.
        final SupportSQLiteStatement stmt = __preparedStmtOfDeleteOldStatsExcept.acquire();
        __db.beginTransaction();
        try {
            stmt.bindLong(1, numberToLeft);
            stmt.executeUpdateDelete();
            __db.setTransactionSuccessful();
        } finally {
            __db.endTransaction();
            __preparedStmtOfDeleteOldStatsExcept.release(stmt);
        }
    }

    @Override
    public void updateUsage(String packageName, long screenUptime, long lastUsageTimestamp) {
        // Bound in the SQL's order: uptime increment, then timestamp, then the package name for
        // the WHERE clause.
        final SupportSQLiteStatement _stmt = __preparedStmtOfUpdateUsage.acquire();
        __db.beginTransaction();
        try {
            int _argIndex = 1;
            _stmt.bindLong(_argIndex, screenUptime);
            _argIndex = 2;
            _stmt.bindLong(_argIndex, lastUsageTimestamp);
            _argIndex = 3;
            if (packageName == null) {
                _stmt.bindNull(_argIndex);
            } else {
                _stmt.bindString(_argIndex, packageName);
            }
            _stmt.executeUpdateDelete();
            __db.setTransactionSuccessful();
        } finally {
            __db.endTransaction();
            __preparedStmtOfUpdateUsage.release(_stmt);
        }
    }

    @Override
    public void replaceAll(List<AppUsageStats> stats) {
        this.__db.beginTransaction();
        try {
            // Writes made by the inherited replaceAll share this transaction, so a failure
            // part-way rolls back all of them.
            super.replaceAll(stats);
            this.__db.setTransactionSuccessful();
        } finally {
            this.__db.endTransaction();
        }
    }
}
