/*
 * Exposes a list of RawSQLiteDb instances through getQueries.
 */
package io.branch.search;

import java.util.List;

public interface QuerySource {
    List<RawSQLiteDb> getQueries();
}
