package io.branch.search

import android.database.Cursor

/**
 * Reads cursor columns by name. The read functions give the default when the column is absent or
 * NULL; the get functions expect the column to be present.
 */
internal object CursorReader {

    inline fun <reified T> read(cur: Cursor, column: String, default: T): T {
        val index = cur.getColumnIndex(column)
        if (index < 0 || cur.isNull(index)) return default
        return when (T::class) {
            String::class -> cur.getString(index)
            Long::class -> cur.getLong(index)
            Int::class -> cur.getInt(index)
            Float::class -> cur.getFloat(index)
            Double::class -> cur.getDouble(index)
            // Booleans are stored as INTEGER, any non-zero value is true.
            Boolean::class -> cur.getInt(index) != 0
            else -> throw IllegalArgumentException("Cannot read ${T::class} from column $column")
        } as T
    }

    fun readString(cur: Cursor, column: String): String = read(cur, column, "")

    fun readInt(cur: Cursor, column: String): Int = read(cur, column, 0)

    fun readLong(cur: Cursor, column: String): Long? = read<Long?>(cur, column, null)

    fun readFloat(cur: Cursor, column: String): Float? = read<Float?>(cur, column, null)

    fun getString(cur: Cursor, column: String): String = cur.getString(cur.getColumnIndexOrThrow(column))

    fun getInt(cur: Cursor, column: String): Int = cur.getInt(cur.getColumnIndexOrThrow(column))

    fun getStringOrNull(cur: Cursor, column: String): String? = read<String?>(cur, column, null)

    fun getIntOrNull(cur: Cursor, column: String): Int? = read<Int?>(cur, column, null)
}
