/*
 * Pairs a version number with the statements listed for it.
 */
package io.branch.search

internal data class Migration(
    val version: Int,
    val statements: List<String>
)
