/*
 * Resolves single names only through the default resolver. Repeated bindings are resolved once per
 * chained resolver, and create builds that chain by wrapping each JSON object together with the
 * default.
 */
package io.branch.search

import org.json.JSONObject

// Binds single names through the default binding and repeated bindings through each chained binding.
internal class BindingChain internal constructor(
    private val default: BindingResolver,
    private val repeatedBinding: List<BindingResolver>,
) : BindingResolver() {

    companion object {
        @JvmStatic
        fun create(default: BindingResolver, api: List<JSONObject>): BindingResolver {
            return BindingChain(default, api.map { JsonBinding(it, default) })
        }
    }

    override fun resolve(name: String): String? {
        return default.resolve(name)
    }

    override fun resolveRepeated(rawBindings: String): List<Array<String>>? {
        // Gives one result per chained resolver, in chain order.
        val list = repeatedBinding.map { r -> r.resolveList(rawBindings) }
        // An empty chain gives null rather than an empty list.
        return if (list.isNotEmpty()) list else null
    }
}
