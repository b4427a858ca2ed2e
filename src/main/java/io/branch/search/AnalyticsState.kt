/*
 * Keeps analytics payload strings as a string set in the analytics shared-preferences file, along
 * with the previous analytics window id. persistAnalyticsPayload splits an incoming payload into
 * single JSON entries, merges them into the stored set and writes it back, while
 * takePersistedPayloads reads the set and then clears it. Both take the same lock, so a take
 * cannot land between another call's read and write and lose entries.
 */
package io.branch.search

import android.content.Context
import android.content.SharedPreferences
import java.util.concurrent.locks.Lock
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock
import org.json.JSONException
import org.json.JSONObject

// Encapsulates analytics state that is persisted on disk. I.e. analytics related, and persistent.
internal class AnalyticsState internal constructor(context: Context) {
    companion object {
        private const val PERSISTED_ANALYTICS_PAYLOAD = "persistedAnalyticsPayload"
        private const val PREV_ANALYTICS_WINDOW_ID = "prev_analytics_window_id"
    }

    private val lock: Lock = ReentrantLock()

    private val prefs: SharedPreferences = BranchSharedPrefs.getPrefs(context, BranchSharedPrefs.PrefsFile.analytics)

    /**
     * If the payload has an "analytics" array, each element becomes its own string; otherwise the
     * whole payload is stored as one entry. On a JSON error it logs and returns only the entries
     * added before the error, possibly none.
     */
    fun parseAnalyticsPayloads(payload: String): Set<String> {
        val res = HashSet<String>()
        try {
            val arr = JSONObject(payload).optJSONArray("analytics")
            if (arr != null) {
                for (i in 0 until arr.length()) {
                    res.add((arr[i] as JSONObject).toString())
                }
            } else {
                res.add(payload)
            }
        } catch (e: JSONException) {
            SdkLog.logException("AnalyticsState.maybeSplitUpPersistedAnalyticsPayloads", e)
        }

        return res
    }

    /**
     * Neither this nor savePersistedPayloads takes the lock, so calling them directly bypasses the
     * read-merge-write guard.
     */
    fun clearPersistedPayloads() {
        prefs.edit().remove(PERSISTED_ANALYTICS_PAYLOAD).apply()
    }

    fun savePersistedPayloads(payloads: Set<String>) {
        prefs.edit().putStringSet(PERSISTED_ANALYTICS_PAYLOAD, payloads).apply()
    }

    fun takePersistedPayloads(): Set<String> {
        lock.withLock {
            val res = getPersistedPayloads()
            // Clears only when something was read, which skips a needless write.
            if (res.size > 0) clearPersistedPayloads()
            return res
        }
    }

    fun persistAnalyticsPayload(payload: String?) {
        if (payload == null) return
        lock.withLock {
            try {
                // The stored set is copied before adding, because a set returned by
                // SharedPreferences must not be modified.
                val payloads = HashSet(getPersistedPayloads())
                payloads.addAll(parseAnalyticsPayloads(payload))
                savePersistedPayloads(payloads)
            } catch (e: Exception) {
                SdkLog.logError("AnalyticsState.persistAnalyticsPayload", "Should never happen.", e)
                // Any failure drops every stored payload rather than leaving a partial set.
                clearPersistedPayloads()
            }
        }
    }

    fun getPersistedPayloads(): Set<String> {
        // A missing key gives an empty set, never null.
        return prefs.getStringSet(PERSISTED_ANALYTICS_PAYLOAD, null) ?: HashSet()
    }

    fun setPrevAnalyticsWindowId(value: String) {
        prefs.edit().putString(PREV_ANALYTICS_WINDOW_ID, value).apply()
    }

    val prevAnalyticsWindowId: String? get() = prefs.getString(PREV_ANALYTICS_WINDOW_ID, null)
}
