/*
 * Stores data usage rows in the data_usage Room table and answers usage sums for the capping logic
 * inherited from NetworkUsageCapper. The constructor prepares the insert adapter and shared
 * statements once. Each write method then acquires a statement, binds its arguments, runs it
 * inside a transaction and releases it in finally. recordUsage and insertIfMissing only wrap the
 * inherited steps in a transaction, so those steps commit together or roll back together on an
 * exception.
 */
package io.branch.search;

import android.database.Cursor;

import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.sqlite.db.SupportSQLiteStatement;

/**
 * Data access object for reading and writing {@link DataUsage}s.
 */
public class DataUsageDao extends NetworkUsageCapper {
    public final RoomDatabase database;
    public final EntityInsertionAdapter<DataUsage> insertAdapter;
    public final SharedSQLiteStatement addUsageStatement;
    public final SharedSQLiteStatement removeOlderStatement;

    public DataUsageDao(RoomDatabase roomDatabase) {
        database = roomDatabase;
        // Parameters 1 to 3 take date, channel and connection type, with SQL NULL written for null
        // fields; parameter 4 takes the usage count.
        insertAdapter = new EntityInsertionAdapter<DataUsage>(roomDatabase) {
            @Override
            public void bind(SupportSQLiteStatement statement, DataUsage usage) {
                String date = usage.date;
                if (date == null) {
                    statement.bindNull(1);
                } else {
                    statement.bindString(1, date);
                }
                String channel = usage.channel;
                if (channel == null) {
                    statement.bindNull(2);
                } else {
                    statement.bindString(2, channel);
                }
                String connectionType = usage.connectionType;
                if (connectionType == null) {
                    statement.bindNull(3);
                } else {
                    statement.bindString(3, connectionType);
                }
                statement.bindLong(4, usage.usage);
            }

            @Override
            public String createQuery() {
                // When the insert conflicts with a table constraint, SQLite skips it and leaves
                // the existing row and its usage as they are.
                return "INSERT OR IGNORE INTO `data_usage`(`date`,`channel`,`connection_type`,`usage`) VALUES (?,?,?,?)";
            }
        };
        addUsageStatement = new SharedSQLiteStatement(roomDatabase) {
            @Override
            public String createQuery() {
                // Adds the bound amount to the usage of rows matching date, channel and connection
                // type exactly; if no row matches, nothing changes.
                return "UPDATE data_usage SET usage = (usage + ?) WHERE date = ? AND channel = ? AND connection_type = ?";
            }
        };
        removeOlderStatement = new SharedSQLiteStatement(roomDatabase) {
            @Override
            public String createQuery() {
                // Dates are compared as text, so this removes the right rows only when the stored
                // date format sorts in date order.
                return "DELETE FROM data_usage WHERE date < ?";
            }
        };
        // Created but never kept
        new SharedSQLiteStatement(roomDatabase) {
            @Override
            public String createQuery() {
                return "DELETE FROM data_usage";
            }
        };
    }

    @Override
    public long insertIfAbsent(DataUsage usage) {
        // The transaction is marked successful only after the insert returns; an exception skips
        // that step, and endTransaction then rolls back.
        database.beginTransaction();
        long insertAndReturnId;
        try {
            // Room returns the new row id, or -1 when the insert was ignored.
            insertAndReturnId = insertAdapter.insertAndReturnId(usage);
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }
        return insertAndReturnId;
    }

    @Override
    public long queryUsage(String keyDate, String channel, String connectionType) {
        // Sums usage for rows whose date is after keyDate. Channel and connection type act as
        // bar-delimited lists. A null, empty or '||' value turns that filter off. Otherwise a row
        // matches when its value wrapped in bars occurs in the list: '|search|ads|' matches
        // channel 'ads' but not 'ad'. Each list appears in four placeholders, so it is bound four
        // times.
        RoomSQLiteQuery query = RoomSQLiteQuery.acquire("SELECT SUM(usage) FROM data_usage WHERE date > ? AND ((? = '||' OR ? ='' OR ? is null) OR INSTR(?, '|' || channel || '|') > 0)AND ((? = '||' OR ? ='' OR ? is null) OR INSTR(?, '|' || connection_type || '|') > 0)",
                9);
        if (keyDate == null) {
            query.bindNull(1);
        } else {
            query.bindString(1, keyDate);
        }
        if (channel == null) {
            query.bindNull(2);
        } else {
            query.bindString(2, channel);
        }
        if (channel == null) {
            query.bindNull(3);
        } else {
            query.bindString(3, channel);
        }
        if (channel == null) {
            query.bindNull(4);
        } else {
            query.bindString(4, channel);
        }
        if (channel == null) {
            query.bindNull(5);
        } else {
            query.bindString(5, channel);
        }
        if (connectionType == null) {
            query.bindNull(6);
        } else {
            query.bindString(6, connectionType);
        }
        if (connectionType == null) {
            query.bindNull(7);
        } else {
            query.bindString(7, connectionType);
        }
        if (connectionType == null) {
            query.bindNull(8);
        } else {
            query.bindString(8, connectionType);
        }
        if (connectionType == null) {
            query.bindNull(9);
        } else {
            query.bindString(9, connectionType);
        }
        Cursor cursor = database.query(query);
        try {
            return cursor.moveToFirst() ? cursor.getLong(0) : 0L;
        } finally {
            // The cursor is closed and the pooled query released even if reading the result fails.
            cursor.close();
            query.release();
        }
    }

    @Override
    public void recordUsage(KBranchRemoteConfiguration config, String channel, long byteCount, String connectionType, DateWindow window) {
        database.beginTransaction();
        try {
            // The inherited recording runs inside this transaction, so its database steps commit
            // together or are all rolled back on an exception.
            super.recordUsage(config, channel, byteCount, connectionType, window);
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }
    }

    @Override
    public void removeUsage(String keyDate) {
        // The shared statement is acquired before the transaction and released in finally, so it
        // goes back to the pool on success and on failure.
        SupportSQLiteStatement statement = removeOlderStatement.acquire();
        database.beginTransaction();
        try {
            if (keyDate == null) {
                statement.bindNull(1);
            } else {
                statement.bindString(1, keyDate);
            }
            statement.executeUpdateDelete();
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
            removeOlderStatement.release(statement);
        }
    }

    @Override
    public void addUsage(String key, String channel, String connectionType, long newUsage) {
        SupportSQLiteStatement statement = addUsageStatement.acquire();
        database.beginTransaction();
        try {
            // Parameter 1 is the amount to add; parameters 2 to 4 select the row by date key,
            // channel and connection type.
            statement.bindLong(1, newUsage);
            if (key == null) {
                statement.bindNull(2);
            } else {
                statement.bindString(2, key);
            }
            if (channel == null) {
                statement.bindNull(3);
            } else {
                statement.bindString(3, channel);
            }
            if (connectionType == null) {
                statement.bindNull(4);
            } else {
                statement.bindString(4, connectionType);
            }
            statement.executeUpdateDelete();
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
            addUsageStatement.release(statement);
        }
    }

    @Override
    public void insertIfMissing(DataUsage row) {
        database.beginTransaction();
        try {
            // This wraps the inherited insert-if-missing logic in a transaction, the same way
            // recordUsage does.
            super.insertIfMissing(row);
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }
    }
}
