/*
 * Keeps the remote configuration in shared preferences and applies it to BranchSearchInternal.
 * applyDelta decodes a JSON string, sets the result on branchSearch and writes that configuration
 * back. loadOverrides replays the stored value through the same path.
 */
package io.branch.search

import android.content.Context
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.Json

internal class RemoteConfigStore {

    companion object {
        private const val KEY_HISTORICAL_OVERRIDES = "historical_overrides"

        /**
         * Persists the configuration as the historical overrides.
         */
        private fun persist(context: Context, configuration: KBranchRemoteConfiguration) {
            return BranchSharedPrefs
                .getPrefs(context, BranchSharedPrefs.PrefsFile.remote_config)
                .edit()
                .putString(KEY_HISTORICAL_OVERRIDES, configuration.toJson(false))
                .apply()
        }

        /**
         * Loads the last written delta and applies it.
         *
         * Loading a bad delta will result in default values being used.
         */
        @JvmStatic
        fun loadOverrides(context: Context, branchSearch: BranchSearchInternal) {
            // When nothing is stored, the string "{}", an empty JSON object, is passed to
            // applyDelta.
            return BranchSharedPrefs
                .getPrefs(context, BranchSharedPrefs.PrefsFile.remote_config)
                .getString(KEY_HISTORICAL_OVERRIDES, "{}")!!
                .let { applyDelta(it, branchSearch) }
        }

        @JvmStatic
        fun applyDelta(remoteConfigDelta: String, branchSearch: BranchSearchInternal) {
            try {
                // Unknown keys are skipped, so JSON with extra fields still decodes. The decoded
                // object replaces remoteConfiguration as a whole, and that object, not the raw
                // input string, is what gets persisted.
                branchSearch.remoteConfiguration = Json { ignoreUnknownKeys = true }
                    .decodeFromString<KBranchRemoteConfiguration>(remoteConfigDelta)
                persist(branchSearch.context, branchSearch.remoteConfiguration)
            } catch (e: Exception) {
                branchSearch.logError(
                    "RemoteConfigInterface.Companion",
                    "Invalid remote configuration: $remoteConfigDelta",
                    e
                )
            }
        }
    }
}
