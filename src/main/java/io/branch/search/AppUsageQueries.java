package io.branch.search;

import androidx.lifecycle.LiveData;

import java.util.List;

import kotlin.jvm.functions.Function0;

/**
 * App usage statistics data access object.
 */
public abstract class AppUsageQueries {
    /** The number of packages whose statistics are kept. */
    public static final int MAX_STATS = 2000;

    public abstract List<AppUsageStats> getAllUsageStats();

    /** Returns the row id of each inserted row, -1 for a package that already has one. */
    public abstract List<Long> insertAll(List<AppUsageStats> stats);

    public abstract void deleteAllExceptLatest(int numberToLeft);

    public abstract void updateUsage(String packageName, long screenUptime, long lastUsageTimestamp);

    /**
     * Adds new packages' statistics, adds the uptime of the known ones to their totals, then keeps
     * the most recently used.
     */
    public void replaceAll(List<AppUsageStats> stats) {
        List<Long> ids = insertAll(stats);
        for (int i = 0; i < stats.size(); i++) {
            if (ids.get(i) == -1) {
                AppUsageStats usage = stats.get(i);
                updateUsage(usage.packageName, usage.screenUptime, usage.lastUsageTimestamp);
            }
        }
        deleteAllExceptLatest(MAX_STATS);
    }

    public void insertAppUsageStats(List<AppUsageStats> stats) {
        replaceAll(stats);
    }

    public LiveData<List<AppUsageStats>> observeAppUsageStats(SafeRoomObservableProvider provider) {
        return provider.observeTable("app_usage_stats", new Function0<List<AppUsageStats>>() {
            @Override
            public List<AppUsageStats> invoke() {
                return getAllUsageStats();
            }
        });
    }
}
