package io.branch.search

import io.branch.search.internal.interfaces.LocalInterface

/**
 * Reacts to a change of the user's tracking consent.
 */
internal interface TrackingStatusHandler {
    fun onTrackingStatus(status: HistoricalTrackingStatus)

    /**
     * Makes the configuration report the status, records it locally and turns analytics on only
     * while the user is opted in.
     */
    class Default(
        private val configuration: BranchConfiguration,
        private val localInterface: LocalInterface,
        private val analytics: BranchAnalytics
    ) : TrackingStatusHandler {
        override fun onTrackingStatus(status: HistoricalTrackingStatus) {
            configuration.trackingStatusRef.set(status.trackingStatus)
            localInterface.updateLocalConfig(status)
            analytics.setEnabled(status.trackingStatus == BranchConfiguration.BranchTrackingStatus.OPTED_IN)
        }
    }
}
