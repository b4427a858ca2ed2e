/*
 * Immutable record of one package's usage, holding its total screen time and last use time, which
 * writes itself as a row of the app_usage_stats table through SyncItem. Equality and hashing use
 * only the package name and screen uptime.
 */
package io.branch.search;

import android.content.ContentValues;

import androidx.annotation.NonNull;

public class AppUsageStats implements SyncItem {

    /**
     * The ID which is the package name that the time is associated with
     */
    @NonNull
    public final String packageName;

    /**
     * The last time this application was used.
     */
    public final long lastUsageTimestamp;

    /**
     * the time duration that the app was used
     */
    public final long screenUptime;

    public AppUsageStats(@NonNull String packageName, long screenUptime, long lastUsageTimestamp) {
        this.packageName = packageName;
        this.screenUptime = screenUptime;
        this.lastUsageTimestamp = lastUsageTimestamp;
    }

    @Override
    public DatabaseTable getSyncStatement() {
        return DatabaseTable.app_usage_stats;
    }

    @Override
    public void toContentValues(ContentValues into) {
        // These keys must match the column names of app_usage_stats.
        into.put("package_name", packageName);
        into.put("screen_uptime", screenUptime);
        into.put("last_usage_timestamp", lastUsageTimestamp);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || AppUsageStats.class != o.getClass()) return false;
        AppUsageStats that = (AppUsageStats) o;
        // lastUsageTimestamp is left out here, which keeps equals consistent with hashCode: two
        // stats for one package with the same uptime are equal even if they were last used at
        // different times.
        return screenUptime == that.screenUptime && packageName.equals(that.packageName);
    }

    @Override
    public int hashCode() {
        int result = packageName.hashCode();
        // Folds the 64-bit uptime into an int by XORing its high and low halves, the same way
        // Long.hashCode does.
        result = 31 * result + (int) (screenUptime ^ (screenUptime >>> 32));
        return result;
    }
}
