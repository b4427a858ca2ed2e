/*
 * Runs one SQL statement either once without bindings or once per parameter array.
 */
package io.branch.search

import io.requery.android.database.sqlite.SQLiteDatabase

data class SetupTeardownStatement(
    val query: String,
    val params: List<Array<String>>? = null
) {
    fun execute(database: SQLiteDatabase) {
        // Null params act like an empty list; two arrays mean two executions.
        this.params.orEmpty().run {
            if (isEmpty()) {
                database.execSQL(query)
            } else {
                forEach {
                    database.execSQL(query, it)
                }
            }
        }
    }
}
