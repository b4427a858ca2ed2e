package io.branch.search.internal.ui

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Serializable layout of a results page: which containers it shows and how ads are placed.
 */
@Serializable
internal sealed class UISkeletonResolver {
    abstract val adLogic: AdLogic

    /** The containers, in display order, with one ad rule for all of them. */
    @Serializable
    @SerialName("Default")
    data class Default(
        val containers: List<ContainerResolver>,
        override val adLogic: AdLogic
    ) : UISkeletonResolver()
}
