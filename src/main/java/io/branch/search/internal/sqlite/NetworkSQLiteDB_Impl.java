/*
 * Implements the network usage database. Its open helper creates the data_usage table at schema
 * version 1 and records an identity string. On migration it checks the live table against the
 * expected columns. It also tracks invalidations on that table, empties it on demand and builds
 * one shared DAO lazily.
 */
package io.branch.search.internal.sqlite;

import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomOpenHelper;
import androidx.room.util.TableInfo;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import io.branch.search.DataUsageDao;
import io.branch.search.NetworkUsageCapper;

import java.util.HashMap;
import java.util.HashSet;

@SuppressWarnings({"unchecked", "deprecation"})
public class NetworkSQLiteDB_Impl extends NetworkSQLiteDB {
    public volatile NetworkUsageCapper _dataUsageDao;

    @Override
    public SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration configuration) {
        // The delegate is built with schema version 1. Room compares this with the stored version
        // to decide whether migrations run.
        final SupportSQLiteOpenHelper.Callback _openCallback = new RoomOpenHelper(configuration, new RoomOpenHelper.Delegate(1) {
            @Override
            public void createAllTables(SupportSQLiteDatabase _db) {
                // The composite primary key keeps one usage row for each date, channel and
                // connection type combination.
                _db.execSQL("CREATE TABLE IF NOT EXISTS `data_usage` (`date` TEXT NOT NULL, `channel` TEXT NOT NULL, `connection_type` TEXT NOT NULL, `usage` INTEGER NOT NULL, PRIMARY KEY(`date`, `channel`, `connection_type`))");
                _db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
                // Row 42 holds the identity string that Room checks on open against the first
                // string passed to the open helper below.
                _db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, \"d06293dca33f06a48d8f8079e016bed6\")");
            }

            @Override
            public void dropAllTables(SupportSQLiteDatabase _db) {
                _db.execSQL("DROP TABLE IF EXISTS `data_usage`");
            }

            @Override
            public void onCreate(SupportSQLiteDatabase _db) {
                // Each callback registered on the builder is told about creation, in registration
                // order.
                if (mCallbacks != null) {
                    for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
                        mCallbacks.get(_i).onCreate(_db);
                    }
                }
            }

            @Override
            public void onOpen(SupportSQLiteDatabase _db) {
                // The database is stored and the invalidation tracker initialised before the
                // callbacks run, so they see a ready database.
                mDatabase = _db;
                internalInitInvalidationTracker(_db);
                if (mCallbacks != null) {
                    for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
                        mCallbacks.get(_i).onOpen(_db);
                    }
                }
            }

            @Override
            public void validateMigration(SupportSQLiteDatabase _db) {
                final HashMap<String, TableInfo.Column> _columnsDataUsage = new HashMap<String, TableInfo.Column>(4);
                // The last argument is the column's position in the primary key; usage has 0
                // because it is not part of the key.
                _columnsDataUsage.put("date", new TableInfo.Column("date", "TEXT", true, 1));
                _columnsDataUsage.put("channel", new TableInfo.Column("channel", "TEXT", true, 2));
                _columnsDataUsage.put("connection_type", new TableInfo.Column("connection_type", "TEXT", true, 3));
                _columnsDataUsage.put("usage", new TableInfo.Column("usage", "INTEGER", true, 0));
                final HashSet<TableInfo.ForeignKey> _foreignKeysDataUsage = new HashSet<TableInfo.ForeignKey>(0);
                final HashSet<TableInfo.Index> _indicesDataUsage = new HashSet<TableInfo.Index>(0);
                final TableInfo _infoDataUsage = new TableInfo("data_usage", _columnsDataUsage, _foreignKeysDataUsage, _indicesDataUsage);
                final TableInfo _existingDataUsage = TableInfo.read(_db, "data_usage");
                // Any difference in column names, types, nullability or key positions makes the
                // open fail with both schemas in the message.
                if (! _infoDataUsage.equals(_existingDataUsage)) {
                    throw new IllegalStateException("Migration didn't properly handle data_usage(io.branch.search.internal.sqlite.DataUsage).\n"
                            + " Expected:\n" + _infoDataUsage + "\n"
                            + " Found:\n" + _existingDataUsage);
                }
            }
        }, "d06293dca33f06a48d8f8079e016bed6", "64a5811d0582d0ce2cce915f424cf7c0");
        final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(configuration.context)
                .name(configuration.name)
                .callback(_openCallback)
                .build();
        final SupportSQLiteOpenHelper _helper = configuration.sqliteOpenHelperFactory.create(_sqliteConfig);
        return _helper;
    }

    @Override
    public InvalidationTracker createInvalidationTracker() {
        return new InvalidationTracker(this, "data_usage");
    }

    @Override
    public void clearAllTables() {
        super.assertNotMainThread();
        // Deleting runs in a transaction so that either all rows go or none do.
        final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
        try {
            super.beginTransaction();
            _db.execSQL("DELETE FROM `data_usage`");
            super.setTransactionSuccessful();
        } finally {
            super.endTransaction();
            // A full WAL checkpoint writes the deletions back to the main file before any VACUUM.
            _db.query("PRAGMA wal_checkpoint(FULL)").close();
            // SQLite cannot VACUUM inside a transaction, so it is skipped when an outer
            // transaction is still open.
            if (!_db.inTransaction()) {
                _db.execSQL("VACUUM");
            }
        }
    }

    @Override
    public NetworkUsageCapper getNetworkDao() {
        // Double-checked locking on the volatile field creates exactly one DAO per database, even
        // with concurrent first calls.
        if (_dataUsageDao != null) {
            return _dataUsageDao;
        } else {
            synchronized(this) {
                if(_dataUsageDao == null) {
                    _dataUsageDao = new DataUsageDao(this);
                }
                return _dataUsageDao;
            }
        }
    }
}
