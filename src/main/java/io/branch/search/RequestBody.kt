/*
 * Encodes a capping rule as JSON and drains an OkHttp request body into bytes or UTF-8 text
 * through an in-memory okio Buffer.
 */
package io.branch.search

import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import okhttp3.RequestBody
import okio.Buffer

fun KNetworkUsageCappingRule.stringify() = Json.encodeToString(this)

fun RequestBody.flushToByteArray(): ByteArray {
    val bodySink = Buffer()
    writeTo(bodySink)
    return bodySink.readByteArray()
}

fun RequestBody.flushToString(): String {
    return String(flushToByteArray(), Charsets.UTF_8)
}
