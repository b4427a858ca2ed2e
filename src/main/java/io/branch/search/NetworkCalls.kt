/*
 * Bridges OkHttp's callback API to coroutines and unwraps the JSON held by either side of an
 * Either result. awaitResponse enqueues the call asynchronously and suspends until a callback
 * fires, so the calling thread is not blocked.
 */
package io.branch.search

import kotlinx.coroutines.suspendCancellableCoroutine
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response
import org.json.JSONObject
import java.io.IOException
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException

/**
 * Kotlin coroutine extension on OkHttp calls.
 */
internal suspend fun Call.awaitResponse(
) : Response {
    return suspendCancellableCoroutine { continuation ->
        enqueue(object : Callback {
            override fun onFailure(
                call: Call,
                e: IOException
            ) {
                continuation.resumeWithException(e)
            }

            override fun onResponse(
                call: Call,
                response: Response
            ) {
                continuation.resume(response)
            }
        })
        // Cancelling the waiting coroutine also cancels the HTTP call; without this, a cancelled
        // request would keep running.
        continuation.invokeOnCancellation {
            cancel()
        }
    }
}

/**
 * Returns the JSONObject held by either side of this result.
 */
internal fun Either<BranchSearchError, JSONObject>.getJson(
) : JSONObject = when (this) {
    is Either.Yes -> this.value
    is Either.No -> this.value as JSONObject
}
