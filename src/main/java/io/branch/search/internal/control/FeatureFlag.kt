package io.branch.search.internal.control

import io.branch.search.BranchSearchInternal
import kotlinx.serialization.Serializable

/**
 * A feature switch, on while its rule holds.
 */
@Serializable
data class FeatureFlag(val rule: FeatureRule) {
    fun isEnabled(branch: BranchSearchInternal): Boolean = rule.isSatisfied(branch)
}
