package io.branch.search.internal.shared

import io.branch.search.AppEntity
import io.branch.search.LinkEntity
import io.branch.search.ui.BranchEntity

/**
 * Tells if an entity has been retrieved locally or not.
 *
 * @suppress
 * @throws IllegalStateException for unknown subtypes of [BranchEntity].
 * @return True if remotely, false if locally.
 */
@Deprecated("This method is not for public use and isn't safe as it may throw an IllegalStateException.")
fun BranchEntity.isRemote(): Boolean {
    // Only AppEntity and LinkEntity are handled here; any other BranchEntity subtype throws
    // instead of returning a value.
    return when (this) {
        is AppEntity -> !retrievedLocally
        is LinkEntity -> !retrievedLocally
        else -> throw IllegalStateException("Unknown BranchEntity type")
    }
}
