/*
 * Builds a SetupTeardownStatement, resolving binds once as one list, or through resolveRepeated
 * when multiBind is set.
 */
package io.branch.search

internal class QueryTemplate(
    val phase: QueryPhase,
    val index: Int,
    val query: String,
    val binds: String,
    val multiBind: Boolean
) {
    fun bind(binder: BindingResolver) = SetupTeardownStatement(query, if (!multiBind) {
        listOf(binder.resolveList(binds))
    } else {
        binder.resolveRepeated(binds)
    })
}
