/*
 * Pulls the columns whose names start with a given prefix from a cursor row into a map keyed by
 * the name without the prefix. The column lookup is built from the first cursor passed in and
 * reused afterwards. Later cursors must therefore share that column layout.
 */
package io.branch.search;

import android.database.Cursor;

import java.util.HashMap;
import java.util.Map;

public class PrefixedCursorReader {

    public final String prefix;
    public Map<Integer, String> columnIndexes = null;

    public PrefixedCursorReader(String prefix) {
        this.prefix = prefix;
    }

    public Map<String, String> readPrefixed(Cursor cursor) {

        // Built only on the first call. A cursor with different columns passed later would be read
        // with stale indexes.
        if(columnIndexes == null) {
            columnIndexes = new HashMap<>();

            for(String name : cursor.getColumnNames()) {
                if(name.startsWith(prefix)) {
                    // For example, with prefix "x_", the column "x_title" is stored under the key
                    // "title".
                    columnIndexes.put(cursor.getColumnIndex(name), name.substring(prefix.length()));
                }
            }
        }

        Map<String, String> map = null;

        // Returns null rather than an empty map when no column matches the prefix.
        if(columnIndexes.size() != 0) {
            map = new HashMap<>();
            for(Map.Entry<Integer , String>  column : columnIndexes.entrySet()) {
                map.put(column.getValue(), cursor.getString(column.getKey()));
            }
        }

        return map;
    }
}
