/*
 * Immutable row of a scheduled query: SQL and bindings, a second query with bindings, ordering
 * weight, optional transaction group and cursor flag.
 */
package io.branch.search

internal data class ScheduledQuery(
    val queryId: Int,
    val query: String,
    val bindings: String?,
    val shouldExecuteNowQuery: String,
    val shouldExecuteNowQueryBindings: String?,
    val weight: Int,
    val transactionGroupId: Int?,
    val usesCursor: Boolean,
)
