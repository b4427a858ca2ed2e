package io.branch.search

import org.json.JSONObject

/**
 * This class parses the JSON response object from API and maps API data fields back to their
 * respective #AppStoreLinkResult.
 */
internal object AppStorePostProcessor {

    /**
     * Parse results out from a response level JSONArray "values"
     * @param jsonObject Response from server
     * @return list of the objects found in "values"
     */
    @JvmStatic
    fun parseValues(jsonObject: JSONObject): List<JSONObject> {
        // A missing or non-array "values" gives an empty list. An element that is not an object
        // makes getJSONObject throw JSONException.
        return jsonObject.optJSONArray("values")?.run {
            (0 until length()).map { getJSONObject(it) }
        } ?: emptyList()
    }

    /**
     * Builds the app store search result from the response.
     * @param virtualRequest Request the result belongs to
     * @param context The search instance
     * @param request Original request object
     * @param resp JSON representation of response object which is sent down from the server
     * @return the result with its request, or POST_PROCESSING_ERR if processing failed
     */
    suspend fun postProcess(
        virtualRequest: VirtualRequest,
        context: BranchSearchInternal,
        request: BranchAppStoreRequest,
        resp: JSONObject
    ): Either<BranchSearchError, Pair<BranchAppStoreSearchResult, VirtualRequest>> {

        // Any exception during processing is logged and turned into null. The handler below maps
        // that null to POST_PROCESSING_ERR, so callers get a failure value and never a thrown
        // exception.
        return try {
            val results: List<BranchAppStoreLinkResult> = context.localInterface.getRawSqlSyncManager().appStoreLinks(virtualRequest, request, resp)

            Pair(BranchAppStoreSearchResult(
                results,
                virtualRequest.requestId
            ), virtualRequest).success()
        } catch (e: Exception) {
            SdkLog.logException(TAG, e)
            null
        }
            .functionalNullHandling { BranchSearchError.ERR_CODE.POST_PROCESSING_ERR.failWith() }
    }

    @JvmStatic
    private val TAG = "AppStorePostProcessor"
}
