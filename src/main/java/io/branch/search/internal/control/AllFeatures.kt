package io.branch.search.internal.control

import io.branch.search.TrackingFeatures
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The remote switches of the SDK's features; each is on while tracking is opted in unless the
 * remote configuration says otherwise.
 */
@Serializable
data class AllFeatures(
    @SerialName("search") val search: FeatureFlag = TrackingFeatures.trackingOptedIn,
    @SerialName("app_store") val appStore: FeatureFlag = TrackingFeatures.trackingOptedIn,
    @SerialName("auto_suggest") val autoSuggest: FeatureFlag = TrackingFeatures.trackingOptedIn,
    @SerialName("query_hint") val queryHint: FeatureFlag = TrackingFeatures.trackingOptedIn,
    @SerialName("analytics") val analytics: FeatureFlag = TrackingFeatures.trackingOptedIn,
)
