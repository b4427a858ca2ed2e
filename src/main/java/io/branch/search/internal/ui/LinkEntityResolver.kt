/*
 * Bundles serializable resolvers for a link's name, description and images.
 */
package io.branch.search.internal.ui

import kotlinx.serialization.Serializable

/**
 * An omitted primary image falls back to FromLink, and an omitted secondary image falls back to
 * null.
 */
@Serializable
internal data class LinkEntityResolver(
    val name: StringResolver,
    val description: StringResolver?,
    val primaryImage: ImageResolver = ImageResolver.FromLink,
    val secondaryImage: ImageResolver? = null
)
