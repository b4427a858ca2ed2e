/*
 * Builds the Room database's open helper by hand and serves its DAOs. The delegate creates the
 * tables on first open and records the identity hash that Room checks on later opens. TABLES is
 * the single list of table names used for dropping, clearing and invalidation tracking. Each DAO
 * getter creates its DAO over this database on first use and returns the same instance afterwards.
 */
package io.branch.search.internal.sqlite;

import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomOpenHelper;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import io.branch.search.AppDataSource;
import io.branch.search.AppDataSource_Impl;
import io.branch.search.AppUsageEventDao;
import io.branch.search.AppUsageEventDao2;
import io.branch.search.AppUsageQueries;
import io.branch.search.AppUsageStatsDao;
import io.branch.search.DatabaseTable;
import io.branch.search.LocalEntityDao;
import io.branch.search.LocalEntityDao_Impl;
import io.branch.search.LocalPackageDao;
import io.branch.search.LocalPackageDao_Impl;
import io.branch.search.RoomTrackingStatusDao;
import io.branch.search.TrackingStatusDao;

/**
 * The Room database of the SDK's local data, which Room.databaseBuilder looks up by this name.
 * Its tables have the schemas of the raw databases' replicas; app usage events live in
 * app_usage_event, the table AppUsageEventDao2 writes.
 */
@SuppressWarnings({"unchecked", "deprecation"})
public class SQLiteDBInner_Impl extends SQLiteDBInner {
    // Must name every table that createAllTables makes, app_usage_event included, or drops, clears
    // and change notices would miss it. The ten names match the nine DatabaseTable entries of the
    // create loop plus app_usage_event.
    private static final String[] TABLES = {"local_packages", "local_entities", "app_clicks", "search_clicks",
            "unified_virtual_requests", "unified_entities", "unified_impressions", "tracking_status_history",
            "app_usage_event", "app_usage_stats"};
    // Written into room_master_table and passed to RoomOpenHelper as both hashes, so a file whose
    // stored hash differs makes Room fail the open.
    private static final String IDENTITY = "5f3a1c2e9b7d4e6f8a0b1c2d3e4f5a6b";

    // These fields are volatile and are written only inside the synchronized getters, so a DAO
    // built by one thread is fully visible to the others.
    private volatile LocalEntityDao linkDao;
    private volatile AppDataSource pendingDao;
    private volatile LocalPackageDao eventDao;
    private volatile TrackingStatusDao appDao;
    private volatile AppUsageEventDao bundleDao;
    private volatile AppUsageQueries sessionDao;

    @Override
    public SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration configuration) {
        final SupportSQLiteOpenHelper.Callback callback = new RoomOpenHelper(configuration, new RoomOpenHelper.Delegate(1) {
            @Override
            public void createAllTables(SupportSQLiteDatabase db) {
                for (DatabaseTable table : new DatabaseTable[]{DatabaseTable.local_packages, DatabaseTable.local_entities,
                        DatabaseTable.app_clicks, DatabaseTable.search_clicks, DatabaseTable.unified_virtual_requests,
                        DatabaseTable.unified_entities, DatabaseTable.unified_impressions,
                        DatabaseTable.tracking_status_history, DatabaseTable.app_usage_stats}) {
                    db.execSQL(table.createSql());
                }
                // Created with an explicit table name rather than through createSql; IF NOT EXISTS
                // lets the statement run again without error.
                db.execSQL("CREATE TABLE IF NOT EXISTS `app_usage_event` (" + DatabaseTable.app_usage_events.schema + ")");
                db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
                // Id 42 is the single row Room reads the identity hash from, and INSERT OR REPLACE
                // keeps exactly one such row.
                db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '" + IDENTITY + "')");
            }

            @Override
            public void dropAllTables(SupportSQLiteDatabase db) {
                for (String table : TABLES) db.execSQL("DROP TABLE IF EXISTS `" + table + "`");
            }

            @Override
            public void onCreate(SupportSQLiteDatabase db) {
            }

            @Override
            public void onOpen(SupportSQLiteDatabase db) {
                // Stores the opened database for RoomDatabase and starts change tracking over
                // TABLES on each open.
                mDatabase = db;
                internalInitInvalidationTracker(db);
            }

            @Override
            public void validateMigration(SupportSQLiteDatabase db) {
            }
        }, IDENTITY, IDENTITY);
        // The helper comes from the configured factory, so the file name and the SQLite
        // implementation are those chosen in the Room builder.
        return configuration.sqliteOpenHelperFactory.create(SupportSQLiteOpenHelper.Configuration.builder(configuration.context)
                .name(configuration.name)
                .callback(callback)
                .build());
    }

    @Override
    public InvalidationTracker createInvalidationTracker() {
        return new InvalidationTracker(this, TABLES);
    }

    @Override
    public void clearAllTables() {
        // Clearing must run off the main thread. All the deletes share one transaction, so a
        // failure on any table leaves every table as it was.
        super.assertNotMainThread();
        SupportSQLiteDatabase db = super.getOpenHelper().getWritableDatabase();
        try {
            super.beginTransaction();
            // DELETE removes the rows but keeps the tables and their schemas.
            for (String table : TABLES) db.execSQL("DELETE FROM `" + table + "`");
            super.setTransactionSuccessful();
        } finally {
            super.endTransaction();
        }
    }

    @Override
    public synchronized LocalEntityDao getLinkDao() {
        // Each getter is synchronized so that concurrent first calls build only one DAO, which is
        // given this database.
        if (linkDao == null) linkDao = new LocalEntityDao_Impl(this);
        return linkDao;
    }

    @Override
    public synchronized AppDataSource getPendingDao() {
        if (pendingDao == null) pendingDao = new AppDataSource_Impl(this);
        return pendingDao;
    }

    @Override
    public synchronized LocalPackageDao getEventDao() {
        if (eventDao == null) eventDao = new LocalPackageDao_Impl(this);
        return eventDao;
    }

    @Override
    public synchronized TrackingStatusDao getAppDao() {
        if (appDao == null) appDao = new RoomTrackingStatusDao(this);
        return appDao;
    }

    @Override
    public synchronized AppUsageEventDao getBundleDao() {
        if (bundleDao == null) bundleDao = new AppUsageEventDao2(this);
        return bundleDao;
    }

    @Override
    public synchronized AppUsageQueries getSessionDao() {
        if (sessionDao == null) sessionDao = new AppUsageStatsDao(this);
        return sessionDao;
    }
}
