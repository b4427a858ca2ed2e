package io.branch.search

import io.branch.search.ui.KBranchSearchEvents
import io.branch.search.ui.KBranchSearchResult
import io.branch.search.ui.KBranchZeroStateEvents
import io.branch.search.ui.KBranchZeroStateResult
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Runs the local and the remote half of a search together, and the app store search when its
 * listener asks for it, handing each half to the listener given on the main thread.
 */
internal class CompositeSearchExecutor(private val branch: BranchSearchInternal) {

    fun compositeSearch(
        request: BranchCompositeSearchRequest,
        kEvents: KBranchSearchEvents?,
        events: IBranchExclusiveCompositeSearchEvents?,
        appStoreEvents: IBranchExclusiveCompositeSearchPlusAppStoreEvents?
    ) {
        CoroutineScopes.scope().launch(Dispatchers.Main) {
            val remote = request.remoteRequest?.let { async(Dispatchers.IO) { remoteSearch(it) } }
            val appStore = appStoreEvents?.let { async(Dispatchers.IO) { appStoreSearch(request.query) } }

            val local = QueryExecutor.localSearch(branch, request.localRequest)
            val localResult = (local.response as? Either.Yes)?.value
                ?: BranchLocalSearchResult(emptyList(), local.virtualRequest.requestId)
            events?.onBranchLocalSearchComplete(localResult)
            appStoreEvents?.onBranchLocalSearchComplete(localResult)

            val remoteResponse = remote?.await()
            val remoteResult = (remoteResponse as? Either.Yes)?.value
            val remoteError = (remoteResponse as? Either.No)?.value
            if (remoteResponse != null) {
                events?.onBranchRemoteSearchComplete(remoteResult, remoteError)
                appStoreEvents?.onBranchRemoteSearchComplete(remoteResult, remoteError)
            }
            when (val storeResponse = appStore?.await()) {
                is Either.Yes -> appStoreEvents?.onBranchAppStoreSearchComplete(storeResponse.value, null)
                is Either.No -> appStoreEvents?.onBranchAppStoreSearchComplete(null, storeResponse.value)
                null -> {}
            }

            if (kEvents != null) {
                val apps = localResult.results + remoteResult?.results.orEmpty()
                val containers = withContext(Dispatchers.IO) {
                    branch.remoteConfiguration.searchSkeleton.resolve(branch, apps, local.virtualRequest)
                }
                val query = request.localRequest.query
                kEvents.onSearchComplete(query, KBranchSearchResult(query, containers),
                    remoteError?.let { BranchError.fromSearchError(it) } ?: BranchError.NONE)
            }
        }
    }

    /** The zero state as UI containers, from the local bundle databases. */
    fun zeroState(request: BranchZeroStateRequest, events: KBranchZeroStateEvents) {
        QueryExecutor.execute(branch, request, object : IBranchZeroStateEvents {
            override fun onBranchZeroStateResult(result: BranchZeroStateResult) {
                val virtualRequest = VirtualRequest(request, AnalyticsEntity.LOCAL_ZERO_STATE_API,
                    AnalyticsEntity.LOCAL_ZERO_STATE_APP, AnalyticsEntity.LOCAL_ZERO_STATE_LINK, result.requestId)
                val containers = branch.remoteConfiguration.zeroStateSkeleton.resolve(branch, result.results, virtualRequest)
                events.onZeroStateComplete(KBranchZeroStateResult(containers), BranchError.NONE)
            }

            override fun onBranchZeroStateError(error: BranchLocalError) {
                events.onZeroStateComplete(KBranchZeroStateResult(emptyList()),
                    BranchError.fromSearchError(BranchSearchError(BranchSearchError.ERR_CODE.UNKNOWN_ERR)))
            }
        })
    }

    private suspend fun remoteSearch(request: BranchSearchRequest): Either<BranchSearchError, BranchSearchResult> =
        when (val response = branch.searchExecutor.search(request)) {
            is Either.Yes -> {
                val parsed = BranchSearchResult.fromJson(request, response.value)
                parsed.second.send()
                withContext(Dispatchers.Main) { branch.trackAppResultImpressions(parsed.first.results) }
                Either.Yes(parsed.first)
            }
            is Either.No -> response
        }

    private suspend fun appStoreSearch(request: BranchAppStoreRequest): Either<BranchSearchError, BranchAppStoreSearchResult> {
        val virtualRequest = VirtualRequest(request, AnalyticsEntity.APP_STORE_API,
            AnalyticsEntity.APP_STORE_APP, null, VirtualRequest.createCounter())
        return when (val response = branch.searchExecutor.fetchAppStoreSearch(request, virtualRequest)) {
            is Either.Yes -> when (val processed = AppStorePostProcessor.postProcess(virtualRequest, branch, request, response.value)) {
                is Either.Yes -> {
                    processed.value.second.send()
                    Either.Yes(processed.value.first)
                }
                is Either.No -> processed
            }
            is Either.No -> response
        }
    }
}
