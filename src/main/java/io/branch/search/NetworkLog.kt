package io.branch.search

import okhttp3.Request
import okhttp3.Response
import org.json.JSONArray
import org.json.JSONObject

/**
 * Translate a response object into an ordered List, starting with the "first" OkHttp response of the
 * request, ending with the "final" response.
 */
fun collectPriorResponses(response: Response?): List<Response> {
    val responses = ArrayList<Response>()

    // The full redirect chain
    var resp: Response? = response
    // The response must be non-null, or the assertion throws. Each prior response is inserted at
    // index 0, so C (prior B, prior A) yields [A, B, C].
    do {
        responses.add(0, resp!!)
        resp = resp.priorResponse()
    } while (resp != null)

    return responses
}

fun requestLogJson(
    requestStartMs: Long,
    now: Long,
    bytesSize: Int,
    retryCount: Int,
    channel: RequestChannel,
    request: Request,
    response: Response?,
    e: Exception?
): JSONObject {
    val json = JSONObject()
    json.put("start_time", requestStartMs)
    json.put("channel", channel.toString())
    json.put("round_trip_time", now - requestStartMs)
    json.put("size", bytesSize)
    json.put("retry_count", retryCount)
    if (e != null) {
        json.put("exception", "${e::class.java.name} ${e.message}")
    }
    val topUrl = request.url()

    // With no response there is no chain, so status 0 and empty redirects stand in.
    if (response == null) {
        json.put("url", topUrl.toString())
        json.put("status_code", 0)
        json.put("redirects", JSONArray())
    } else {
        val responses = collectPriorResponses(response)

        // Log the relevant "redirect" URLs - excluding the request's own URL
        val redirectDetails = JSONArray()
        for (rsp in responses) {
            val url = rsp.request().url()
            // Any hop whose URL equals the original request URL is left out.
            if (topUrl == url) continue
            val urlJson = JSONObject()
            urlJson.put("url", url.toString())
            urlJson.put("status_code", rsp.code())
            redirectDetails.put(urlJson)
        }

        json.put("url", topUrl.toString())
        // This is the code of the first response in the chain, not the final one.
        json.put("status_code", responses.first().code())
        json.put("redirects", redirectDetails)
    }

    return json
}
