package io.branch.search

import io.branch.search.internal.ui.AdLogic

/**
 * A structure that contains information about the whole
 * search process, used while parsing results.
 *
 * This object allow us to have connections between subsystems.
 */
internal data class SkeletonVisitor(
    val branchSearch: BranchSearchInternal,
    val virtualRequest: VirtualRequest,
    val adLogic: AdLogic,
    val prepareAds: (SkeletonVisitor, List<BranchBaseAppResult<out BranchBaseLinkResult>>) -> List<BranchBaseAppResult<out BranchBaseLinkResult>>,
    var processedAd: Boolean = false
)
