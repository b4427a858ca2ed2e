package io.branch.search.internal.ui

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Serializable rule for where an entity's image comes from.
 */
@Serializable
internal sealed class ImageResolver {

    /** The icon of the app. */
    @Serializable
    @SerialName("FromApp")
    object FromApp : ImageResolver()

    /** The image of the link. */
    @Serializable
    @SerialName("FromLink")
    object FromLink : ImageResolver()
}
