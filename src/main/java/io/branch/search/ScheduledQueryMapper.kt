package io.branch.search

import android.database.Cursor
import io.branch.search.CursorReader

internal class ScheduledQueryMapper : ResultMapper<ScheduledQuery, List<ScheduledQueryTransactionGroup>> {

    override fun mapCursor(cur: Cursor): ScheduledQuery {
        return ScheduledQuery(
            queryId = CursorReader.getInt(cur, "query_id"),
            query = CursorReader.getString(cur, "query"),
            bindings = CursorReader.getStringOrNull(cur, "bindings"),
            shouldExecuteNowQuery = CursorReader.getString(cur, "should_execute_now_query"),
            shouldExecuteNowQueryBindings = CursorReader.getStringOrNull(cur, "should_execute_now_query_bindings"),
            weight = CursorReader.getInt(cur, "weight"),
            transactionGroupId = CursorReader.getIntOrNull(cur, "transaction_group_id"),
            usesCursor = CursorReader.getInt(cur, "uses_cursor") == 1,
        )
    }

    /**
     * Only adjacent queries sharing a non-null group id are merged, and input order is kept. Ids
     * [1, 1, null, null, 2, 1] give groups [1×2], [null], [null], [2], [1].
     */
    override fun postProcess(scheduledQueries: List<ScheduledQuery>): List<ScheduledQueryTransactionGroup> {
        // group the queries together according to the group they belong to
        val groups = mutableListOf<ScheduledQueryTransactionGroup>()
        scheduledQueries.forEach { query ->
            // if empty, a different group, or no group at all, start a new group
            if (groups.size == 0 || groups.last().transactionGroupId != query.transactionGroupId || query.transactionGroupId == null) {
                groups.add(ScheduledQueryTransactionGroup(query.transactionGroupId, mutableListOf(query)))
            } else {
                // otherwise it belongs to the last group, so add it there
                groups.last().scheduledQueries.add(query)
            }
        }

        return groups
    }
}
