package io.branch.search.internal.shared

/**
 * The SDK's version.
 *
 * @suppress
 */
internal fun getSDKVersion() = "3.0.4"
