/*
 * Records one app opened from search results, with its session, request, time and package, and
 * writes them as the four columns of the app_clicks table when synced.
 */
package io.branch.search;

import android.content.ContentValues;

/**
 * The synchronization item for an app opened from the results.
 */
public class AppClick implements SyncItem {
    public final String sessionId;
    public final String requestId;
    public final long timestamp;
    public final String packageName;

    public AppClick(String sessionId, String requestId, long timestamp, String packageName) {
        this.sessionId = sessionId;
        this.requestId = requestId;
        this.timestamp = timestamp;
        this.packageName = packageName;
    }

    @Override
    public DatabaseTable getSyncStatement() {
        return DatabaseTable.app_clicks;
    }

    @Override
    public void toContentValues(ContentValues values) {
        // These column names must match the ones AppDataSource_Impl reads back for app_clicks
        // rows.
        values.put("session_id", sessionId);
        values.put("timestamp", timestamp);
        values.put("request_id", requestId);
        values.put("package_name", packageName);
    }
}
