package io.branch.search

/**
 * One scheduled_queries row; weight and transaction_group_id drive the ScheduledQueries ordering.
 */
internal data class ScheduledQuery(
    val query_id: Int,
    val query: String,
    val bindings: String?,
    val should_execute_now_query: String,
    val should_execute_now_query_bindings: String?,
    val weight: Int,
    val transaction_group_id: Int?,
    val uses_cursor: Boolean,
)
