/*
 * Describes an app store discovery request by its raw query and a normalized form computed once
 * when the request is built. Those two strings feed both the stored virtual request and the JSON
 * body. The query fields are added to the JSON only when an SDK instance exists and query logging
 * is not disabled. Equality and hashing use only the raw query.
 */
package io.branch.search

import org.json.JSONObject

class BranchAppStoreRequest internal constructor(
    val query: String,
) : BranchDiscoveryRequest<BranchAppStoreRequest>() {

    val normalizedQuery: String = TextNormalizer.normalize(query, true)

    override fun createVirtualRequest(id: String, packageId: String?): VirtualRequestEntity {
        // The timestamp is the time of this call, not the time the request was created.
        return VirtualRequestEntity(id, System.currentTimeMillis(), packageId, query, normalizedQuery)
    }

    override fun toJson(): JSONObject {
        return super.toJson().apply {
            // With no SDK instance, the base JSON is returned without any query fields.
            val sdkCfg = BranchSearchInternal.getInstance()?.configuration ?: return@apply
            if (!sdkCfg.isQueryLoggingDisabled()) {
                // This is the full length, taken before the query is cut to 256 characters below.
                putOpt("user_query_len", query.length)
                putOpt("user_query", if (query.length > 256) query.substring(0, 256) else query)
                putOpt(
                    "user_query_norm",
                    if (normalizedQuery.length > 256) normalizedQuery.substring(0, 256) else normalizedQuery
                )
            }
        }
    }

    /**
     * Uses the same single field as hashCode, so equal requests always hash alike.
     */
    override fun equals(other: Any?): Boolean {
        return this === other || (other is BranchAppStoreRequest && query == other.query)
    }

    override fun hashCode(): Int {
        return query.hashCode()
    }

    override fun toString(): String {
        return "BranchAppStoreRequest(query=$query)"
    }
}
