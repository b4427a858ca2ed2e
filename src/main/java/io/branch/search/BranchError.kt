package io.branch.search

/**
 * The error the UI-level API reports; [NONE] when there was none.
 */
class BranchError(val code: BranchSearchError.ERR_CODE?, val message: String?) {

    override fun toString(): String = if (code == null) "BranchError(none)" else "BranchError($code, $message)"

    companion object {
        @JvmField
        val NONE = BranchError(null, null)

        @JvmStatic
        fun fromSearchError(error: BranchSearchError): BranchError = BranchError(error.errorCode, error.errorMsg)
    }
}
