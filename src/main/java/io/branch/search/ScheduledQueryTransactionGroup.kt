package io.branch.search

/**
 * These are all transactions/queries that should run together as a TransactionGroup
 */
internal data class ScheduledQueryTransactionGroup(
    val transactionGroupId: Int?,
    val scheduledQueries: MutableList<ScheduledQuery>
)
