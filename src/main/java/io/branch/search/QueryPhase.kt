/*
 * Maps phase names to SETUP or TEARDOWN, ignoring case.
 */
package io.branch.search

import java.util.Locale

internal enum class QueryPhase {
    SETUP, TEARDOWN;

    companion object {
        fun parse(type: String) : QueryPhase {
            // Any other string throws IllegalStateException naming the input.
            return when (type.lowercase(Locale.ROOT)) {
                "setup" -> SETUP
                "teardown" -> TEARDOWN
                else -> error("Unknown QueryPhase $type")
            }
        }
    }
}
