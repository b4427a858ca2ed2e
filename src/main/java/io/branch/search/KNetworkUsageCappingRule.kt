package io.branch.search

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * At most [capBytes] bytes in [windowDays] days for the channels in [type] over the transports in
 * [transport]. Both are lists in the form "|A|B|"; an empty list matches everything.
 */
@Serializable
data class KNetworkUsageCappingRule(
    @SerialName("window_days") val windowDays: Int,
    @SerialName("cap_bytes") val capBytes: Long,
    @SerialName("type") val type: String,
    @SerialName("transport") val transport: String,
) {
    companion object {
        /**
         * Builds a rule from "|"-separated names. ALL_LOCAL stands for every LOCAL_ channel and
         * ALL_CELLULAR for cellular transports, metered or not; a null transport list matches all.
         */
        fun create(windowDays: Int, capBytes: Long, allowedNetworks: String, inactiveNetworks: String?): KNetworkUsageCappingRule =
            KNetworkUsageCappingRule(windowDays, capBytes, expand(allowedNetworks), expand(inactiveNetworks))

        private fun expand(names: String?): String {
            if (names.isNullOrEmpty()) return ""
            val expanded = names.split("|").filter { it.isNotEmpty() }.flatMap { name ->
                when (name) {
                    "ALL_LOCAL" -> RequestChannel.values().map { it.name }.filter { it.startsWith("LOCAL_") }
                    "ALL_CELLULAR" -> listOf("cellular", "cellular:metered")
                    else -> listOf(name)
                }
            }
            return expanded.joinToString("|", "|", "|")
        }

        /** Whether requests on channel [type] over network [transport] count against [rule]. */
        fun appliesTo(type: String, transport: String, rule: KNetworkUsageCappingRule): Boolean =
            matches(rule.type, type) && matches(rule.transport, transport)

        private fun matches(list: String, name: String) = list.isEmpty() || list == "||" || list.contains("|$name|")
    }
}
