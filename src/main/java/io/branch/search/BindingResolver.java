/*
 * Turns binding names into string values for some other component. resolveList splits a
 * comma-separated list and sends each name to resolve, and it fails if any name resolves to null.
 * DefaultBinding handles literals, device and network values, and a set of parameters filled
 * lazily from the BranchSearchInternal singleton. The request-specific subclasses answer their own
 * query and request-id names first and pass every other name to DefaultBinding.
 */
package io.branch.search;

import android.net.NetworkCapabilities;
import android.os.UserManager;
import android.text.TextUtils;

import java.util.Arrays;
import java.util.List;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Used to bind values to some string.
 *
 * The returned value is not promised to be in any particular format.
 */
public abstract class BindingResolver {

    /**
     * Looks up the given binding.
     */
    public abstract String resolve(String binding);

    /**
     * Resolves each binding of a comma-separated list of bindings.
     * Throws if any of them resolves to null.
     */
    public String[] resolveList(String binding) {
        // Null or empty input gives an empty array. Entries are not trimmed, so " gaid" will not
        // match "gaid". String.split drops trailing empty entries, so "c:a,c:b," gives ["a", "b"].
        String[] bindings = TextUtils.isEmpty(binding) ? new String[0] : binding.split(",");
        String[] resolved = new String[bindings.length];
        for (int i = 0, bindingsLength = bindings.length; i < bindingsLength; i++) {
            String resolvedBinding = resolve(bindings[i]);
            // Any null result aborts the whole list. For example, an unknown location makes
            // "user_latitude" resolve to null.
            if (resolvedBinding == null) {
                throw new IllegalStateException("Bound null for: " + bindings[i]);
            }
            resolved[i] = resolvedBinding;
        }
        return resolved;
    }

    /**
     * Resolves a repeated binding. Not supported by default.
     */
    public List<String[]> resolveRepeated(String loopAndBinding) {
        // Every call fails unless a subclass overrides this method, and none of the subclasses
        // shown here do.
        throw new IllegalStateException(getClass().getSimpleName() + " does not " +
                "support repeated bindings");
    }

    /**
     * A binding resolver that only processes some fields on demand, and doesn't support loops.
     */
    public static class DefaultBinding extends BindingResolver {

        /**
         * Lazily cached values.
         */
        public String advertisingId;
        /**
         * latitude and longitude are cached as strings. A zero coordinate is stored as null, so it
         * is fetched again on every lookup.
         */
        public String latitude;
        public String longitude;
        /**
         * Set once registerBindings has copied location and configuration parameters into
         * jsonParams, so that copy runs only once per instance.
         */
        public boolean bindingsRegistered;
        /**
         * Fixed at construction, so later changes to the default config's flags do not affect an
         * existing binding.
         */
        public final boolean debugEnabled;

        /**
         * Filled lazily by registerBindings. resolve falls back to it for names that none of the
         * built-in cases match.
         */
        public final JSONObject jsonParams;

        public DefaultBinding() {
            this.bindingsRegistered = false;
            this.jsonParams = new JSONObject();
            this.debugEnabled = LocalSearchConfigHolder.defaultConfig.hasFlag(LocalSearchConfig.LocalSearchFlag.DEBUG_INFO_IN_LOCAL_RESULT_NAMES);
        }

        static {
            Arrays.asList(
                    "user_id",
                    "debug_mode",
                    "is_connected",
                    "connected_network_types",
                    "is_network_metered",
                    "gaid",
                    "user_latitude",
                    "user_longitude"
            );
        }

        @Override
        public String resolve(String binding) {

            // It's literal
            if (binding.startsWith("c:")) {
                // Literals are checked first and the "c:" prefix is case-sensitive. For example,
                // "c:abc" gives "abc", while "C:abc" falls through to the named cases.
                return binding.substring(2);
            }

            // It's a fast property
            if ("gaid".equalsIgnoreCase(binding)) {
                // The named cases below compare without regard to case, so "GAID" also matches.
                // gaid can return null if the configuration has no advertising id.
                return getAdvertisingId();
            }
            else if ("user_latitude".equalsIgnoreCase(binding)) {
                // Returns null when the stored latitude is exactly zero; see getLatitude.
                return getLatitude();
            }
            else if ("user_longitude".equalsIgnoreCase(binding)) {
                return getLongitude();
            }

            // Get singleton instance
            BranchSearchInternal internal = BranchSearchInternal.getInstance();
            if ("debug_mode".equalsIgnoreCase(binding)) {
                // Returns "1" or "0" from the flag captured in the constructor.
                return debugEnabled ? "1" : "0";
            }
            else if ("user_id".equalsIgnoreCase(binding)) {
                UserManager userManager = (UserManager) internal.getContext().getSystemService("user");
                // Returns the serial number of the profile this process runs under, as a decimal
                // string.
                long serialNumber = userManager.getSerialNumberForUser(android.os.Process.myUserHandle());
                return String.valueOf(serialNumber);
            }

            // Network related information
            ConnectivityMonitor monitor = internal.networkState;
            if ("is_connected".equalsIgnoreCase(binding)) {
                // Boolean network states are encoded as "1" or "0".
                return monitor.isNetworkConnected() ? "1" : "0";
            }
            else if ("is_network_metered".equalsIgnoreCase(binding)) {
                return monitor.isMetered() ? "1" : "0";
            }
            else if ("connected_network_types".equalsIgnoreCase(binding)) {
                StringBuilder sb = new StringBuilder();

                Set<Integer> transportTypes = monitor.getTransportTypes();

                // Only bluetooth, cellular, wifi and ethernet transports are named, and any other
                // transport type is skipped. Names come out in the set's iteration order.
                for (Integer c : transportTypes) {
                    switch (c) {
                        case NetworkCapabilities.TRANSPORT_BLUETOOTH: sb.append("bluetooth,"); break;
                        case NetworkCapabilities.TRANSPORT_CELLULAR: sb.append("cellular,"); break;
                        case NetworkCapabilities.TRANSPORT_WIFI: sb.append("wifi,"); break;
                        case NetworkCapabilities.TRANSPORT_ETHERNET: sb.append("ethernet,"); break;
                    }
                }
                // Removes the trailing comma. For example, wifi plus cellular builds
                // "wifi,cellular," and returns "wifi,cellular". If no transport matched, the
                // result is "".
                if (sb.length() > 0) {
                    return sb.substring(0, sb.length() - 1);
                }
                return sb.toString();
            }

            // Parameters are loaded only when a name falls through every built-in case, so simple
            // lookups never trigger the copy.
            registerBindings();
            if (jsonParams.has(binding)) {
                // A key that is present with a JSON null value resolves to null. A key that is
                // absent from jsonParams reaches the exception below.
                if (jsonParams.isNull(binding)) return null;
                try {
                    return jsonParams.get(binding).toString();
                } catch (JSONException e) {
                    // Will not occur
                }
            }

            // Names outside the built-in cases and jsonParams are treated as errors rather than as
            // empty values.
            throw new IllegalStateException("Unknown binding: " + binding);
        }


        /**
         * If the singleton is not yet initialized, nothing is copied and the flag stays false, so
         * the next call tries again.
         */
        public void registerBindings() {
            BranchSearchInternal internal = BranchSearchInternal.getInstance();
            if (!bindingsRegistered && internal!=null) {
                internal.getLocationState().putParams(this.jsonParams);
                internal.getConfiguration().putParams(
                        this.jsonParams,
                        internal.getContext(),
                        internal.getRemoteConfiguration()
                );
                bindingsRegistered = true;
            }
        }

        public final String getAdvertisingId() {
            // Only a non-null id is effectively cached, and a null result is fetched again on the
            // next call.
            if (advertisingId == null) {
                advertisingId = BranchSearchInternal.getInstance().getConfiguration().getAdvertisingId();
            }
            return advertisingId;
        }

        public final String getLatitude() {
            if (latitude == null) {
                double value = BranchSearchInternal.getInstance().getLocationState().getLatitude();
                // Zero is taken to mean no location and maps to null. Double.compare separates
                // -0.0 from 0, so -0.0 is kept as "-0.0".
                latitude = Double.compare(value, 0) != 0 ? String.valueOf(value) : null;
            }
            return latitude;
        }

        public final String getLongitude() {
            if (longitude == null) {
                double value = BranchSearchInternal.getInstance().getLocationState().getLongitude();
                // Follows the same zero-to-null rule as getLatitude.
                longitude = Double.compare(value, 0) != 0 ? String.valueOf(value) : null;
            }
            return longitude;
        }
    }

    /**
     * Requires a {@link VirtualRequest}.
     */
    public static class RequestIdBinding extends DefaultBinding {

        public final VirtualRequest virtualRequest;

        public RequestIdBinding(VirtualRequest request) {
            this.virtualRequest = request;
        }

        @Override
        public String resolve(String binding) {
            // request_id comes from the wrapped request. Every other name goes through the base
            // resolution.
            if ("request_id".equalsIgnoreCase(binding)) {
                return virtualRequest.requestId;
            }
            return super.resolve(binding);
        }
    }

    /**
     * Requires a {@link VirtualRequest} and a {@link BranchAppStoreRequest}.
     */
    public static class SearchBinding extends DefaultBinding {

        public final BranchAppStoreRequest appStoreRequest;
        public final VirtualRequest virtualRequest;

        public SearchBinding(BranchAppStoreRequest request, VirtualRequest virtualRequest) {
            super();
            this.appStoreRequest = request;
            this.virtualRequest = virtualRequest;
        }

        @Override
        public String resolve(String binding) {
            // These names are checked before the base lookup, so they take precedence over any
            // parameter with the same key.
            if ("user_query".equalsIgnoreCase(binding)) {
                // user_query is the normalized form and user_query_raw is the query as given.
                return appStoreRequest.getNormalizedQuery();
            }
            else if ("user_query_raw".equalsIgnoreCase(binding)) {
                return appStoreRequest.getQuery();
            }
            else if ("request_id".equalsIgnoreCase(binding)) {
                return virtualRequest.requestId;
            }
            return super.resolve(binding);
        }
    }

    /**
     * Requires a {@link VirtualRequest} and a {@link BranchLocalSearchRequest}.
     */
    public static class LocalSearchBinding extends DefaultBinding {

        public final BranchLocalSearchRequest localSearchRequest;
        public final VirtualRequest virtualRequest;

        public LocalSearchBinding(BranchLocalSearchRequest request, VirtualRequest virtualRequest) {
            super();
            this.localSearchRequest = request;
            this.virtualRequest = virtualRequest;
        }

        @Override
        public String resolve(String binding) {
            // Same names as SearchBinding, but the values come from the local search request.
            if ("user_query".equalsIgnoreCase(binding)) {
                return localSearchRequest.getNormalizedQuery();
            }
            else if ("user_query_raw".equalsIgnoreCase(binding)) {
                return localSearchRequest.getQuery();
            }
            else if ("request_id".equalsIgnoreCase(binding)) {
                return virtualRequest.requestId;
            }
            return super.resolve(binding);
        }
    }

    /**
     * Denotes that no binding resolution is required on our end.
     */
    public static class EmptyBinding extends DefaultBinding {}
}
