/*
 * Wraps a Room database from a DatabaseFactory so that corruption or disk I/O errors lead to a
 * fresh database instead of a failure. Construction creates the database and scans sqlite_master
 * through callWithRecovery, so a corrupt file is replaced up front. callWithRecovery recreates the
 * database and retries once, whereas safeCall returns a fallback value on any SQLiteException. The
 * database field is swapped under a lock.
 */
package io.branch.search

import android.content.Context
import android.database.sqlite.SQLiteDatabaseCorruptException
import android.database.sqlite.SQLiteDiskIOException
import android.database.sqlite.SQLiteException
import androidx.room.RoomDatabase
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock

open class RecoverableDatabase<T : RoomDatabase>(
    private val context: Context,
    private val delegate: DatabaseFactory<T>,
) {
    /**
     * Serialises replacement so that concurrent failures on the same instance recreate it only
     * once.
     */
    private val lock = ReentrantLock()

    @JvmField
    var database: T = delegate.create(context)

    init {
        callWithRecovery {
            it.openHelper.writableDatabase.query("SELECT * FROM sqlite_master").use { cursor ->
                while (cursor.moveToNext()) {
                    // iterate through entire db: if it's corrupted at least one op should throw
                    // SQLiteDiskIOException or SQLiteDatabaseCorruptException, which is what
                    // we're trying to notice here.
                }
            }
        }
    }

    // On corruption the database file is deleted and recreated, then the call is made once more.
    fun <R> callWithRecovery(func: (db: T) -> R): R {
        // This snapshot is compared with database under the lock; if another thread already
        // replaced it, this thread skips close and delete and retries on the new instance.
        val used = database
        return try {
            func(used)
        } catch (e: SQLiteException) {
            if (e is SQLiteDatabaseCorruptException || e is SQLiteDiskIOException) {
                var close = false
                var delete = false
                lock.withLock {
                    if (database === used) {
                        close = try {
                            database.close()
                            true
                        } catch (e: Exception) {
                            false
                        }
                        delete = context.deleteDatabase(delegate.name)
                        database = delegate.create(context)
                    }
                }
                SdkLog.logToBranch(delegate.name, "Corrupt with $e | close -> $close delete -> $delete")
                // The retry runs outside the try, so a second failure propagates to the caller;
                // other SQLiteExceptions are rethrown unchanged.
                func(database)
            } else throw e
        }
    }

    /**
     * There is no recovery here: any SQLiteException, corruption included, is logged under method
     * and o is returned instead.
     */
    fun <R> safeCall(o: R, method: String, func: (db: T) -> R): R {
        return try {
            func(database)
        } catch (e: SQLiteException) {
            SdkLog.logError(delegate.name, method, e)
            o
        }
    }
}
