/*
 * Prefetches images into the shared image cache and blocks the calling thread until they finish or
 * time out. URLs are deduplicated and split into chunks, and each chunk's downloads are polled in
 * parallel coroutines before the next chunk starts.
 */
package io.branch.search

import com.bumptech.glide.request.FutureTarget
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeoutOrNull
import java.io.File

/**
 * Checks isDone every delayTime ms. Returns true once the target finishes, or false if
 * maxWaitTimeMs passes first; the defaults allow about 20 checks.
 */
suspend fun waitUntilDone(image: FutureTarget<File>, maxWaitTimeMs: Long = 10000L, delayTime: Long = 500L): Boolean {
    val waitTimeExceeded = withTimeoutOrNull(maxWaitTimeMs) {
        while (!image.isDone) {
            delay(delayTime)
        }
        true
    } ?: false

    return waitTimeExceeded
}

internal fun preloadImages(type: SearchScope, imageUrls: List<String>, maxUrlsPerChunk: Int) {
    val imageCache = ImageCache.getInstance()
    // The HashSet drops duplicate URLs and their order. For example, 5 distinct URLs with a chunk
    // size of 2 become chunks of 2, 2 and 1.
    val chunkedURLs = HashSet(imageUrls).chunked(maxUrlsPerChunk) { ArrayList(it) }
    runBlocking {
        // each chunk is fully awaited before the next one starts
        chunkedURLs.forEach { chunkOfUrls ->

            val preloadImages = mutableListOf<Deferred<Boolean>>()
            chunkOfUrls.forEach { url ->
                val imageReferences = imageCache.prefetchFile(io.branch.search.ImageFetchModel(url, type))
                SdkLog.logWithTag("bucketize", "preloaded image for url: $url")
                val deferred = async {
                    waitUntilDone(imageReferences)
                }
                preloadImages.add(deferred)
            }

            preloadImages.awaitAll()
        }
    }
}
