package io.branch.search

import kotlinx.serialization.Serializable

/**
 * Where the zero state of a composite request comes from.
 */
@Serializable
internal enum class CompositeZeroStateMode {
    Local
}
