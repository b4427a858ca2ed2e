/*
 * Provides SQLite query helpers: a transactional setup, query and teardown runner, a probe for
 * corruption, and a generic row-mapping query. Each cursor row goes through the ResultMapper's
 * mapCursor. Null mappings are skipped, and the collected list is passed to postProcess.
 */
package io.branch.search

import android.database.sqlite.SQLiteDatabaseCorruptException
import android.database.sqlite.SQLiteDiskIOException
import io.requery.android.database.sqlite.SQLiteDatabase

internal fun <T, R> RawSQLiteDb.doSetupTeardownQuery(
    setup: List<SetupTeardownStatement>,
    main: SqlStatement,
    teardown: List<SetupTeardownStatement>,
    accum: ResultMapper<T, R>
): R {
    val results = mutableListOf<T>()
    with(dbHelper.writableDatabase) {
        // Any exception is logged and swallowed; the transaction is then not marked successful, so
        // setup and teardown changes roll back. postProcess still runs on whatever rows were
        // gathered, possibly none.
        try {
            beginTransaction()
            setup.forEach { it.execute(this) }
            rawQuery(main.query, main.params ?: emptyArray()).use {
                while (it.moveToNext()) {
                    val mapping = accum.mapCursor(it)
                    if (mapping != null) {
                        results += mapping
                    }
                }
            }
            // Teardown runs after the cursor is closed but inside the same transaction as setup.
            teardown.forEach { it.execute(this) }
            setTransactionSuccessful()
        } catch (e: Exception) {
            SdkLog.logException("RawSQLiteDB.doSetupTeardownQuery", e)
        } finally {
            endTransaction()
        }
    }
    return accum.postProcess(results)
}

internal fun RawSQLiteDb.isDatabaseIntegrityOk(): Boolean {
    try {
        dbHelper.writableDatabase.query("SELECT * FROM sqlite_master").use {
            // Reading every schema row forces SQLite to touch those pages, so corruption or disk
            // errors show up here; true is returned only after a full scan.
            while (it.moveToNext()) { }
            return true
        }
    } catch (e: SQLiteDatabaseCorruptException) {
        SdkLog.logError("$dbTag.isDatabaseIntegrityOk", "Exception: ", e)
    } catch (e: SQLiteDiskIOException) {
        SdkLog.logError("$dbTag.isDatabaseIntegrityOk", "Exception: ", e)
    }
    // Only corruption and disk I/O errors become false; other exceptions propagate.
    return false
}

/**
 * Runs [sql] with [bindings] resolved through the default binding, mapping each row.
 */
internal fun <T, R> SQLiteDatabase.query(sql: String, bindings: String? = null, mapper: ResultMapper<T, R>): R {
    val results = mutableListOf<T>()
    // Unlike doSetupTeardownQuery, this runs outside any transaction, and exceptions reach the
    // caller.
    rawQuery(sql, BindingResolver.DefaultBinding().resolveList(bindings)).use {
        while (it.moveToNext()) {
            mapper.mapCursor(it)?.let { mapped -> results += mapped }
        }
    }
    return mapper.postProcess(results)
}
