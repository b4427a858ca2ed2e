/*
 * A callback that receives the query, the result containers and an error once a search finishes.
 */
package io.branch.search.ui

import io.branch.search.BranchError

interface KBranchSearchEvents {
    fun onSearchComplete(query: String, result: KBranchSearchResult, error: BranchError)
}
