package io.branch.search

/**
 * These are all transactions/queries that should run together as a TransactionGroup
 */
data class ScheduledQueryTransactionGroup(
    val transaction_group_id: Int?,
    val scheduled_queries: List<ScheduledQuery>
)
