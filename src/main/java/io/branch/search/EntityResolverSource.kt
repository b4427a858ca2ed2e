package io.branch.search

import io.branch.search.internal.ui.AppEntityResolver
import io.branch.search.internal.ui.LinkEntityResolver
import io.branch.search.ui.BranchEntity

internal interface EntityResolverSource {
    val appEntityResolver: AppEntityResolver?
    val linkEntityResolver: LinkEntityResolver

    fun buildEntities(
        info: SkeletonVisitor,
        app: BranchBaseAppResult<out BranchBaseLinkResult>
    ): List<BranchEntity> {
        // App entities come first, then one entity per link in link order; with no app resolver
        // only the link entities are built.
        return appEntityResolver?.let { toAppEntities(it, info, app) }.orEmpty() + app.links.map { link ->
            // Ad links are resolved through the ad logic and mark the visitor as having processed an ad.
            val resolver = if (link.isAd()) {
                info.processedAd = true
                info.adLogic.resolver
            } else {
                linkEntityResolver
            }
            toLinkEntity(resolver, app, link)
        }
    }
}
