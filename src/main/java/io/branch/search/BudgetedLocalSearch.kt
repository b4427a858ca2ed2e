/*
 * Runs one local search in the background from the moment an instance is built, lets callers wait
 * for it within a millisecond budget, and reports its timing to analytics. The constructor records
 * the start time and launches toRun on the search dispatcher. Callers then use awaitWithBudget,
 * awaitAndTrack or finishAsync, and the tracking methods send the round-trip time measured from
 * that start. Search errors and expired budgets come back as failed SearchResult2 values and are
 * not thrown.
 */
package io.branch.search

import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeout
import org.json.JSONException
import org.json.JSONObject

internal class BudgetedLocalSearch<T>(
    private val branchSearch: BranchSearchInternal,
    private val scope: CoroutineScope,
    val source: String,
    private val virtualRequest: VirtualRequest,
    private val toRun: (VirtualRequest) -> T
) {

    companion object {
        /**
         * Records via analytics when a local call is made.
         *
         * @param startTime Time when this call started.
         * @param endTime Time when this call ended.
         * @param success true if the call returned a result
         * @param source which request triggered the call.
         */
        @JvmStatic
        fun recordCall(
            startTime: Long,
            endTime: Long,
            success: Boolean,
            source: String,
            virtualRequest: VirtualRequest,
            branchSearch: BranchSearchInternal
        ) {
            // Builds the event fields. If any put fails, the error is logged and the partly filled
            // object is still sent. round_trip_time is endTime minus startTime, so 1,250 and 1,000
            // give 250.
            JSONObject().apply {
                try {
                    put("round_trip_time", endTime - startTime)
                    put("channel", virtualRequest.requestApi)
                    put("source", source)
                    put("request_id", virtualRequest.requestId)
                    put("success", success)
                } catch (e: JSONException) {
                    branchSearch.logError("LIRewrite.trackLocalCall", e)
                }
            }.let {
                branchSearch.logEvent("local_api_calls", it, false)
            }
        }
    }

    /**
     * Declared before deferred so it is set before the search starts. Every elapsed time and
     * budget check is measured from it.
     */
    private val startTime = System.currentTimeMillis()

    /**
     * async starts at once, so the search runs while the caller does other work. An invalid
     * database is logged as a message and kept as its own error. Any other throwable is logged and
     * replaced by an Unknown error, so awaiting this does not throw for search failures.
     */
    private val deferred = scope.async(CoroutineScopes.searchDispatcher()) {
        try {
            SearchResult2.success(toRun(virtualRequest), virtualRequest)
        } catch (db: BranchLocalError.InvalidDB) {
            branchSearch.logMessage("LIRewrite.localSearch.$source", db.internalMessage)
            SearchResult2.failure(db, virtualRequest)
        } catch (error: Throwable) {
            branchSearch.logError("LIRewrite.localSearch.$source", error)
            SearchResult2.failure(BranchLocalError.Unknown(), virtualRequest)
        }
    }

    /**
     * to be called once you expect you can get rid of this request completely
     */
    fun finishAsync() {
        // Waits in the scope for the search to finish. It then records the call with that finish
        // time and success false, whatever the result was.
        scope.launch {
            deferred.await()
            trackCall(System.currentTimeMillis(), false)
        }
    }

    /**
     * Awaits on the search result.
     */
    suspend fun awaitWithBudget(
        budget: Long,
        subtractElapsed: Boolean = true
    ): SearchResult2<T> {
        val alreadyEllapsed = System.currentTimeMillis() - startTime
        // With subtractElapsed, time already spent counts against the budget. A budget of 300 with
        // 120 ms elapsed leaves a 180 ms timeout; without it the full 300 is used.
        val withTimeout = if (subtractElapsed) (budget - alreadyEllapsed) else budget
        return try {
            when {
                // A finished search is returned even when the budget is already spent.
                deferred.isCompleted -> {
                    // Already done!
                    deferred.await()
                }
                withTimeout > 0 -> {
                    // Still got some time left, let's try to make the most of it
                    withTimeout(withTimeout) {
                        // A timeout cancels only this wait, not the search, so finishAsync or a
                        // later await can still collect the result.
                        deferred.await()
                    }
                }
                else -> {
                    // With subtractElapsed, a budget of 300 and 350 ms elapsed logs that the
                    // search is over budget by 50ms.
                    val delta = alreadyEllapsed - budget
                    SdkLog.logWithTag("LIRewrite", "$source - already over budget by ${delta}ms")
                    // No time left!
                    SearchResult2.failure(BranchLocalError.Unknown(), virtualRequest)
                }
            }
        } catch (e: CancellationException) {
            // When withTimeout expires it throws a CancellationException subtype. The logged delta
            // is how far past the budget the wait actually ran.
            val delta = System.currentTimeMillis() - startTime - budget
            SdkLog.logWithTag("LIRewrite", "$source - withTimeout inaccuracy ${delta}ms")
            SearchResult2.failure(BranchLocalError.WasCancelled(), virtualRequest)
        }
    }

    /**
     * Waits without a limit. The call is recorded as successful only when the response is Yes.
     */
    suspend fun awaitAndTrack(): SearchResult2<T> {
        return deferred.await().also { result ->
            trackCallNow(result.response.isYes())
        }
    }

    fun trackCall(endTime: Long, success: Boolean) {
        recordCall(
            startTime,
            endTime,
            success,
            source,
            virtualRequest,
            branchSearch
        )
    }

    fun trackCallNow(success: Boolean) {
        trackCall(System.currentTimeMillis(), success)
    }
}
