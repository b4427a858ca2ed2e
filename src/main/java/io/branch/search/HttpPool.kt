/*
 * Sends JSON GET and POST calls over OkHttp for one RequestChannel and turns each outcome into an
 * Either of a BranchSearchError or a JSONObject. getRequest and postRequest build the request, and
 * executeRequest runs it through the channel's client and closes the response afterwards.
 * parseResponse then maps the received response, while handleFailure maps a thrown exception.
 * Along the way, any X-Branch-Analytics-Payload header is parsed, tagged with a request id or
 * exception text, and logged as an "api_calls" event. For search channels, an
 * "api_remote_configuration" block in the body is removed and applied.
 */
package io.branch.search

import android.text.TextUtils
import android.webkit.WebSettings
import java.net.SocketException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import okhttp3.MediaType
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.Response
import okhttp3.internal.http2.StreamResetException
import org.json.JSONException
import org.json.JSONObject

@Suppress("NOTHING_TO_INLINE")
class HttpPool(val channel: RequestChannel) {
    internal companion object {
        private const val TAG = "HttpPool"
    }

    /**
     * A given requestId is stored in the analytics payload in place of the server's request_id;
     * with a null branchSearch nothing is logged and no click-tracking headers are added.
     */
    internal suspend fun getRequest(
        url: String,
        branchSearch: BranchSearchInternal?,
        requestId: String? = null,
    ): Either<BranchSearchError, JSONObject> {
        var request = Request.Builder()
            .url(url)
            .addHeader("Accept", "application/json")
            .addHeader("analytics_window_id", BranchAnalytics.getAnalyticsWindowId())
            .get()

        // User-Agent and Accept-Language need the context and location state, so they are sent
        // only on the click-tracking channel and only when branchSearch is present.
        if (channel == RequestChannel.BRANCH_CLICK_TRACKING && branchSearch != null) {
            request = request
                .addHeader("User-Agent", WebSettings.getDefaultUserAgent(branchSearch.context))
                .addHeader("Accept-Language", branchSearch.locationState.languageTag)
        }

        return executeRequest(request.build(), branchSearch, requestId)
    }

    /**
     * The body is the JSON's string form; on the analytics channel a failed post hands this same
     * text to persistAnalyticsPayload.
     */
    internal suspend fun postRequest(
        url: String,
        json: JSONObject,
        branch: BranchSearchInternal?,
    ): Either<BranchSearchError, JSONObject> {
        val request = Request.Builder()
            .url(url)
            .addHeader("Accept", "application/json")
            .addHeader("analytics_window_id", BranchAnalytics.getAnalyticsWindowId())
            .post(RequestBody.create(MediaType.parse("application/json; charset=utf-8"), json.toString()))
            .build()

        return executeRequest(request, branch)
    }

    /**
     * A new call is made each time, and awaitResponse suspends until OkHttp answers; any exception
     * it throws propagates to executeRequest.
     */
    private suspend fun executeCall(
        branchSearch: BranchSearchInternal?,
        request: Request,
    ): Response = channel.buildClient(branchSearch).newCall(request).awaitResponse()

    private suspend fun executeRequest(
        request: Request,
        branch: BranchSearchInternal?,
        requestId: String? = null,
    ): Either<BranchSearchError, JSONObject> {
        // Declared outside the try so the finally block can tell a thrown call (still null) from a
        // received response, and close the response.
        var response: Response? = null

        try {
            response = executeCall(branch, request)
            return parseResponse(request, branch, response, requestId)
        } catch (e: Exception) {
            // Any exception is mapped to an error result here, including one thrown by
            // parseResponse after response was already set.
            return handleFailure(request, branch, e)
        } finally {
            // On the analytics channel, a thrown call or any status other than 200 hands the
            // request body back to persistAnalyticsPayload, so it is sent again. This runs after
            // the return value is computed; a GET has no body to hand back.
            if ((response == null || response.code() != 200) && channel == RequestChannel.ANALYTICS) {
                request.body()?.flushToString()?.let { branch?.analytics?.persistAnalyticsPayload(it) }
            }
            // Close failures are only logged, so they never replace the result already being
            // returned.
            try {
                response?.close()
            } catch (e: Exception) {
                branch?.logError("$TAG.executeRequest", "exception closing okhttp Response.", e)
            }
        }
    }

    /**
     * Checks run in a fixed order: status 500 or above, missing body, channel shortcuts, JSON
     * parsing, then the exact status. For example, a 503 carrying an analytics header returns
     * INTERNAL_SERVER_ERR and logs the payload with exception "statusCode >= 500", without reading
     * the body.
     */
    private fun parseResponse(
        request: Request,
        branch: BranchSearchInternal?,
        response: Response,
        requestId: String? = null,
    ): Either<BranchSearchError, JSONObject> {
        val result = parseAnalyticsPayload(response)

        if (requestId != null) {
            result?.putOpt("request_id", requestId)
        }

        if (response.code() >= 500) {
            return handleException(
                request, branch, BranchSearchError.ERR_CODE.INTERNAL_SERVER_ERR, "statusCode >= 500", result
            )
        }

        val body = response.body()
            ?: return handleException(
                request, branch, BranchSearchError.ERR_CODE.UNKNOWN_ERR, "response.body() == null", result
            )

        // An HTML answer counts as success whatever its status: "text/html; charset=UTF-8" splits
        // to "text/html", which yields an empty JSONObject, and the body is never read.
        if (channel == RequestChannel.BRANCH_CLICK_TRACKING) {
            val contentType = response.headers().values("Content-Type")
            if (contentType.size > 0 && contentType[0].split(";")[0].lowercase() == "text/html") {
                if (result != null) branch?.logEvent("api_calls", result, false)
                return Either.Yes(JSONObject())
            }
        } else if (channel == RequestChannel.PING_SERVICE) {
            // Ping replies are judged by status alone: 200 gives an empty success, and any other
            // code below 500 gives UNKNOWN_ERR.
            if (result != null) branch?.logEvent("api_calls", result, false)
            return if (response.code() == 200) Either.Yes(JSONObject()) else Either.No(BranchSearchError(BranchSearchError.ERR_CODE.UNKNOWN_ERR))
        }

        // A body that is not a JSON object becomes INTERNAL_SERVER_ERR, even when the status was
        // 200.
        val responseJSON = try {
            JSONObject(body.string())
        } catch (e: JSONException) {
            val error = "${e.javaClass.simpleName}: ${e.message}"
            return handleException(request, branch, BranchSearchError.ERR_CODE.INTERNAL_SERVER_ERR, error, result)
        }

        if (result != null) {
            if (requestId == null) {
                // The server's id is used only when the caller gave none; optString yields an
                // empty string when the key is absent.
                result.putOpt("request_id", responseJSON.optString("request_id"))
            }
            branch?.logEvent("api_calls", result, false)
        }

        // This runs before the status check, so configuration is applied from non-200 JSON replies
        // too.
        handleRemoteConfiguration(responseJSON, branch)

        // Only exactly 200 succeeds; a 201 or 204 with a JSON body goes to parseErrorResponse.
        return if (response.code() == 200) {
            SdkLog.logDebug("url: ${request.url()}, code: ${response.code()}, $responseJSON")
            Either.Yes(responseJSON)
        } else {
            parseErrorResponse(request, responseJSON, response.code())
        }
    }

    /**
     * The nested form {"error":{"message":...}} is unwrapped to the inner object. Codes 400 to 499
     * map through fromStatusCode, while other non-200 codes below 500, such as 302, build the
     * error from the JSON itself.
     */
    private fun parseErrorResponse(
        request: Request,
        json: JSONObject,
        code: Int,
    ): Either<BranchSearchError, JSONObject> {
        var responseJson = json

        if (responseJson.has("error") && responseJson.getJSONObject("error").has("message")) {
            responseJson = responseJson.getJSONObject("error")
        }

        val error = when {
            code >= 400 -> BranchSearchError(BranchSearchError.ERR_CODE.fromStatusCode(code))
            else -> BranchSearchError(responseJson)
        }
        SdkLog.logWithTag(TAG, "$responseJson, url: ${request.url()}, code: $code")
        return Either.No(error)
    }

    /**
     * Reset streams, socket errors, timeouts and DNS failures become BRANCH_NO_CONNECTIVITY_ERR,
     * and NetworkLimitException returns UNKNOWN_ERR without a debug log. No payload is passed, so
     * no api_calls event is logged.
     */
    private inline fun handleFailure(
        request: Request,
        branch: BranchSearchInternal?,
        e: Exception,
    ): Either<BranchSearchError, JSONObject> {
        val error = "${e.javaClass.simpleName}: ${e.message}"

        return when (e) {
            is StreamResetException,
            is SocketException,
            is SocketTimeoutException,
            is UnknownHostException,
            -> handleException(request, branch, BranchSearchError.ERR_CODE.BRANCH_NO_CONNECTIVITY_ERR, error)
            is NetworkLimitException -> Either.No(BranchSearchError(BranchSearchError.ERR_CODE.UNKNOWN_ERR))
            else -> handleException(request, branch, BranchSearchError.ERR_CODE.UNKNOWN_ERR, error)
        }
    }

    private fun handleException(
        request: Request,
        branch: BranchSearchInternal?,
        code: BranchSearchError.ERR_CODE,
        message: String = "",
        jsonObject: JSONObject? = null,
    ): Either<BranchSearchError, JSONObject> {
        SdkLog.logDebug(message)
        if (jsonObject != null) {
            // An existing exception text is appended after the new message, e.g. "statusCode >=
            // 500, <earlier text>".
            jsonObject.putOpt("exception", if (jsonObject.has("exception")) "$message, ${jsonObject["exception"]}" else message)
            branch?.logEvent("api_calls", jsonObject, false)
        }
        return Either.No(BranchSearchError(code))
    }

    /**
     * Returns null when the header is missing or empty, or fails to parse; a parse failure is
     * logged as an error.
     */
    private fun parseAnalyticsPayload(response: Response): JSONObject? {
        val resultString = response.header("X-Branch-Analytics-Payload", null)
        var result: JSONObject? = null

        if (!TextUtils.isEmpty(resultString)) {
            try {
                result = JSONObject(resultString)
            } catch (e: JSONException) {
                SdkLog.logError("$TAG.executeRequest", "error parsing analytics result: $resultString", e)
            }
        }

        return result
    }

    /**
     * remove mutates result, so the JSON later returned to the caller no longer holds the key. A
     * value that is not a JSON object is removed but not applied.
     */
    fun handleRemoteConfiguration(result: JSONObject, branch: BranchSearchInternal?) {
        if (result.has("api_remote_configuration") && branch != null && channel.isSearchType()) {
            val remoteApiConfiguration = result.remove("api_remote_configuration") as? JSONObject
            if (remoteApiConfiguration != null) {
                RemoteConfigStore.applyDelta(remoteApiConfiguration.toString(), branch)
            }
        }
    }
}
