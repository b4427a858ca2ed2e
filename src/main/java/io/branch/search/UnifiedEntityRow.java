/*
 * Holds one unified entity record and writes it as a unified_entities row, under the column names
 * declared in SCHEMA.
 */
package io.branch.search;

import android.content.ContentValues;

/**
 * The syncronization item for a row in the unified_entities table.
 */
public class UnifiedEntityRow implements SyncItem {
    /**
     * Column definitions without a CREATE statement; the key on request_id and result_id allows
     * one row per result index within a request.
     */
    public static String SCHEMA =
            "`request_id` TEXT NOT NULL, " +
            "`result_id` INTEGER NOT NULL, " +
            "`entity_id` TEXT, " +
            "`package_id` TEXT, " +
            "`shortcut_id` TEXT, " +
            "`user_id` INTEGER, " +
            "`timestamp` INTEGER, " +
            "PRIMARY KEY(`request_id`, `result_id`)";

    public final String requestId;
    public final int resultId;
    public final String entityId;
    public final String packageId;
    public final String shortcutId;
    /**
     * Boxed so that an absent user id can be stored as NULL in the nullable user_id column.
     */
    public final Long userId;
    public final long timestamp;

    public UnifiedEntityRow(String requestId, int resultId, String entityId, String packageId, String shortcutId, Long userId, long timestamp) {
        this.requestId = requestId;
        this.resultId = resultId;
        this.entityId = entityId;
        this.packageId = packageId;
        this.shortcutId = shortcutId;
        this.userId = userId;
        this.timestamp = timestamp;
    }

    @Override
    public DatabaseTable getSyncStatement() {
        return DatabaseTable.unified_entities;
    }

    @Override
    public void toContentValues(ContentValues out) {
        // Keys match the SCHEMA column names one for one; request_id and result_id are the NOT
        // NULL key columns.
        out.put("request_id", this.requestId);
        out.put("result_id", this.resultId);
        out.put("entity_id", this.entityId);
        out.put("package_id", this.packageId);
        out.put("shortcut_id", this.shortcutId);
        out.put("user_id", this.userId);
        out.put("timestamp", this.timestamp);
    }
}
