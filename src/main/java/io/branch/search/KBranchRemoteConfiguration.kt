/*
 * Holds the SDK's remote configuration as a kotlinx-serializable data class. Every property has a
 * default, so a JSON document that leaves keys out still decodes, and absent keys take these
 * values. The network capping rules and both UI skeletons default to shared values built once in
 * the companion object. The device id default is a call to UUID.randomUUID(), so each instance
 * built without that key gets a new id. toJson turns an instance back into a JSON string.
 */
package io.branch.search

import io.branch.search.internal.control.AllFeatures
import io.branch.search.internal.ui.AdLogic
import io.branch.search.internal.ui.AppEntityResolver
import io.branch.search.internal.ui.ContainerResolver
import io.branch.search.internal.ui.ImageResolver
import io.branch.search.internal.ui.LinkEntityResolver
import io.branch.search.internal.ui.StringResolver
import io.branch.search.internal.ui.UISkeletonResolver
import java.util.UUID
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

/**
 * Remote configuration for the SDK, serializable to JSON.
 */
@Serializable
internal data class KBranchRemoteConfiguration(
    // encryption key and its id
    @SerialName("enc_key") val encKey: String = "YOUR_ENC_KEY",
    @SerialName("enc_key_id") val encKeyId: String = "YOUR_ENC_KEY_ID",

    @SerialName("network_data_retention_window") val networkDataRetentionWindow: Int = 40,
    @SerialName("analytics_records_limit") val analyticsRecordsLimit: Int = 1000,
    @SerialName("fallback_latency_threshold") val fallbackLatencyThreshold: Int = 150,
    @SerialName("ads_zero_state_threshold") val adsZeroStateThreshold: Int = 100,

    @SerialName("ping_job_cap") val pingJobCap: Int = 30,

    @SerialName("sdk_device_id") val sdkDeviceId: String = UUID.randomUUID().toString(),
    @SerialName("identity_cookies") val identityCookies: Map<String, String> = HashMap(),

    @SerialName("network_capping_rules") val networkCappingRules: List<KNetworkUsageCappingRule> =
        defaultNetworkCappingRules,

    @SerialName("zero_state") val zeroState: CompositeZeroStateMode = CompositeZeroStateMode.Local,

    @SerialName("search_skeleton") val searchSkeleton: UISkeletonResolver = defaultSearchSkeleton,
    @SerialName("zero_state_skeleton") val zeroStateSkeleton: UISkeletonResolver = defaultZeroStateSkeleton,

    // query param bindings for app store requests
    @SerialName("app_store_query_param_bindings") val appStoreQueryParamBindings: Map<String, String> =
        mapOf(
            "user_query" to "user_query",
            "branch_key" to BranchConfiguration.ConfigKey.BranchKey.toString(),
            "user_locale" to BranchSessionState.SessionKey.Locale.toString(),
            "country" to BranchConfiguration.ConfigKey.Country.toString(),
        ),

    @SerialName("app_store_use_api") val appStoreUseApi: Boolean = true,

    @SerialName("max_url_impression_tracking_pos") val maxUrlImpressionTrackingPos: Int? = null,

    @SerialName("all_features") val allFeatures: AllFeatures = AllFeatures(),
) {
    // These values are read only as constructor defaults. Each is built once, so every
    // configuration that falls back to one of them shares the same object.
    companion object {
        /**
         * There are four rules. The second computes 2.5 times 1_000_000L as a Double and truncates
         * it, giving 2_500_000. The third computes 10.times(1_000_000L) in Long arithmetic, giving
         * 10_000_000. That third rule passes its network string by position and gives null for the
         * fourth argument, where the others name both network arguments.
         */
        internal val defaultNetworkCappingRules: List<KNetworkUsageCappingRule> = listOf(
            KNetworkUsageCappingRule.create(
                1,
                1_000_000L,
                allowedNetworks = "ALL_LOCAL",
                inactiveNetworks = "ALL_CELLULAR"
            ),
            KNetworkUsageCappingRule.create(
                7,
                2.5.times(1_000_000L).toLong(),
                allowedNetworks = "ALL_LOCAL",
                inactiveNetworks = "ALL_CELLULAR"
            ),

            KNetworkUsageCappingRule.create(
                1,
                10.times(1_000_000L),
                "ALL_LOCAL|ANALYTICS",
                null,
            ),

            KNetworkUsageCappingRule.create(
                1,
                100_000L,
                allowedNetworks = "ANALYTICS",
                inactiveNetworks = "ALL_CELLULAR"
            ),
        )

        /**
         * The search layout has one flat link container whose first argument is null. Its links
         * show the link image first and the app image second, and app entities are described by
         * app name. The static ad logic repeats the same link settings in a separate
         * LinkEntityResolver instance.
         */
        internal val defaultSearchSkeleton: UISkeletonResolver = UISkeletonResolver.Default(
            containers = listOf(
                ContainerResolver.FlatLinkContainerResolver(
                    null,
                    linkEntityResolver = LinkEntityResolver(
                        name = StringResolver.LinkTitle,
                        description = StringResolver.LinkDescription,
                        primaryImage = ImageResolver.FromLink,
                        secondaryImage = ImageResolver.FromApp,
                    ),
                    appEntityResolver = AppEntityResolver(
                        description = StringResolver.AppName,
                    ),
                )
            ),
            adLogic = AdLogic.Static(
                LinkEntityResolver(
                    name = StringResolver.LinkTitle,
                    description = StringResolver.LinkDescription,
                    primaryImage = ImageResolver.FromLink,
                    secondaryImage = ImageResolver.FromApp,
                )
            )
        )

        /**
         * Compared with the search skeleton, the image order is swapped here, with the app image
         * first and the link image second. No appEntityResolver is passed, so its default applies.
         * The ad resolver sets only secondaryImage, which leaves primaryImage at its default.
         */
        internal val defaultZeroStateSkeleton: UISkeletonResolver = UISkeletonResolver.Default(
            containers = listOf(
                ContainerResolver.FlatLinkContainerResolver(
                    null,
                    linkEntityResolver = LinkEntityResolver(
                        name = StringResolver.LinkTitle,
                        description = StringResolver.LinkDescription,
                        primaryImage = ImageResolver.FromApp,
                        secondaryImage = ImageResolver.FromLink,
                    ),
                )
            ),
            adLogic = AdLogic.Static(
                LinkEntityResolver(
                    name = StringResolver.LinkTitle,
                    description = StringResolver.LinkDescription,
                    secondaryImage = ImageResolver.FromApp, // def image goes 2nd
                )
            )
        )
    }

    // Each call builds a new Json instance with the given setting. With true, the output includes
    // properties that still hold their default values. With false, the serializer may leave those
    // properties out.
    fun toJson(encodeDefaults: Boolean = true) =
        Json { this.encodeDefaults = encodeDefaults }.encodeToString(serializer(), this)
}
