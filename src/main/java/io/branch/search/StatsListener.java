package io.branch.search;

/**
 * Receives the app usage collected by an {@link AppUsageTask}.
 */
public interface StatsListener {
    void onStatsUpdated(EntityBuffer buffer);
}
