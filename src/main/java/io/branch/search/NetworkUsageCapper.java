package io.branch.search;

/**
 * Tracks bytes per (date, type, transport) in storage provided by subclasses, and answers whether
 * capping rules are exceeded.
 */
public abstract class NetworkUsageCapper {

    /**
     * Database call to get usage from our database.
     *
     * @param date The date we want the usage from.
     * @param type The fetch type.
     * @param transport The transport type.
     *
     * @return usage The total amount of bytes that have been used so far.
     */
    public abstract long queryUsage(String date, String type, String transport);

    /**
     * Finds usage stats for an exact tuple from the database.
     *
     * @param usageTuple the tuple we want to find usage stats for.
     *
     * @return the number of bytes this exact usage has used, -1 if no value exists.
     */
    public abstract long findUsage(DataUsage usageTuple);

    /**
     * Inserts a new network usage tuple into the database.
     *
     * @param date The date this usage occurred.
     * @param type The fetch type that should be recorded.
     * @param transport The current transport type.
     * @param bytes The number of bytes to persist.
     */
    public abstract void insertUsage(String date, String type, String transport, long bytes);

    /**
     * Inserts the given network usage tuple unless the database already has it.
     *
     * @param usageTuple The tuple we want to insert.
     */
    public void insertIfMissing(DataUsage usageTuple) {
        // -1 is the "not found" marker. Nothing is written for any other result.
        if (findUsage(usageTuple) == -1) {
            insertUsage(usageTuple.date, usageTuple.channel, usageTuple.connectionType, usageTuple.usage);
        }
    }

    /**
     * Delete everything what is older than a specified date.
     *
     * @param date delete older than this date
     */
    public abstract void removeUsage(String date);

    /**
     * Find how many bytes are still available for a capping rule in the tracking window.
     *
     * @param rules the capping rule.
     * @param window formats the start date of the rule's window.
     *
     * @return remaining means how many bytes are still usable between now and windowDaysAgo.
     *         Note: If negative, implies the window used has exceeded the capping value.
     */
    public long getRemaining(KNetworkUsageCappingRule rules, DateWindow window) {
        // Counts usage from windowDays ago up to now. Example: a cap of 1000 with 1200 used gives
        // -200.
        String startDate = window.formatDaysAgo(rules.getWindowDays());
        long usedBytes = queryUsage(startDate, rules.getType(), rules.getTransport());
        return rules.getCapBytes() - usedBytes;
    }

    /**
     * Determines whether requests of {@code type} over {@code transport} are capped, see {@link #getRemaining}.
     */
    public boolean isCapped(KBranchRemoteConfiguration config, String type, String transport, DateWindow window) {
        // One matching rule below zero caps the request. Exactly 0 remaining does not. With no
        // matching rules the request is never capped.
        for (KNetworkUsageCappingRule rule : config.getNetworkCappingRules()) {
            if (KNetworkUsageCappingRule.Companion.appliesTo(type, transport, rule)) {
                // Check against all capping rules that match the type being run with.
                if (getRemaining(rule, window) < 0) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * The central place to add network usage. A tuple for today is inserted if the database
     * does not have it yet, then everything outside the retention window gets removed.
     */
    public void recordUsage(KBranchRemoteConfiguration config, String type, long byteIncrement, String transport, DateWindow dateWindow) {

        // Today's date string, shared by the insert and the removal below.
        final String today = dateWindow.formatDaysAgo(0);

        // we need to record usage for today in case there is no exact tuple in the database yet
        insertIfMissing(
            new DataUsage(today, type, transport, byteIncrement)
        );

        // and then remove everything what is outside window
        String lastDayToRemove = dateWindow.formatDaysAgo(config.getNetworkDataRetentionWindow());
        // Runs after the insert, so the date for the retention window is computed from the same
        // DateWindow.
        removeUsage(lastDayToRemove);
    }

}
