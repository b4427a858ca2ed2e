/*
 * Runs the local queries behind search, query hints and zero state. Each public entry point
 * launches a coroutine on the main dispatcher, does its database work on the IO dispatcher, and
 * reports the Either result through the matching callback on the main thread. runLocal is the
 * shared path for hints and zero state, while localSearch adds a latency budget that falls back
 * from the bundle databases to Room. Each request carries a VirtualRequest that is sent once its
 * query has produced apps.
 */
package io.branch.search

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import io.branch.search.internal.interfaces.LocalInterface

/**
 * Runs the local requests against the bundle databases off the main thread and calls back on the
 * main thread. Each request is recorded as one virtual request.
 */
internal object QueryExecutor {

    @JvmStatic
    fun execute(branch: BranchSearchInternal, request: BranchLocalSearchRequest, events: IBranchLocalSearchEvents) {
        CoroutineScopes.scope().launch(Dispatchers.Main) {
            when (val result = localSearch(branch, request).response) {
                is Either.Yes -> events.onBranchLocalSearchResult(result.value)
                is Either.No -> events.onBranchLocalSearchError(result.value)
            }
        }
    }

    @JvmStatic
    fun execute(branch: BranchSearchInternal, request: BranchQueryHintRequest, events: IBranchLocalQueryHintEvents) {
        val virtualRequest = VirtualRequest(request, AnalyticsEntity.LOCAL_HINTS_API,
            AnalyticsEntity.LOCAL_HINTS_RESULT, null, VirtualRequest.createCounter())
        CoroutineScopes.scope().launch(Dispatchers.Main) {
            when (val result = runLocal(branch, virtualRequest) { raw -> raw.getQueryHints(virtualRequest) }) {
                is Either.Yes -> events.onBranchQueryHintResult(result.value)
                is Either.No -> events.onBranchQueryHintError(result.value)
            }
        }
    }

    @JvmStatic
    fun execute(branch: BranchSearchInternal, request: BranchZeroStateRequest, events: IBranchZeroStateEvents) {
        val virtualRequest = VirtualRequest(request, AnalyticsEntity.LOCAL_ZERO_STATE_API,
            AnalyticsEntity.LOCAL_ZERO_STATE_APP, AnalyticsEntity.LOCAL_ZERO_STATE_LINK, null as String?)
        CoroutineScopes.scope().launch(Dispatchers.Main) {
            val result = runLocal(branch, virtualRequest) { raw ->
                val apps = raw.zeroState(virtualRequest)
                // Ads go into the same list before the result is built, so the zero-state result
                // already holds any ad placement; a null AdsWrapper leaves apps unchanged.
                ads { raw.adsZeroState(virtualRequest) }?.insertInto(apps, virtualRequest)
                BranchZeroStateResult(apps, virtualRequest.requestId)
            }
            when (result) {
                is Either.Yes -> events.onBranchZeroStateResult(result.value)
                is Either.No -> events.onBranchZeroStateError(result.value)
            }
        }
    }

    /** Runs the scheduled queries of every bundle database. */
    @JvmStatic
    fun runScheduledQueries(branch: BranchSearchInternal) {
        // Does nothing when local search is disabled and no raw manager exists.
        branch.localInterface?.rawSqlSyncManager?.startUpdates()
    }

    /**
     * Searches the bundle databases within the configured latency budget; when they fail or are
     * too slow, the installed apps are searched instead.
     */
    suspend fun localSearch(branch: BranchSearchInternal, request: BranchLocalSearchRequest): SearchResult2<BranchLocalSearchResult> {
        val virtualRequest = VirtualRequest(request, AnalyticsEntity.LOCAL_SEARCH_API,
            AnalyticsEntity.LOCAL_SEARCH_APP, AnalyticsEntity.LOCAL_SEARCH_LINK, null as String?)
        val raw = branch.localInterface?.rawSqlSyncManager
        val local = branch.localInterface?.localDataManager
        if (raw == null || local == null) {
            return SearchResult2.failure(BranchLocalError.InvalidDB("Local search is disabled"), virtualRequest)
        }
        LocalInterface.searchHandler.search(request)
        val config = LocalSearchConfigHolder.defaultConfig
        val bundle = BudgetedLocalSearch(branch, CoroutineScopes.scope(), "local_search", virtualRequest) { vr ->
            raw.localSearch(request, vr).also { apps -> ads { raw.adsLocalSearch(request, vr) }?.insertInto(apps, vr) }
        }
        // With FORCE_LOCAL_SEARCH_FALLBACK the bundle search is not awaited, so bundleResult is
        // null and the Room path below runs. Otherwise the wait is capped by the remote
        // fallbackLatencyThreshold.
        val bundleResult = if (config.hasFlag(LocalSearchConfig.LocalSearchFlag.FORCE_LOCAL_SEARCH_FALLBACK)) null
            else bundle.awaitWithBudget(branch.remoteConfiguration.fallbackLatencyThreshold.toLong())
        val response = bundleResult?.response
        // Only a Yes response counts as a bundle result. A null result or a No response both lead
        // to searching installed apps through Room on IO.
        val (apps, source) = if (response is Either.Yes) {
            bundle.trackCall(System.currentTimeMillis(), true)
            Pair(response.value, "bundle")
        } else {
            bundle.finishAsync()
            Pair(withContext(Dispatchers.IO) { local.searchApps(request, virtualRequest) }, "room")
        }
        // The virtual request is sent for either source, after the apps are known and before the
        // result is wrapped.
        withContext(Dispatchers.IO) { virtualRequest.send() }
        val result = BranchLocalSearchResult(apps, virtualRequest.requestId)
        // The label is the source picked above, "bundle" or "room", attached only when the debug
        // flag is set.
        val labeled = if (config.hasFlag(LocalSearchConfig.LocalSearchFlag.DEBUG_INFO_IN_LOCAL_RESULT_NAMES)) {
            LabeledSearchResult(result, source)
        } else result
        return SearchResult2.success(labeled, virtualRequest)
    }

    /** The ad of the bundles; a bundle without an ads query simply has none. */
    private fun ads(query: () -> AdsWrapper?): AdsWrapper? = try {
        query()
    } catch (e: BranchLocalError.InvalidDB) {
        null
    }

    /**
     * Returns No with InvalidDB when there is no raw manager, No with the thrown error for a
     * BranchLocalError, and No with Unknown after logging for any other RuntimeException. The
     * virtual request is sent only when the query returns normally.
     */
    private suspend fun <T> runLocal(
        branch: BranchSearchInternal,
        virtualRequest: VirtualRequest,
        query: (RawSQLiteManager) -> T
    ): Either<BranchLocalError, T> = withContext(Dispatchers.IO) {
        val raw = branch.localInterface?.rawSqlSyncManager
            ?: return@withContext Either.No(BranchLocalError.InvalidDB("Local search is disabled"))
        try {
            val result = query(raw)
            virtualRequest.send()
            Either.Yes(result)
        } catch (e: BranchLocalError) {
            Either.No(e)
        } catch (e: RuntimeException) {
            branch.logError("QueryExecutor.runLocal", e)
            Either.No(BranchLocalError.Unknown())
        }
    }
}
