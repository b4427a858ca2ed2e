/*
 * Maps single-column query results to a Boolean.
 */
package io.branch.search

import android.database.Cursor

internal val booleanMapper: ResultMapper<Boolean, Boolean> = object : ResultMapper<Boolean, Boolean> {
    override fun mapCursor(cur: Cursor): Boolean {
        // Any value other than 1, including 0 and 2, maps to false.
        return cur.getInt(0) == 1
    }

    override fun postProcess(queryResults: List<Boolean>): Boolean {
        // Only the first result is used.
        return queryResults[0]
    }
}
