package io.branch.search

/**
 * Hands every tracking status the holder takes, starting with [initial], to the handler.
 */
internal class StateUpdateScope(
    holder: ScopedStateHolder<HistoricalTrackingStatus>,
    initial: HistoricalTrackingStatus,
    handler: TrackingStatusHandler
) {
    init {
        holder.update(initial)
        holder.collect { handler.onTrackingStatus(it) }
    }
}
