/*
 * Declares the container shapes that kotlinx.serialization picks between by each subclass's
 * SerialName. The two link variants implement EntityResolverSource and read their link and
 * optional app resolvers from the serialized keys "entities" and "includeAppAtTop".
 */
package io.branch.search.internal.ui

import io.branch.search.EntityResolverSource
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Being sealed lets polymorphic serialization know every subclass at compile time, so a serial
 * name not listed here cannot be decoded.
 */
@Serializable
internal sealed class ContainerResolver {

    /**
     * maxApps and the link variants' app resolver default to null when their keys are absent;
     * header here is a plain String, while LinkContainerResolver takes a StringResolver.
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
        @SerialName("entities") override val linkEntityResolver: LinkEntityResolver,
        @Suppress("UndocumentedPublicProperty") @SerialName("includeAppAtTop") override val appEntityResolver: AppEntityResolver? = null,
    ) : ContainerResolver(), EntityResolverSource

    /**
     * Entity resolution comes from the default implementation in [EntityResolverSource].
     */
    @Serializable
    @SerialName("FlatLinkContainer")
    data class FlatLinkContainerResolver(
        val header: String?,
        @SerialName("entities") override val linkEntityResolver: LinkEntityResolver,
        @Suppress("UndocumentedPublicProperty") @SerialName("includeAppAtTop") override val appEntityResolver: AppEntityResolver? = null,
    ) : ContainerResolver(), EntityResolverSource
}
