package io.branch.search.ui

/**
 * As a data class, results are equal when query and containers are equal.
 */
data class KBranchSearchResult(
    /**
     * The text used to perform the search.
     */
    val query: String,
    /**
     * The resulting [BranchContainer]s
     */
    val containers: List<BranchContainer>
)
