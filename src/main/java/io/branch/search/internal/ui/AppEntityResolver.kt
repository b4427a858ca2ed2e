package io.branch.search.internal.ui

import kotlinx.serialization.Serializable

/**
 * Describes how an app entity's name, description and primary/secondary images are resolved.
 */
@Serializable
internal data class AppEntityResolver(
    val name: StringResolver = StringResolver.AppName,
    val description: StringResolver? = null,
    val primaryImage: ImageResolver = ImageResolver.FromApp,
    val secondaryImage: ImageResolver? = null
)
