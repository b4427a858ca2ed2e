/*
 * Holds the SDK's settings and device data. initialize fills in the key, the country and, on a
 * background thread, the advertising id, then tells the config listeners on the main thread.
 * Tracking consent lives in an atomic reference that decides whether the advertising id goes into
 * request bodies and whether local content counts as opted out. Each endpoint is rebuilt on every
 * call from a base address read from a system property, and the add and put methods copy the
 * configuration into request JSON.
 */
package io.branch.search;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.os.UserHandle;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;

import io.branch.search.internal.shared.IBranchOnRawSQLEvents;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicReference;

/**
 * The SDK's configuration: the app's key, the service addresses, the tracking consent, and the
 * handlers the app may plug in. The service addresses are settings: the system property
 * "search.api.url" names the service's base address.
 */
public class BranchConfiguration {
    /**
     * The property is read on every endpoint call, so setting it changes every address built
     * afterwards.
     */
    public static final String API_URL_PROPERTY = "search.api.url";
    private static final String DEFAULT_API_URL = "https://vulcan.branch.io";

    /** The user's consent to tracking; sqlValue is how it is stored. */
    public enum BranchTrackingStatus {
        /**
         * sqlValue is fixed per constant and independent of ordinal, so reordering the constants
         * does not change stored values.
         */
        OPTED_OUT(0),
        OPTED_IN(1);

        public final int sqlValue;

        BranchTrackingStatus(int sqlValue) {
            this.sqlValue = sqlValue;
        }
    }

    /** Keys of request bodies. */
    public enum JsonKey {
        RequestExtra("extra_data"),
        BranchKey("branch_key"),
        Country("country"),
        Gaid("gaid"),
        PackageName("package_name");

        private final String key;

        JsonKey(String key) {
            this.key = key;
        }

        /**
         * toString gives the key used on the wire, so JsonKey.Country.toString() returns
         * "country".
         */
        @Override
        public String toString() {
            return key;
        }
    }

    /** Names of the configuration's values in bindings. */
    public enum ConfigKey {
        BranchKey("branch_key"),
        Country("country"),
        PackageName("package_name");

        private final String key;

        ConfigKey(String key) {
            this.key = key;
        }

        @Override
        public String toString() {
            return key;
        }
    }

    /** Gives an app a label that replaces its own in local search. */
    public interface AppDataOverrideStore {
        AppDataOverride fetchOverride(String packageName, UserHandle user);
    }

    /** Draws the icon of an app shortcut. */
    public interface ShortcutIconLoader {
        Drawable loadShortcutDrawable(Context context, String shortcutId, String packageName, UserHandle user);
    }

    /** Opens an app. */
    public interface IntentHandler {
        boolean openApp(Context context, String packageName, UserHandle user);
    }

    public HistoricalTrackingStatus historicalTrackingStatus;
    /**
     * Starts opted out, so no advertising id is sent and local content counts as opted out until
     * the status is set to OPTED_IN.
     */
    public final AtomicReference<BranchTrackingStatus> trackingStatusRef = new AtomicReference<>(BranchTrackingStatus.OPTED_OUT);

    private String branchKey;
    private String country;
    /**
     * volatile because the lookup thread started in initialize writes it while other threads read
     * it.
     */
    private volatile String gaid;
    private boolean localDisabled;
    private boolean localContentOptedOut;
    private boolean bundleDownloadDisabled;
    private boolean analyticsEnabled = true;
    private boolean loggingEnabled;
    private boolean queryLoggingDisabled;
    /**
     * The default store returns null for every package and user.
     */
    private AppDataOverrideStore overrideStore = (packageName, user) -> null;
    private IBranchShortcutHandler shortcutHandler = new IBranchShortcutHandler.Default();
    public ShortcutIconLoader shortcutIconLoader = (IBranchShortcutHandler.Default) shortcutHandler;
    public IntentHandler intentHandler = (context, packageName, user) -> Util.openApp(context, packageName, user);

    /**
     * Copy-on-write lists let listeners be added or removed while notifyConfigListeners is
     * iterating, without a ConcurrentModificationException.
     */
    private final List<IBranchOnRawSQLEvents> rawSqlEventListeners = new CopyOnWriteArrayList<>();
    private final List<ConfigListener> configListeners = new CopyOnWriteArrayList<>();

    public BranchConfiguration() {
    }

    /** A configuration with the given key, for calls made before the SDK is started. */
    public static BranchConfiguration fromBranchKey(String branchKey) {
        // Only the key is set; the country and the advertising id stay null until initialize runs.
        BranchConfiguration configuration = new BranchConfiguration();
        configuration.branchKey = branchKey;
        return configuration;
    }

    /** The consent the SDK starts with. */
    public BranchConfiguration trackingStatus(BranchTrackingStatus status) {
        // Stores the consent's sqlValue together with the time it was given, alongside the live
        // status.
        historicalTrackingStatus = new HistoricalTrackingStatus(status.sqlValue, System.currentTimeMillis());
        trackingStatusRef.set(status);
        return this;
    }

    /**
     * Reads the key from the manifest when none was given, the country, and fetches the
     * advertising id in the background; the listeners are told when it is known.
     */
    public void initialize(Context context) {
        // A key set through fromBranchKey is kept; only a null or empty key is read from the
        // manifest.
        if (TextUtils.isEmpty(branchKey)) branchKey = Util.getBranchKey(context);
        refresh(context);
        // The thread keeps the application context rather than the caller's, so an activity passed
        // in is not held alive by the lookup.
        final Context appContext = context.getApplicationContext();
        new Thread(() -> {
            String id = null;
            try {
                // getAdvertisingIdInfo blocks and may not be called on the main thread, which is
                // why the lookup runs on its own thread.
                AdvertisingIdClient.Info info = AdvertisingIdClient.getAdvertisingIdInfo(appContext);
                // When the user limits ad tracking the id is dropped and treated as none.
                if (!info.isLimitAdTrackingEnabled()) id = info.getId();
            } catch (Exception e) {
                // Any failure of the lookup leaves the id null, which becomes "" below.
                SdkLog.logWithTag("BranchConfiguration", "No advertising id: " + e);
            }
            // Once the lookup ends gaid is never null again, so null means not looked up yet and
            // "" means there is none.
            gaid = id == null ? "" : id;
            // Listeners are notified on the main thread after gaid is set, whether or not an id
            // was found.
            new Handler(Looper.getMainLooper()).post(this::notifyConfigListeners);
        }, "BranchGaid").start();
    }

    /** Reads the country again, as after a change of locale. */
    public void refresh(Context context) {
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        // A missing telephony service or an empty SIM country falls back to the default locale's
        // country.
        String simCountry = tm == null ? null : tm.getSimCountryIso();
        // Upper-casing under Locale.US keeps the result independent of the device's locale rules,
        // so "us" from the SIM becomes "US".
        country = (TextUtils.isEmpty(simCountry) ? Locale.getDefault().getCountry() : simCountry).toUpperCase(Locale.US);
    }

    private void notifyConfigListeners() {
        for (ConfigListener listener : configListeners) {
            // Each listener receives onConfigurationSynced and then onConfigurationUpdated, in
            // that order.
            listener.onConfigurationSynced(this);
            listener.onConfigurationUpdated(this);
        }
    }

    public void addConfigListener(ConfigListener listener) {
        configListeners.add(listener);
    }

    public void removeConfigListener(ConfigListener listener) {
        configListeners.remove(listener);
    }

    public void addOnRawSQLUpdateCallback(IBranchOnRawSQLEvents callback) {
        rawSqlEventListeners.add(callback);
    }

    public List<IBranchOnRawSQLEvents> getRawSQLEventListeners() {
        // Returns the live list rather than a copy, so callers see listeners added later.
        return rawSqlEventListeners;
    }

    public String getBranchKey() {
        return branchKey;
    }

    public String getCountry() {
        return country;
    }

    /** Null until the advertising id has been looked up, "" when there is none. */
    public String getGaid() {
        return gaid;
    }

    public String getAdvertisingId() {
        // Both null and "" map to null, so callers get either a usable id or null.
        return TextUtils.isEmpty(gaid) ? null : gaid;
    }

    public boolean isLocalDisabled() {
        return localDisabled;
    }

    public boolean isLocalContentOptedOut() {
        // Opting out of tracking makes local content count as opted out even when the flag itself
        // is false.
        return localContentOptedOut || trackingStatusRef.get() == BranchTrackingStatus.OPTED_OUT;
    }

    public boolean isBundleDownloadDisabled() {
        return bundleDownloadDisabled;
    }

    public boolean isAnalyticsEnabled() {
        return analyticsEnabled;
    }

    public boolean isLoggingEnabled() {
        return loggingEnabled;
    }

    public boolean isQueryLoggingDisabled() {
        return queryLoggingDisabled;
    }

    public AppDataOverrideStore getOverrideStore() {
        return overrideStore;
    }

    public IBranchShortcutHandler getShortcutHandler() {
        return shortcutHandler;
    }

    // ----- Service addresses -----

    private static String apiUrl() {
        // The property, when set, wins over the default base address.
        return System.getProperty(API_URL_PROPERTY, DEFAULT_API_URL);
    }

    public String getSearchUrl() {
        // Each endpoint is the base address plus a fixed path, so with the property set to a base
        // B this returns B followed by "/v1/search".
        return apiUrl() + "/v1/search";
    }

    public String getAutosuggestUrl() {
        return apiUrl() + "/v1/autosuggest";
    }

    public String getHintsUrl() {
        return apiUrl() + "/v1/queryhint";
    }

    public String getZeroStateUrl() {
        return apiUrl() + "/v2/zero-state-links";
    }

    public String getPingUrl() {
        return apiUrl() + "/v1/ping";
    }

    public String getAppStoreSearchUrl() {
        return apiUrl() + "/v1/appstore/search";
    }

    public String getServiceEnabledUrl() {
        return apiUrl() + "/v1/enabled";
    }

    /** Where local content bundles are asked for. */
    public String getBaseUrl() {
        return apiUrl() + "/v1/bundle";
    }

    /** Where analytics are posted. */
    public String getApiKey() {
        return apiUrl() + "/v1/analytics";
    }

    // ----- Request bodies -----

    /** The configuration's part of a request body. */
    public void addConfigurationJson(JSONObject json, Context context, KBranchRemoteConfiguration remote) {
        // Delegates to addConfiguration with the same arguments.
        addConfiguration(json, context, remote);
    }

    public void addConfiguration(JSONObject json, Context context, KBranchRemoteConfiguration remote) {
        try {
            // putOpt does nothing for a null value, so a key or country not yet known is left out
            // of the body instead of being sent as null.
            json.putOpt(JsonKey.BranchKey.toString(), branchKey);
            json.putOpt(JsonKey.Country.toString(), country);
            json.putOpt(JsonKey.PackageName.toString(), context.getPackageName());
            // The advertising id is sent only when opted in, and even then it is left out while it
            // is unknown or empty, because getAdvertisingId returns null and putOpt skips it.
            if (trackingStatusRef.get() == BranchTrackingStatus.OPTED_IN) json.putOpt(JsonKey.Gaid.toString(), getAdvertisingId());
            // remote may be null, in which case no device id is added.
            if (remote != null) json.putOpt("sdk_device_id", remote.getSdkDeviceId());
        } catch (JSONException e) {
            SdkLog.logException("BranchConfiguration.addConfiguration", e);
        }
    }

    public void addDiagnostics(JSONObject json, Context context, KBranchRemoteConfiguration remote) {
        try {
            JSONObject config = new JSONObject();
            // name() writes the constant's name, OPTED_IN or OPTED_OUT, not its sqlValue.
            config.put("tracking_status", trackingStatusRef.get().name());
            config.put("local_disabled", localDisabled);
            config.put("local_content_opted_out", isLocalContentOptedOut());
            // Only whether an id exists is reported, never the id itself.
            config.put("has_gaid", !TextUtils.isEmpty(gaid));
            // The diagnostics are nested under config_info rather than added at the top level of
            // the body.
            json.put("config_info", config);
        } catch (JSONException e) {
            SdkLog.logException("BranchConfiguration.addDiagnostics", e);
        }
    }

    /** The configuration's values for bindings. */
    public void putParams(JSONObject json, Context context, KBranchRemoteConfiguration remote) {
        try {
            // Uses the same three names as the request body, but the advertising id and the device
            // id are never included here.
            json.putOpt(ConfigKey.BranchKey.toString(), branchKey);
            json.putOpt(ConfigKey.Country.toString(), country);
            json.putOpt(ConfigKey.PackageName.toString(), context.getPackageName());
        } catch (JSONException e) {
            SdkLog.logException("BranchConfiguration.putParams", e);
        }
    }
}
