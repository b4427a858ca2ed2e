package io.branch.search

/**
 * Value holder; equality, hashCode and copy compare all three fields.
 */
internal data class ScheduledQueryExecutionRecord(
    val query_id: Int,
    val timestamp: Long,
    val error: String?,
)
