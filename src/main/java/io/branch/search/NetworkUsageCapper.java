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
     * Inserts the tuple, with its bytes, unless the database already has a row for its date,
     * channel and transport.
     *
     * @param usageTuple the tuple we want to insert.
     *
     * @return the new row's id, -1 if the row already exists.
     */
    public abstract long insertIfAbsent(DataUsage usageTuple);

    /**
     * Adds bytes to the stored network usage tuple.
     *
     * @param date The date this usage occurred.
     * @param type The fetch type that should be recorded.
     * @param transport The current transport type.
     * @param bytes The number of bytes to add.
     */
    public abstract void addUsage(String date, String type, String transport, long bytes);

    /**
     * Inserts the given network usage tuple, or adds its bytes to the tuple the database has.
     *
     * @param usageTuple The tuple we want to insert.
     */
    public void insertIfMissing(DataUsage usageTuple) {
        // -1 means the row was already there, so the bytes are added to it.
        if (insertIfAbsent(usageTuple) == -1) {
            addUsage(usageTuple.date, usageTuple.channel, usageTuple.connectionType, usageTuple.usage);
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
     * The central place to add network usage. A tuple for today is inserted, or added to if the
     * database already has it, then everything outside the retention window gets removed.
     */
    public void recordUsage(KBranchRemoteConfiguration config, String type, long byteIncrement, String transport, DateWindow dateWindow) {

        // Today's date string, shared by the insert and the removal below.
        final String today = dateWindow.formatDaysAgo(0);

        // we need to record usage for today, whether or not the database has its tuple yet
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
