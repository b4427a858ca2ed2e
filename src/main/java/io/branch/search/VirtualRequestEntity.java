/*
 * Holds one virtual request as an immutable row of the unified_virtual_requests table. It keeps
 * the table's column schema as text, writes its column values for syncing and compares by value.
 * request_id is the primary key, timestamp and request_type are required, and both query columns
 * may be null.
 */
package io.branch.search;

import android.content.ContentValues;

import java.util.Objects;

/**
 * Row of the unified_virtual_requests table.
 */
public class VirtualRequestEntity implements SyncItem {
    public final String requestId;
    public final long timestamp;
    public final String requestType;
    public final String query;
    public final String normalizedQuery;

    /**
     * The NOT NULL columns are the same fields that equals compares strictly; query and
     * normalized_query are nullable and are compared in a null-tolerant way.
     */
    public static String SCHEMA = "`request_id` TEXT NOT NULL, "
            + "`timestamp` INTEGER NOT NULL, "
            + "`request_type` TEXT NOT NULL, "
            + "`query` TEXT, "
            + "`normalized_query` TEXT, "
            + "PRIMARY KEY(`request_id`)";

    public VirtualRequestEntity(String requestId, long timestamp, String requestType, String query, String normalizedQuery) {
        this.requestId = requestId;
        this.timestamp = timestamp;
        this.requestType = requestType;
        this.query = query;
        this.normalizedQuery = normalizedQuery;
    }

    @Override public DatabaseTable getSyncStatement() {
        return DatabaseTable.unified_virtual_requests;
    }

    @Override public void toContentValues(ContentValues values) {
        // The keys match the column names in SCHEMA, so these values map directly onto one row.
        values.put("request_id", requestId);
        values.put("timestamp", timestamp);
        values.put("request_type", requestType);
        values.put("query", query);
        values.put("normalized_query", normalizedQuery);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        VirtualRequestEntity that = (VirtualRequestEntity) o;
        // requestId and requestType are compared with equals and are expected to be non-null,
        // matching their NOT NULL columns.
        return timestamp == that.timestamp &&
                requestId.equals(that.requestId) &&
                requestType.equals(that.requestType) &&
                Objects.equals(query, that.query) &&
                Objects.equals(normalizedQuery, that.normalizedQuery);
    }

    @Override
    public int hashCode() {
        return Objects.hash(requestId, timestamp, requestType, query, normalizedQuery);
    }
}
