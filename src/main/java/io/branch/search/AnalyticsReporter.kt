/*
 * Gathers device, configuration, database, shared-preference, image-cache and network diagnostics
 * into the caller's JSON payload on a background coroutine. It then hands that same payload,
 * changed in place, to a callback on the main thread. addFailure records a problem inside the
 * payload as an entry of its failures array.
 */
package io.branch.search

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

internal class AnalyticsReporter {

    companion object {

        @JvmStatic
        fun sendAnalytics(
            payload: JSONObject,
            callback: BranchAnalytics.PayloadCallback?,
            branchSearch: BranchSearchInternal,
            dateProvider: DateWindow
        ) {

            // The work runs on the Default dispatcher, so the caller returns before any
            // diagnostics are added.
            CoroutineScopes.scope().launch(Dispatchers.Default) {
                try {
                    val deviceInfo = JSONObject()
                    val configInfo = JSONObject()
                    branchSearch.locationState.addDiagnostics(deviceInfo)
                    branchSearch.configuration.addDiagnostics(configInfo,
                            branchSearch.context, branchSearch.remoteConfiguration)
                    payload.put("config_info", configInfo)
                    payload.put("device_info", deviceInfo)
                } catch (jsonException: JSONException) {
                    // Only a JSONException here is caught; it is recorded as a failure and the
                    // remaining diagnostics still run.
                    addFailure(
                            payload,
                            "KAnalyticsUtil.addDiagnostics",
                            "failed to add device info/branch configuration to analytics payload.")
                }
                BlueGreen.loadDatabaseDiagnostics(payload, false)
                BranchSharedPrefs.addSharedPrefsDiagnostics(branchSearch, payload)
                ImageCache.getInstance().preloadImages(payload)
                branchSearch.networkState.addDiagnostics(payload, dateProvider)
                // With a null callback the diagnostics are still gathered but never delivered.
                CoroutineScopes.scope().launch(Dispatchers.Main) {
                    callback?.onPayload(payload)
                }
            }
        }

        @JvmStatic
        fun addFailure(payload: JSONObject, source: String, message: String) {
            try {
                val failure = JSONObject()
                failure.put("source", source)
                failure.put("message", message)
                failure.put("timestamp", System.currentTimeMillis())
                // optJSONArray returns null when the key is missing or not an array, so a fresh
                // array replaces it and later failures append in order.
                val failures = payload.optJSONArray("failures") ?: JSONArray()
                failures.put(failure)
                payload.put("failures", failures)
            } catch (ignored: JSONException) { }
        }
    }
}
