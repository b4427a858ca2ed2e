/*
 * Resolves a name to the JSON value's text, asking the fallback only when the key is absent. An
 * IllegalStateException yields an empty string.
 */
package io.branch.search

import org.json.JSONObject

internal class JsonBinding(
    private val json: JSONObject,
    private val fallback: BindingResolver
) : BindingResolver() {
    override fun resolve(name: String): String {
        return try {
            json.opt(name)?.toString() ?: fallback.resolve(name)
        } catch (ise: IllegalStateException) {
            SdkLog.logError("JoinBinding", "Safety net.... for now.", ise)
            ""
        }
    }
}
