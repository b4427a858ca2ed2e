/*
 * Turns ranked app results into UI containers as a skeleton resolver describes. resolve creates
 * one SkeletonVisitor per call, carrying the request, the ad logic and adjustExistingAd, and its
 * processedAd flag is shared by all containers. Each container resolver turns apps into app or
 * link entities. Empty containers are dropped, and the remaining entities are ranked on the
 * virtual request in display order.
 */
package io.branch.search

import io.branch.search.internal.ui.AdLogic
import io.branch.search.internal.ui.AppEntityResolver
import io.branch.search.internal.ui.ContainerResolver
import io.branch.search.internal.ui.LinkEntityResolver
import io.branch.search.internal.ui.UISkeletonResolver
import io.branch.search.ui.BranchContainer
import io.branch.search.ui.BranchEntity

/**
 * Title and primary image are always resolved. Description and secondary image are resolved only
 * when the resolver defines them, and results of type BranchLocalLinkResult are marked as
 * retrieved locally.
 */
internal fun toLinkEntity(resolver: LinkEntityResolver,
                          app: BranchBaseAppResult<*>,
                          link: BranchBaseLinkResult): LinkEntity =
    LinkEntity(
        link,
        title = resolveString(resolver.name, app, link),
        description = resolver.description?.let { resolveString(it, app, link) },
        isAd = link.isAd,
        primaryImage = resolveImage(resolver.primaryImage, app, link),
        secondaryImage = resolver.secondaryImage?.let { resolveImage(it, app, link) },
        retrievedLocally = link is BranchLocalLinkResult
    )

internal fun toAppEntities(resolver: AppEntityResolver,
                           visitor: SkeletonVisitor,
                           app: BranchBaseAppResult<*>): List<AppEntity> {
    // Ads never become app entities. In an app container they are turned into link entities before
    // this is reached.
    if (app.isAd) {
        return emptyList()
    }

    return if (Util.isAppLaunchable(visitor.branchSearch, app.packageName)) {
        listOf(
            AppEntity(
                app = app,
                title = resolveString(resolver.name, app, null),
                description = resolver.description?.let { resolveString(it, app, null) },
                primaryImage = resolveImage(resolver.primaryImage, app, null),
                secondaryImage = resolver.secondaryImage?.let { resolveImage(it, app, null) },
                retrievedLocally = app is BranchLocalAppResult
            )
        )
    } else {
        // An app that cannot be launched is recorded as a removal on the request, with a reason,
        // and yields no entity.
        visitor.virtualRequest.addRemoval(app, "Unable to launch app")
        return emptyList()
    }
}

internal fun toContainers(containerResolver: ContainerResolver,
                          apps: List<BranchBaseAppResult<out BranchBaseLinkResult>>,
                          visitor: SkeletonVisitor): List<BranchContainer> {
    return when (containerResolver) {
        is ContainerResolver.AppContainerResolver -> {
            // For example, with 5 apps and maxApps 3 the first 3 are kept; with 2 apps and maxApps
            // 3 both are kept.
            val appsRaw = if (containerResolver.maxApps != null) {
                apps.slice(0 until minOf(apps.size, containerResolver.maxApps))
            } else apps

            val header = containerResolver.header
            // Ad handling sees only the capped list, so an ad beyond maxApps is never shown.
            val appsWithAds = visitor.prepareAds(visitor, appsRaw)

            val result: List<BranchEntity> = appsWithAds.flatMap {
                if (it.isAd) {
                    // later adjustExistingAd passes drop further ads
                    visitor.processedAd = true
                    // An ad becomes a single link entity built from its first link with the ad
                    // logic's resolver. An ad without links throws here, and resolve then returns
                    // no containers at all.
                    listOf(
                        toLinkEntity(
                            resolver = visitor.adLogic.resolver,
                            app = it,
                            link = it.links[0])
                    )
                } else {
                    toAppEntities(
                        resolver = containerResolver.entities,
                        visitor = visitor,
                        app = it
                    )
                }
            }
            // Everything this resolver yields goes into one horizontal container.
            listOf(
                EntityContainer(
                    header = header,
                    content = result,
                    verticallyListed = false
                )
            )
        }
        is ContainerResolver.LinkContainerResolver -> {
            // Each non-ad app gets its own container, whose header is resolved against that app.
            return apps.filter { !it.isAd }.map { app ->
                EntityContainer(
                    header = containerResolver.header?.let { resolveString(it, app, null) },
                    content = containerResolver.buildEntities(visitor, app),
                    verticallyListed = false
                )
            }
        }
        is ContainerResolver.FlatLinkContainerResolver -> {
            // Ads are not filtered out here; the entities of every app are merged into one
            // container.
            listOf(
                EntityContainer(
                    header = containerResolver.header,
                    content = apps.flatMap {
                        containerResolver.buildEntities(visitor, it)
                    },
                    verticallyListed = false
                )
            )
        }
    }
}

internal fun UISkeletonResolver.resolve(branchSearch: BranchSearchInternal,
                                        apps: List<BranchBaseAppResult<out BranchBaseLinkResult>>,
                                        virtualRequest: VirtualRequest,
                                        skipRank: Boolean = false): List<BranchContainer> {
    // One visitor per call means processedAd, once set by any container, holds for every container
    // processed after it.
    val visitor = SkeletonVisitor(branchSearch, virtualRequest, adLogic, ::adjustExistingAd)

    return try {
        when (this) {
            is UISkeletonResolver.Default -> {
                // Containers are built in skeleton order, and those with no entities are dropped
                // before ranking.
                containers.flatMap {
                    toContainers(it, apps, visitor)
                }.filter { it.content.size > 0 }.also { filteredContainers ->
                    if (!skipRank) {
                        filteredContainers.forEach { container ->
                            container.content.forEach {
                                when (it) {
                                    is AppEntity -> visitor.virtualRequest.setRank(it.app)
                                    is LinkEntity -> visitor.virtualRequest.setRank(it.link)
                                    else -> SdkLog.logWithTag("WTF", it.toString())
                                }
                            }
                        }
                    }
                }
            }
        }
    } catch (e: Exception) {
        // Any exception while building is logged and yields an empty list rather than a partial
        // one.
        branchSearch.logError("UISkeletonResolver.resolve", e)
        emptyList()
    }
}


/**
 * Drops ads once an ad was processed and, for [AdLogic.DingBasedOnOrganic], moves a leading ad
 * to the configured rank.
 */
internal fun adjustExistingAd(visitor: SkeletonVisitor,
                              appsRaw: List<BranchBaseAppResult<out BranchBaseLinkResult>>): List<BranchBaseAppResult<out BranchBaseLinkResult>> {
    fun pickAndMoveAd(resolver: AdLogic.DingBasedOnOrganic,
                      apps: List<BranchBaseAppResult<out BranchBaseLinkResult>>): List<BranchBaseAppResult<out BranchBaseLinkResult>> {
        val index = apps.indexOfFirst { it.isAd }
        if (index == -1) return apps

        // topOrganic is null when the first ad is not at index 0 or is the only result, and in
        // that case the list is returned unchanged.
        val topOrganic = if (apps.size == 1 || index != 0) null else {
            apps[1]
        }

        // An ad in first place followed by a different app is moved to the configured rank.
        return if (topOrganic != null
            && topOrganic.packageName != apps[index].packageName
        ) {
            val appsMutable: MutableList<BranchBaseAppResult<out BranchBaseLinkResult>> = apps.toMutableList()
            val adResult = appsMutable.removeAt(index)
            // For example, with [Ad(A), B, C, D] and rank 2, removing the ad leaves [B, C, D], and
            // inserting at min(2, 3) = 2 gives [B, C, Ad(A), D]. With rank 10 the index is min(10,
            // 3) = 3, so the ad goes last.
            val adjustedRank = minOf(resolver.rank, appsMutable.size)
            appsMutable.add(adjustedRank, adResult)
            appsMutable
        } else {
            apps
        }
    }

    // Once processedAd is set, every ad is removed. Before that all ads pass, though pickAndMoveAd
    // only moves the first one.
    val appsPicked = appsRaw.filterNot { it.isAd && visitor.processedAd }

    // Static ad logic keeps the order as given.
    return when (val resolver = visitor.adLogic) {
        is AdLogic.Static -> appsPicked
        is AdLogic.DingBasedOnOrganic -> pickAndMoveAd(resolver, appsPicked)
    }
}
