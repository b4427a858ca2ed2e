/*
 * Builds the JSON body of a discovery request. toJson stamps the current time and nests any
 * entries of extras under one object, and buildJson then lets the session state and the
 * configuration add their own fields to that same object. createVirtualRequest records the request
 * id and API with the current time.
 */
package io.branch.search;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Base class for discovery requests, builds the JSON body of a request.
 */
public abstract class BranchDiscoveryRequest<T extends BranchDiscoveryRequest<T>> {

    public static final String requestExtraKey = BranchConfiguration.JsonKey.RequestExtra.toString();
    public final Map<String, Object> extras = new HashMap<>();

    public VirtualRequestEntity createVirtualRequest(String requestId, String requestApi) {
        return new VirtualRequestEntity(requestId, System.currentTimeMillis(), requestApi, null, null);
    }

    public synchronized JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            json.putOpt("utc_timestamp", System.currentTimeMillis());
            // An empty extras map adds no nested object at all, so the request-extra key only
            // appears once at least one extra is set.
            if (!extras.keySet().isEmpty()) {
                JSONObject extras = new JSONObject();
                for (String key : this.extras.keySet()) {
                    extras.putOpt(key, this.extras.get(key));
                }
                json.putOpt(requestExtraKey, extras);
            }
        } catch (JSONException e) {
            // On a JSON failure the error is logged and the partly filled object is still
            // returned.
            SdkLog.logException("BranchDiscoveryRequest.toJson", e);
        }
        return json;
    }

    public JSONObject buildJson(Context context, BranchConfiguration config, BranchSessionState sessionState, KBranchRemoteConfiguration remotePortalConfig) {
        JSONObject request = toJson();
        sessionState.addSessionJson(request);
        config.addConfigurationJson(request, context, remotePortalConfig);
        return request;
    }
}
