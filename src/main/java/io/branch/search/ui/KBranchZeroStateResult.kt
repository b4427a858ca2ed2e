/*
 * Holds the containers produced for a zero-state request.
 */
package io.branch.search.ui

data class KBranchZeroStateResult(
        /**
         * The resulting [BranchContainer]s
         */
        val containers: List<BranchContainer>
)
