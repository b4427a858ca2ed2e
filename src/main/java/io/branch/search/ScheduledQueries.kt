package io.branch.search

internal class ScheduledQueries {
    /**
     * Rows with a null transaction_group_id share one partition and so one lowest weight.
     */
    companion object {
        // Orders queries by the lowest weight in their transaction group, then by group and weight.
        @JvmStatic
        val query =
            "SELECT\n" +
                "  *,\n" +
                "  MIN(weight) OVER (PARTITION BY transaction_group_id) AS lowest_weight_in_group\n" +
                "FROM scheduled_queries\n" +
                "ORDER BY\n" +
                "  lowest_weight_in_group ASC,\n" +
                "  transaction_group_id ASC,\n" +
                "  weight ASC"
    }
}
