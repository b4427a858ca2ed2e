/*
 * Turns each cursor row of an aggregate analytics query into a result that carries the ping
 * params, the query id given to the mapper and the scheduling constraints. Rows without a params
 * column map to null, and postProcess drops them.
 */
package io.branch.search

import android.database.Cursor

internal class AggregateAnalyticsQueryResultMapper(
    private val queryId: Int
) : ResultMapper<AggregateAnalyticsQueryResult?, List<AggregateAnalyticsQueryResult>> {

    override fun mapCursor(cur: Cursor): AggregateAnalyticsQueryResult? {
        val projection = "params"
        val colIndex = cur.getColumnIndex(projection)
        if (colIndex == -1) return null

        // The third argument of each CursorReader.read call is the fallback value: timestamp falls
        // back to the time of mapping, min and max wait fall back to one minute and one day, and
        // each nullable constraint falls back to null.
        return AggregateAnalyticsQueryResult(
            params = CursorReader.readString(cur, "params"),
            queryId = queryId,
            timestamp = CursorReader.read(cur, "timestamp", System.currentTimeMillis()),

            // constraints
            minWaitTime = CursorReader.read(
                cur, "min_wait_time",
                60000L // one minute
            ),
            maxWaitTime = CursorReader.read(
                cur, "max_wait_time",
                86400000L // one day
            ),

            initialBackoffMillis = CursorReader
                .read<Int?>(cur, "initial_backoff_millis", null)?.toLong(),

            backoffPolicy = CursorReader
                .read<Int?>(cur, "back_off_type", null),
            onlyOnWifi = CursorReader
                .read<Boolean?>(cur, "only_on_wifi", null),
            mustNotHaveLowBattery = CursorReader
                .read<Boolean?>(cur, "must_not_have_low_battery", null),
            requiresConnectivity = CursorReader
                .read<Boolean?>(cur, "requires_connectivity", null),
            requiresCharging = CursorReader
                .read<Boolean?>(cur, "requires_charging", null),
            requiresStorageNotLow = CursorReader
                .read<Boolean?>(cur, "requires_storage_not_low", null),
            requiresIdleDevice = CursorReader
                .read<Boolean?>(cur, "requires_idle_device", null)
        )
    }

    /**
     * Drops the null entries that mapCursor returns for cursors without a params column.
     */
    override fun postProcess(
        pings: List<AggregateAnalyticsQueryResult?>
    ): List<AggregateAnalyticsQueryResult> = pings.filterNotNull()
}
