/*
 * Wraps one SQLite file opened through a requery SQLiteOpenHelper, which creates fixed internal
 * tables plus the chosen DatabaseTable set and migrates them when the version changes. Writes go
 * through runTransaction, which holds a fair per-name lock from the shared DB_LOCKS map and
 * returns its failure instead of throwing it. Reads go through query, which maps each cursor row
 * with a ResultMapper and then post-processes the list. Instances built with the same dbName share
 * one lock.
 */
package io.branch.search;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.util.TimingLogger;

import io.requery.android.database.sqlite.SQLiteDatabase;
import io.requery.android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.locks.ReentrantLock;

public class RawSQLiteDb {
    /**
     * Keyed by database name, with an entry added the first time a name is seen, so instances for
     * the same file serialize their writes.
     */
    public static final Map<String, ReentrantLock> DB_LOCKS = new HashMap<>();
    public final SQLiteOpenHelper dbHelper;
    public final Context context;
    public final String dbName;
    public final String dbTag;
    public final Set<DatabaseTable> tables;

    public RawSQLiteDb(String dbName, String dbTag, Context context, Set<DatabaseTable> tables) {
        synchronized (DB_LOCKS) {
            if (!DB_LOCKS.containsKey(dbName)) DB_LOCKS.put(dbName, new ReentrantLock(true));
        }
        this.dbName = dbName;
        this.dbTag = dbTag;
        if (tables == null) tables = new HashSet<>();
        this.tables = tables;
        // The given set is mutated: tracking_status_history is added for every database, so
        // onCreate creates it and the migration lookup includes it.
        tables.add(DatabaseTable.tracking_status_history);
        dbHelper = new SQLiteOpenHelper(context, dbName, null, 6) {

            @Override
            public void onConfigure(SQLiteDatabase db) {
                db.enableWriteAheadLogging();
            }

            @Override
            public void onCreate(SQLiteDatabase db) {
                // All creation runs in one transaction, so if any statement throws, none of the
                // tables remain.
                db.beginTransaction();
                try {
                    db.execSQL("CREATE TABLE `internal_queries` (`id` TEXT, `query` TEXT, `binds` TEXT, PRIMARY KEY (id))");
                    db.execSQL("CREATE TABLE `internal_setup_teardown` (`id` TEXT, `phase` TEXT, `position` INTEGER, `query` TEXT, `binds` TEXT, `repeat_binds` INTEGER)");
                    db.execSQL("CREATE TABLE `internal_versions` (`id` TEXT, `version` TEXT, PRIMARY KEY (id))");
                    db.execSQL("CREATE TABLE `scheduled_query_execution_history` (`query_id` INTEGER NOT NULL,`timestamp` INTEGER NOT NULL,`error` TEXT, PRIMARY KEY (query_id, timestamp))");
                    db.execSQL("CREATE TABLE `scheduled_queries` (`query_id` INTEGER NOT NULL,`query` TEXT NOT NULL,`bindings` TEXT,`should_execute_now_query` TEXT NOT NULL,`should_execute_now_query_bindings` TEXT,`weight` INTEGER NOT NULL,`transaction_group_id` INTEGER,`uses_cursor` INTEGER NOT NULL, PRIMARY KEY (query_id))");
                    // Iterates the enum rather than the set, so tables are created in declaration
                    // order whatever the set's order.
                    for (DatabaseTable t : DatabaseTable.values()) {
                        if (RawSQLiteDb.this.tables.contains(t)) {
                            db.execSQL(t.createSql());
                        }
                    }
                    db.setTransactionSuccessful();
                } finally {
                    db.endTransaction();
                }
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
                SdkLog.logWithTag("BRANCH_RawSQLiteDB", "Updating " + dbName + " from " + oldVersion + " to " + newVersion);
                // Only migrations above the file's old version, for the tables this instance
                // holds, are run in the returned order; unlike onCreate, they are not wrapped in a
                // transaction here.
                List<String> migrationsToRun = SqlMigrations.INSTANCE.migrationsAbove(RawSQLiteDb.this.tables, oldVersion);
                for (String command : migrationsToRun) {
                    SdkLog.logWithTag("BRANCH_RawSQLiteDB", "Running command: " + command);
                    db.execSQL(command);
                }
            }

        };
        this.context = context;
    }

    /**
     * A basic chokepoint to run methods that interact with the db
     * within a transaction that needs to be thread safe.
     */
    public Exception runTransaction(DatabaseAction action) {
        ReentrantLock l = DB_LOCKS.get(dbName);
        SQLiteDatabase db = null;
        // The lock is taken before getWritableDatabase, so opening, creating or upgrading the file
        // also happens under it.
        l.lock();
        try {
            db = dbHelper.getWritableDatabase();
            db.beginTransactionNonExclusive();
            action.apply(db);
            db.setTransactionSuccessful();
        } catch (Exception e) {
            SdkLog.logException("BRANCH_RawSQLiteDB.update", e);
            // Failures, including ones thrown while opening the database, are logged and returned
            // rather than rethrown; a null return means the action committed.
            return e;
        } finally {
            // Ending without setTransactionSuccessful rolls the work back; the checks skip this
            // when opening failed or no transaction began, and the lock is released in every case.
            if (db != null && db.isOpen() && db.inTransaction()) db.endTransaction();
            l.unlock();
        }
        return null;
    }

    public <T, R> R query(String query, String[] binds, ResultMapper<T, R> rMapper) throws SQLException {
        TimingLogger logger = new TimingLogger("BRANCH_RawSQLiteDB", "doQuery");

        logger.addSplit("Got DB");
        List<T> out = new ArrayList<>();
        Cursor c = dbHelper.getReadableDatabase().rawQuery(query, binds);
        logger.addSplit("Create cursor");
        try {
            while (c.moveToNext()) {
                T localAppResult = rMapper.mapCursor(c);
                // Rows the mapper returns null for are dropped, so postProcess sees only non-null
                // values, in cursor order.
                if (localAppResult != null) out.add(localAppResult);
            }
            logger.addSplit("Iter over rows");
        } finally {
            // If mapCursor throws, the cursor is still closed and the exception propagates without
            // postProcess being called.
            c.close();
        }
        logger.dumpToLog();
        return rMapper.postProcess(out);
    }

    public void close() throws IllegalStateException {
        dbHelper.close();
    }

    public void deleteDatabase() {
        // Closes the helper first so the file is not deleted while this instance still holds it
        // open.
        close();
        context.deleteDatabase(dbName);
    }

    public String getDbTag() {
        return dbTag;
    }

    public Set<DatabaseTable> getTables() {
        return tables;
    }
}
