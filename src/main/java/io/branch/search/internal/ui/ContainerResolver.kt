package io.branch.search.internal.ui

import io.branch.search.EntityResolverSource
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
sealed class ContainerResolver {

    /**
     * Unlike the link containers, this one does not implement EntityResolverSource, so its
     * entities do not come from that default implementation.
     */
    @Serializable
    @SerialName("AppsContainer")
    data class AppContainerResolver(
        val header: String?,
        val entities: AppEntityResolver,
        @Suppress("UndocumentedPublicProperty") val maxApps: Int? = null,
    ) : ContainerResolver()

    /**
     * Entity resolution comes from the default implementation in [EntityResolverSource].
     */
    @Serializable
    @SerialName("LinksContainer")
    data class LinkContainerResolver(
        val header: StringResolver?,
        override val entities: LinkEntityResolver,
        @Suppress("UndocumentedPublicProperty") override val includeAppAtTop: AppEntityResolver? = null,
    ) : ContainerResolver(), EntityResolverSource

    /**
     * Entity resolution comes from the default implementation in [EntityResolverSource].
     */
    @Serializable
    @SerialName("FlatLinkContainer")
    data class FlatLinkContainerResolver(
        val header: String?,
        override val entities: LinkEntityResolver,
        @Suppress("UndocumentedPublicProperty") override val includeAppAtTop: AppEntityResolver? = null,
    ) : ContainerResolver(), EntityResolverSource
}
