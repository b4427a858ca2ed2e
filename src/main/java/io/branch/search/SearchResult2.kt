/*
 * Pairs a local search outcome, an error on the No side or a value on the Yes side, with the
 * VirtualRequest that produced it. The factory methods set each side.
 */
package io.branch.search

internal data class SearchResult2<out T>(
    val virtualRequest: VirtualRequest,
    val response: Either<BranchLocalError, T>
) {
    companion object {
        fun failure(error: BranchLocalError, virtualRequest: VirtualRequest) =
            SearchResult2(virtualRequest, Either.No(error))

        fun <T> success(response: T, virtualRequest: VirtualRequest) =
            SearchResult2(virtualRequest, Either.Yes(response))
    }

    override fun toString(): String = "Result(virtualRequest=$virtualRequest, response=$response)"
}
