package io.branch.search

/**
 * Result row of an aggregate analytics query: the ping params together with
 * the timing and device constraints used when scheduling the ping.
 */
internal data class AggregateAnalyticsQueryResult(
    val params: String,
    val queryId: Int,
    val timestamp: Long,
    val minWaitTime: Long,
    val maxWaitTime: Long,
    val initialBackoffMillis: Long?,
    val backoffPolicy: Int?,
    val onlyOnWifi: Boolean?,
    val mustNotHaveLowBattery: Boolean?,
    val requiresConnectivity: Boolean?,
    val requiresCharging: Boolean?,
    val requiresStorageNotLow: Boolean?,
    val requiresIdleDevice: Boolean?
)
