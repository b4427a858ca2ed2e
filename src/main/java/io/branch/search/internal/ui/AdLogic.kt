package io.branch.search.internal.ui

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Serializable logic for delivering rules for ads.
 */
@Serializable
internal sealed class AdLogic {
    /**
     * Every subtype supplies a resolver, and it takes part in equality.
     */
    abstract val resolver: LinkEntityResolver

    /**
     * Instances are equal only within the same subtype: Static compares resolver,
     * DingBasedOnOrganic compares resolver and rank. Mixed subtypes are never equal.
     */
    override fun equals(other: Any?): Boolean {
        if (other !is AdLogic) return false
        if (this is Static && other is Static) return this.resolver == other.resolver
        if (this is DingBasedOnOrganic && other is DingBasedOnOrganic) return this.resolver == other.resolver && this.rank == other.rank
        return false
    }

    override fun hashCode(): Int = resolver.hashCode()

    /**
     * Static rule: the ad entity always comes from [resolver].
     *
     * @param resolver Tells how to get the entity to be displayed.
     */
    @Serializable
    @SerialName("Static")
    class Static(override val resolver: LinkEntityResolver) : AdLogic()

    /**
     * Rule that places the ad relative to organic results, based on [rank].
     *
     * @param rank The threshold rank, 1000 when not given.
     * @param resolver Tells how to get the entity to be displayed.
     */
    @Serializable
    @SerialName("DingBasedOnOrganic")
    class DingBasedOnOrganic(
        @SerialName("toRank") val rank: Int = 1000,
        override val resolver: LinkEntityResolver
    ) : AdLogic()
}
