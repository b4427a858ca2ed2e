package io.branch.search.internal.control

import io.branch.search.BranchConfiguration
import io.branch.search.BranchSearchInternal
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Serializable condition under which a feature is on.
 */
@Serializable
sealed class FeatureRule {
    abstract fun isSatisfied(branch: BranchSearchInternal): Boolean

    /** On while the user's tracking consent is [status]. */
    @Serializable
    @SerialName("TrackingStatus")
    data class TrackingStatus(val status: BranchConfiguration.BranchTrackingStatus) : FeatureRule() {
        override fun isSatisfied(branch: BranchSearchInternal) = branch.trackingStatus == status
    }
}
