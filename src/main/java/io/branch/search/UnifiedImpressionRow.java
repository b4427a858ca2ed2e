/*
 * Holds one impression of a result, with its visible area, start time and duration, and writes it
 * as a unified_impressions row under the SCHEMA column names. Equality covers all six fields and
 * agrees with the hash.
 */
package io.branch.search;

import android.content.ContentValues;

import java.util.Objects;

/**
 * The syncronization item for a row in the unified_impressions table.
 */
public class UnifiedImpressionRow implements SyncItem {
    /**
     * Because start_time and duration are part of the key, the same result in one request can have
     * several impression rows.
     */
    public static String SCHEMA =
            "`request_id` TEXT NOT NULL, " +
            "`result_id` INTEGER NOT NULL, " +
            "`entity_id` TEXT, " +
            "`area` FLOAT NOT NULL, " +
            "`start_time` INTEGER NOT NULL, " +
            "`duration` INTEGER NOT NULL," +
            "PRIMARY KEY(`request_id`, `result_id`, `start_time`, `duration`)";

    public final String requestId;
    public final int resultId;
    public final String entityId;
    public final float area;
    public final long startTime;
    public final long duration;

    public UnifiedImpressionRow(String requestId, int resultId, String entityId, float area, long startTime, long duration) {
        this.requestId = requestId;
        this.resultId = resultId;
        this.entityId = entityId;
        this.area = area;
        this.startTime = startTime;
        this.duration = duration;
    }

    @Override
    public DatabaseTable getSyncStatement() {
        return DatabaseTable.unified_impressions;
    }

    @Override
    public void toContentValues(ContentValues out) {
        out.put("request_id", this.requestId);
        out.put("result_id", this.resultId);
        out.put("entity_id", this.entityId);
        out.put("area", this.area);
        out.put("start_time", this.startTime);
        out.put("duration", this.duration);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || UnifiedImpressionRow.class != o.getClass()) return false;
        UnifiedImpressionRow that = (UnifiedImpressionRow) o;
        // Float.compare treats NaN as equal to itself and tells 0.0 from -0.0, matching how Float
        // hashes inside Objects.hash. entityId may be null, so it is compared with Objects.equals,
        // unlike requestId.
        return resultId == that.resultId &&
                Float.compare(that.area, area) == 0 &&
                startTime == that.startTime &&
                duration == that.duration &&
                requestId.equals(that.requestId) &&
                Objects.equals(entityId, that.entityId);
    }

    @Override
    public int hashCode() {
        // Boxes every field, area included, into one array and combines their hashes.
        return Objects.hash(requestId, resultId, entityId, area, startTime, duration);
    }
}
