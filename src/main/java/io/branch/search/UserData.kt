package io.branch.search

/**
 * Information about a user.
 *
 * @property analyticsTrackingStatus The tracking status for analytics.
 */
data class UserData(
    val analyticsTrackingStatus: BranchConfiguration.BranchTrackingStatus
)
