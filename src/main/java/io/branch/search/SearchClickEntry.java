/*
 * Holds one search result click, identified by session, request, result index, package and entity,
 * and writes it as a search_clicks row through the SyncItem methods. Equality and hashing cover
 * all six fields.
 */
package io.branch.search;

import android.content.ContentValues;

/**
 * The syncronization item for a Search Click.
 */
public class SearchClickEntry implements SyncItem {
    public final String sessionId;
    public final long timestamp;
    public final String requestId;
    public final int resultId;
    public final String packageName;
    public final String entityId;

    public SearchClickEntry(String sessionId, String requestId, long timestamp, String packageName, int resultId, String entityId) {
        this.sessionId = sessionId;
        this.timestamp = timestamp;
        this.requestId = requestId;
        this.resultId = resultId;
        this.packageName = packageName;
        this.entityId = entityId;
    }

    @Override
    public DatabaseTable getSyncStatement() {
        // Names the table these values belong to.
        return DatabaseTable.search_clicks;
    }

    @Override
    public void toContentValues(ContentValues values) {
        values.put("session_id", sessionId);
        values.put("timestamp", timestamp);
        values.put("request_id", requestId);
        values.put("result_id", resultId);
        values.put("package_name", packageName);
        values.put("entity_id", entityId);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || SearchClickEntry.class != o.getClass()) return false;
        SearchClickEntry that = (SearchClickEntry) o;
        // The primitives are compared first, and all four strings must then be equal for two
        // entries to match.
        return
                timestamp == that.timestamp &&
                        resultId == that.resultId &&
                        sessionId.equals(that.sessionId) &&
                        requestId.equals(that.requestId) &&
                        packageName.equals(that.packageName) &&
                        entityId.equals(that.entityId);
    }

    @Override
    public int hashCode() {
        // A null string contributes 0, and each step multiplies the running value by 31 before
        // adding the next field.
        int result = sessionId != null ? sessionId.hashCode() : 0;
        // Folds the 64-bit timestamp into 32 bits by XOR-ing its high half into its low half; for
        // example, 2^32 + 5 becomes 5 XOR 1 = 4.
        result = 31 * result + (int) (timestamp ^ (timestamp >>> 32));
        result = 31 * result + (requestId != null ? requestId.hashCode() : 0);
        result = 31 * result + resultId;
        result = 31 * result + (packageName != null ? packageName.hashCode() : 0);
        result = 31 * result + (entityId != null ? entityId.hashCode() : 0);
        return result;
    }

}
