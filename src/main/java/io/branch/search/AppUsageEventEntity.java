/*
 * Holds one recorded app usage event as an immutable row of the app_usage_events sync table and
 * turns it into column values for writing. Equality and hashing cover all four fields, so two
 * events match only when package, time, event type and class are all the same.
 */
package io.branch.search;

import android.content.ContentValues;

import java.util.Objects;

/**
 * Row of the app_usage_events table.
 */
public class AppUsageEventEntity implements SyncItem {
    public final String packageName;
    public final long timestamp;
    public final long eventType;
    public final String className;

    public AppUsageEventEntity(String packageName, long timestamp, long eventType, String className) {
        this.packageName = packageName;
        this.timestamp = timestamp;
        this.eventType = eventType;
        this.className = className;
    }

    @Override public DatabaseTable getSyncStatement() {
        return DatabaseTable.app_usage_events;
    }

    /**
     * Each field goes under its column name; a null className is stored as a null value.
     */
    @Override public void toContentValues(ContentValues values) {
        values.put("package_name", packageName);
        values.put("timestamp", timestamp);
        values.put("event_type", eventType);
        values.put("class_name", className);
    }

    @Override public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        AppUsageEventEntity entity = (AppUsageEventEntity) o;
        // packageName is compared with equals and so is expected to be non-null, while className
        // is compared in a null-tolerant way.
        return timestamp == entity.timestamp &&
                eventType == entity.eventType &&
                packageName.equals(entity.packageName) &&
                Objects.equals(className, entity.className);
    }

    @Override public int hashCode() {
        return Objects.hash(packageName, timestamp, eventType, className);
    }
}
