/*
 * Records when a scheduled query ran and any error message.
 */
package io.branch.search

internal data class ScheduledQueryExecutionRecord(
    val queryId: Int,
    val timestamp: Long,
    val error: String? = null,
)
