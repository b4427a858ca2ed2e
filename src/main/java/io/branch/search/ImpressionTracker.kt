/*
 * Sends impression URLs for links across a list of results, counting positions over all results
 * together and tracking only positions below the remote limit.
 */
package io.branch.search

import io.branch.search.ui.BranchContainer

internal fun <T : BranchBaseLinkResult> BranchSearchInternal.trackAppResultImpressions(
    results: List<BranchBaseAppResult<T>>,
) {
    // With no configured limit, max is -1, so nothing is tracked. The counter runs across results:
    // with max 3 and two results of 2 links each, positions 0 to 2 are tracked and position 3 is
    // not.
    val max = remoteConfiguration.maxUrlImpressionTrackingPos ?: -1
    var i = 0
    results.forEach { result ->
        result.links.forEach { link ->
            if (i < max) trackMessage(link.impressionUrl)
            i++
        }
    }
}

/**
 * Only LinkEntity items are counted, so other content does not use up positions.
 */
internal fun BranchSearchInternal.trackContainerImpressions(results: List<BranchContainer>) {
    val max = remoteConfiguration.maxUrlImpressionTrackingPos ?: -1
    var i = 0
    results.forEach { result ->
        result.content.filterIsInstance<LinkEntity>().forEach { link ->
            if (i < max) trackMessage(link.link.impressionUrl)
            i++
        }
    }
}
