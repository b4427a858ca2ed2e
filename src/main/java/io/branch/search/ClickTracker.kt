package io.branch.search

import java.util.EnumMap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import okhttp3.HttpUrl
import org.json.JSONObject

/**
 * Sends search, autosuggest, query hint, zero state, app store, ping and click tracking requests.
 * Each goes through the HttpPool registered for its RequestChannel.
 */
open class ClickTracker(private val branchSearch: BranchSearchInternal) {

    companion object {
        /**
         * Shared by every instance. It stays empty until the first ClickTracker is constructed,
         * and each later construction replaces every entry.
         */
        private val httpPools = EnumMap<RequestChannel, HttpPool>(RequestChannel::class.java)

        /**
         * A synchronous blocking method to open a given url.
         *
         * @param url The call of action url to open.
         * @param payload The post body
         */
        @JvmStatic
        @Throws(InterruptedException::class)
        fun sendSync(
            url: String,
            payload: JSONObject,
            channel: RequestChannel,
            branchSearch: BranchSearchInternal?
        ): JSONObject? = runBlocking {
            (httpPools[channel] ?: HttpPool(channel)).postRequest(url, payload, branchSearch).getJson()
        }

        /**
         * An asynchronous method to open a given url.
         *
         * @param url The call of action url to open.
         * @param callback The optional callback receiving the asynchronous result
         */
        @JvmStatic
        fun sendAsync(
            url: String,
            callback: JsonCallback?,
            channel: RequestChannel,
            branchSearch: BranchSearchInternal?,
            appRequestId: String? = null
        ) {
            CoroutineScopes.scope().launch(Dispatchers.IO) {
                // Before any ClickTracker exists, a fresh HttpPool is built for this single call
                // and is never stored in httpPools.
                val res = (httpPools[channel] ?: HttpPool(channel)).getRequest(url, branchSearch, appRequestId)
                if (callback != null) {
                    // The callback always runs on the main thread. It is skipped entirely when
                    // callback is null, but the request is still sent.
                    withContext(Dispatchers.Main) {
                        callback.accept(res.getJson())
                    }
                }
            }
        }

        /**
         * An asynchronous method to open a given url.
         *
         * @param url The call of action url to open.
         * @param payload The post body
         * @param callback The optional callback receiving the asynchronous result
         */
        @JvmStatic
        fun postAsync(
            url: String,
            payload: JSONObject,
            callback: JsonCallback?,
            channel: RequestChannel,
            branchSearch: BranchSearchInternal?
        ) {
            CoroutineScopes.scope().launch(Dispatchers.IO) {
                val res = (httpPools[channel] ?: HttpPool(channel)).postRequest(url, payload, branchSearch)
                if (callback != null) {
                    withContext(Dispatchers.Main) {
                        callback.accept(res.getJson())
                    }
                }
            }
        }
    }

    /**
     * Registers a pool for every RequestChannel, so the instance methods below find a pool for any
     * channel. A second instance overwrites the pools created by the first.
     */
    init {
        for (channel in RequestChannel.values()) {
            httpPools[channel] = HttpPool(channel)
        }
    }

    /**
     * Performs a search given a [BranchSearchRequest].
     * A missing request or an empty query yields a bad request error.
     *
     * @param request The given [BranchSearchRequest] holding the request parameters.
     */
    open suspend fun search(
        request: BranchSearchRequest?
    ): Either<BranchSearchError, JSONObject> {
        // The policy check comes before request validation, so a disabled feature reports
        // OPTED_OUT_OF_TRACKING even when the request is null or empty.
        if (!branchSearch.remoteConfiguration.allFeatures.search.isEnabled(branchSearch)) {
            return Either.No(
                BranchSearchError(
                    BranchSearchError.ERR_CODE.OPTED_OUT_OF_TRACKING
                )
            )
        }
        // A null request, a null query or an empty query falls through to BAD_REQUEST_ERR without
        // any network call.
        if (request != null && !request.query.isNullOrEmpty()) {
            val url = branchSearch.configuration.searchUrl
            return makePost(
                channel = RequestChannel.SEARCH,
                url = url,
                payload = request.buildJson(branchSearch.context, branchSearch.configuration, branchSearch.locationState, branchSearch.remoteConfiguration)
            )
        }
        return Either.No(BranchSearchError(BranchSearchError.ERR_CODE.BAD_REQUEST_ERR))
    }

    internal suspend fun makeGet(channel: RequestChannel, url: String, appRequestId: String? = null): Either<BranchSearchError, JSONObject> {
        val pool = httpPools[channel]
        if (pool == null) {
            branchSearch.logMessage("KNetworkInterfaceImpl.$channel", "HttpPool not found")
            return Either.No(BranchSearchError(BranchSearchError.ERR_CODE.UNKNOWN_ERR))
        }
        return pool.getRequest(url, branchSearch, appRequestId)
    }

    internal suspend fun makeGetWithParams(channel: RequestChannel, url: String, params: Map<String, String>?, appRequestId: String?): Either<BranchSearchError, JSONObject> {
        // HttpUrl.parse returns null for a malformed url, which is reported as a bad request
        // instead of throwing.
        val httpUrl = HttpUrl.parse(url)?.newBuilder()
            ?: return Either.No(BranchSearchError(BranchSearchError.ERR_CODE.BAD_REQUEST_ERR))

        // Keys and values are percent-encoded by the builder and appended after any query already
        // in url. A null map sends the url unchanged.
        params?.forEach {
            httpUrl.addQueryParameter(it.key, it.value)
        }
        return makeGet(channel, httpUrl.build().toString(), appRequestId)
    }

    internal suspend fun makePost(channel: RequestChannel, url: String, payload: JSONObject): Either<BranchSearchError, JSONObject> {
        val pool = httpPools[channel]
        if (pool == null) {
            branchSearch.logMessage("KNetworkInterfaceImpl.$channel", "HttpPool not found")
            return Either.No(BranchSearchError(BranchSearchError.ERR_CODE.UNKNOWN_ERR))
        }
        return pool.postRequest(url, payload, branchSearch)
    }

    suspend fun ping(queryString: String): Either<BranchSearchError, JSONObject> {
        // queryString is appended raw, so it must already be encoded and carry no leading '?'. For
        // example, a pingUrl ending in "/ping" with "a=1&b=2" gives ".../ping?a=1&b=2".
        return makeGet(RequestChannel.PING_SERVICE, "${branchSearch.configuration.pingUrl}?$queryString")
    }

    /**
     * Fetches a zero state search given a [BranchZeroStateRequest].
     *
     * @param request The given [BranchZeroStateRequest] holding the request parameters.
     */
    suspend fun fetchZeroState(
        request: BranchZeroStateRequest
    ): Either<BranchSearchError, JSONObject> {
        return makePost(RequestChannel.ZERO_STATE, branchSearch.configuration.zeroStateUrl, request.buildJson(branchSearch.context, branchSearch.configuration, branchSearch.locationState, branchSearch.remoteConfiguration))
    }

    suspend fun fetchAppStoreSearch(
        request: BranchAppStoreRequest,
        virtualRequest: VirtualRequest
    ): Either<BranchSearchError, JSONObject> {
        // A disabled app store policy returns before any request parameters are resolved.
        if (!branchSearch.remoteConfiguration.allFeatures.appStore.isEnabled(branchSearch)) {
            return Either.No(BranchSearchError(BranchSearchError.ERR_CODE.OPTED_OUT_OF_TRACKING))
        }
        val params = encodeParams(BindingResolver.SearchBinding(request, virtualRequest))
        return makeGetWithParams(RequestChannel.APP_STORE_SEARCH, branchSearch.configuration.appStoreSearchUrl, params, virtualRequest.requestId)
    }

    private fun encodeParams(binder: BindingResolver.SearchBinding): Map<String, String> =
        branchSearch.remoteConfiguration.appStoreQueryParamBindings.map { Pair(it.key, binder.resolve(it.value)) }.toMap()

    /**
     * An asynchronous method to track a Branch link click.
     *
     * @param url The link url to track
     */
    fun trackClick(url: String?) {
        // A null url is silently ignored and no request is made.
        url?.let {
            sendAsync(
                url,
                null,
                RequestChannel.BRANCH_CLICK_TRACKING,
                BranchSearchInternal.instance
            )
        }
    }

    /**
     * An asynchronous method to fetch an autosuggestion given a [BranchAutoSuggestRequest].
     * Returns false, and reports the error to the callback, when the feature is disabled or the query is empty.
     *
     * @param request The [BranchAutoSuggestRequest] holding the request parameters.
     * @param callback The callback receiving the asynchronous result
     */
    open fun autoSuggest(request: BranchAutoSuggestRequest, callback: IBranchAutoSuggestEvents): Boolean {
        if (!branchSearch.remoteConfiguration.allFeatures.autoSuggest.isEnabled(branchSearch)) {
            // The error is posted to the main thread asynchronously, so the callback fires after
            // this method has already returned false.
            CoroutineScopes.scope().launch(Dispatchers.Main) {
                callback.onBranchAutoSuggestError(
                    BranchSearchError(BranchSearchError.ERR_CODE.OPTED_OUT_OF_TRACKING)
                )
            }
            return false
        }

        // Unlike queryHint, an empty or null query is rejected here with BAD_REQUEST_ERR before
        // any network work.
        if (!request.query.isNullOrEmpty()) {
            CoroutineScopes.scope().launch(Dispatchers.IO) {
                val url = branchSearch.configuration.autosuggestUrl
                val response = makePost(
                    channel = RequestChannel.AUTOSUGGEST,
                    url = url,
                    payload = request.buildJson(branchSearch.context, branchSearch.configuration, branchSearch.locationState, branchSearch.remoteConfiguration)
                )
                // The JSON is parsed on the IO dispatcher so that only the callback dispatch runs
                // on the main thread.
                val result = when (response) {
                    is Either.Yes -> Either.Yes(BranchAutoSuggestResult.fromJson(request, response.value))
                    is Either.No -> Either.No(response.value)
                }
                withContext(Dispatchers.Main) {
                    when (result) {
                        is Either.Yes -> callback.onBranchAutoSuggestResult(result.value)
                        is Either.No -> callback.onBranchAutoSuggestError(result.value)
                    }
                }
            }
            // True only means the request was started. The outcome arrives later through the
            // callback.
            return true
        }
        CoroutineScopes.scope().launch(Dispatchers.Main) {
            callback.onBranchAutoSuggestError(
                BranchSearchError(BranchSearchError.ERR_CODE.BAD_REQUEST_ERR)
            )
        }
        return false
    }

    /**
     * An asynchronous method to fetch a query hint given a [BranchQueryHintRequest].
     * Returns false, and reports the error to the callback, when the feature is disabled.
     *
     * @param request The [BranchQueryHintRequest] holding the request parameters.
     * @param callback The callback receiving the asynchronous result
     */
    open fun queryHint(request: BranchQueryHintRequest, callback: IBranchQueryHintEvents): Boolean {
        if (!branchSearch.remoteConfiguration.allFeatures.queryHint.isEnabled(branchSearch)) {
            CoroutineScopes.scope().launch(Dispatchers.Main) {
                callback.onBranchQueryHintError(
                    BranchSearchError(BranchSearchError.ERR_CODE.OPTED_OUT_OF_TRACKING)
                )
            }
            return false
        }

        // There is no query validation here, so every request reaches the network once the policy
        // allows it.
        CoroutineScopes.scope().launch(Dispatchers.IO) {
            val url = branchSearch.configuration.hintsUrl
            val response = makePost(
                channel = RequestChannel.QUERYHINT,
                url = url,
                payload = request.buildJson(branchSearch.context, branchSearch.configuration, branchSearch.locationState, branchSearch.remoteConfiguration)
            )
            val result = when (response) {
                is Either.Yes -> Either.Yes(BranchQueryHintResult.fromJson(request, response.value))
                is Either.No -> Either.No(response.value)
            }
            withContext(Dispatchers.Main) {
                when (result) {
                    is Either.Yes -> callback.onBranchQueryHintResult(result.value)
                    is Either.No -> callback.onBranchQueryHintError(result.value)
                }
            }
        }
        return true
    }

    /**
     * An asynchronous method to perform a search given a [BranchSearchRequest] and callback.
     *
     * @param request The [BranchSearchRequest] holding the request parameters.
     * @param callback The callback receiving the asynchronous result
     */
    open fun searchWithEvents(request: BranchSearchRequest, callback: IBranchSearchEvents): Boolean {
        CoroutineScopes.scope().launch(Dispatchers.IO) {
            val response = search(request)
            val result = when (response) {
                is Either.Yes -> {
                    val res = BranchSearchResult.fromJson(request, response.value)
                    // The second element of the parsed pair is sent from the IO coroutine before
                    // any callback runs.
                    res.second.send()
                    Either.Yes(res.first)
                }
                is Either.No -> Either.No(response.value)
            }
            withContext(Dispatchers.Main) {
                if (result is Either.Yes) {
                    // Impressions are recorded before the result callback, and only for successful
                    // responses.
                    branchSearch.trackAppResultImpressions(result.value.results)
                }

                when (result) {
                    is Either.Yes -> callback.onBranchSearchResult(result.value)
                    is Either.No -> callback.onBranchSearchError(result.value)
                }
            }
        }
        // Always true. A disabled policy or a bad request is reported through onBranchSearchError,
        // not through the return value.
        return true
    }

    /**
     * An asynchronous method to fetch a zero state search given a [BranchZeroStateRequest] and callback.
     *
     * @param request The [BranchZeroStateRequest] holding the request parameters.
     * @param callback The callback receiving the asynchronous result
     */
    open fun zeroStateWithEvents(request: BranchZeroStateRequest, callback: IBranchRemoteZeroStateEvents): Boolean {
        CoroutineScopes.scope().launch(Dispatchers.IO) {
            val response = fetchZeroState(request)
            val result = when (response) {
                is Either.Yes -> {
                    val res = BranchRemoteZeroStateResult.createFromJson(request, response.value)
                    res.second.send()
                    Either.Yes(res.first)
                }
                is Either.No -> Either.No(response.value)
            }
            withContext(Dispatchers.Main) {
                if (result is Either.Yes) {
                    branchSearch.trackAppResultImpressions(result.value.results)
                }

                when (result) {
                    is Either.Yes -> callback.onBranchZeroStateResult(result.value)
                    is Either.No -> callback.onBranchZeroStateError(result.value)
                }
            }
        }
        // Always true. Failures reach the caller only through onBranchZeroStateError.
        return true
    }
}
