/*
 * A callback that receives the zero-state result containers and an error when loading completes.
 */
package io.branch.search.ui

import io.branch.search.BranchError

interface KBranchZeroStateEvents {
    fun onZeroStateComplete(result: KBranchZeroStateResult, error: BranchError)
}
