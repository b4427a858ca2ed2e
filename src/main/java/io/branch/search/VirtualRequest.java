/*
 * Records, for one discovery request, which entities were returned with extras, which were removed
 * with an event hash, and which were skipped. send logs this as a "virtual_request" event and
 * stores a VirtualRequestEntity with rows for the entities that survived. setRank writes positions
 * into the result extras, and merge folds in another instance's maps. The request id falls back to
 * a random UUID, and a counter that callers may share hands out indexes. The maps are plain
 * HashMaps with no locking.
 */
package io.branch.search;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VirtualRequest {

    public final BranchDiscoveryRequest<?> discoveryRequest;
    public final String tag, sessionTag, pathTag, requestApi, requestId;
    public final AtomicInteger counter;
    public final Map<AnalyticsEntity, JSONObject> resultsByEntity = new HashMap<>();
    public final Map<AnalyticsEntity, String> removalsByEntity = new HashMap<>();
    public final Set<AnalyticsEntity> skippedEntities = new HashSet<>();
    /**
     * Advances on every setRank call, even for entities without a result, so calls for A (result),
     * B (none) and C (result) give A rank 0 and C rank 2.
     */
    public int rank = 0;

    public VirtualRequest(BranchDiscoveryRequest<?> discoveryRequest, String requestApi, String sessionTag, String tag, String requestId) {
        // Each instance built this way gets its own counter starting at 0; pass a shared counter
        // to number entries across instances.
        this(discoveryRequest, requestApi, sessionTag, tag, requestId, createCounter());
    }

    public VirtualRequest(BranchDiscoveryRequest<?> discoveryRequest, String requestApi, String sessionTag, String tag, String requestId, AtomicInteger counter) {
        this.discoveryRequest = discoveryRequest;
        // A null or empty id is replaced by a new UUID.
        this.requestId = TextUtils.isEmpty(requestId) ? generateId() : requestId;
        this.requestApi = requestApi;
        this.sessionTag = sessionTag;
        // A null tag is stored as the literal string "null", as are the tag fields a constructor
        // does not take.
        this.tag = tag == null ? "null" : tag;
        this.pathTag = "null";
        this.counter = counter;
    }

    public VirtualRequest(BranchDiscoveryRequest<?> discoveryRequest, String requestApi, String pathTag, String requestId, AtomicInteger counter) {
        this.discoveryRequest = discoveryRequest;
        this.requestId = TextUtils.isEmpty(requestId) ? generateId() : requestId;
        this.requestApi = requestApi;
        this.pathTag = pathTag;
        this.sessionTag = "null";
        this.tag = "null";
        this.counter = counter;
    }

    public static String generateId() { return UUID.randomUUID().toString(); }

    public static AtomicInteger createCounter() { return new AtomicInteger(0); }

    public void markSkipped(AnalyticsEntity entity) {
        skippedEntities.add(entity);
    }

    public void addRemoval(AnalyticsEntity entity, String eventHash) {
        removalsByEntity.put(entity, eventHash);
    }

    public void addResult(AnalyticsEntity entity, Map<String, String> extras) {
        // Null extras become an empty JSONObject, which toJson treats as having no extras.
        resultsByEntity.put(entity, (extras == null) ? new JSONObject() : new JSONObject(extras));
    }

    public void addResultWithoutExtras(AnalyticsEntity entity) {
        addResult(entity, null);
    }

    public void merge(VirtualRequest virtualRequest) {
        // For equal keys the other request's entries overwrite this one's; rank and counter are
        // not merged.
        resultsByEntity.putAll(virtualRequest.resultsByEntity);
        removalsByEntity.putAll(virtualRequest.removalsByEntity);
        skippedEntities.addAll(virtualRequest.skippedEntities);
    }

    public void setRank(AnalyticsEntity entity) {
        if (!resultsByEntity.containsKey(entity)) {
            rank++;
            return;
        }
        try {
            JSONObject info = resultsByEntity.get(entity);
            info.put("rank", rank);
        } catch (JSONException e) {
            SdkLog.logException("VirtualRequest.deleteAll", e);
        } finally {
            rank++;
        }
    }

    public JSONObject toJson() {
        JSONObject tracking = new JSONObject();
        try {
            tracking.put("request_id", requestId);
            JSONArray removals = new JSONArray();
            for (Map.Entry<AnalyticsEntity, String> removal : removalsByEntity.entrySet()) {
                JSONObject json = removal.getKey().getRemovalJson(removal.getValue());
                // An entity removed without ever being added as a result has a null value here,
                // and org.json's put with null drops the key, so no "extras" appears.
                json.put("extras", resultsByEntity.get(removal.getKey()));
                removals.put(json);
            }
            tracking.put("removals", removals);
            JSONArray results = new JSONArray();
            for (Map.Entry<AnalyticsEntity, JSONObject> result : resultsByEntity.entrySet()) {
                // Removed or skipped entities are left out of results_after, and empty extras are
                // not written.
                if (removalsByEntity.containsKey(result.getKey())) continue;
                if (skippedEntities.contains(result.getKey())) continue;
                JSONObject json = result.getKey().getParseJson();
                if (result.getValue() != null && result.getValue().length() != 0) {
                    json.put("extras", result.getValue());
                }
                results.put(json);
            }
            tracking.put("results_after", results);
        } catch (JSONException e) {
            SdkLog.logException("VirtualRequest.createTrackingJson", e);
        }
        return tracking;
    }

    public void send() {

        // log the tracking json together with the request and its api
        JSONObject json = toJson();
        try {
            // The request body is built afresh, so its utc_timestamp is the time of sending.
            json.putOpt("request", discoveryRequest.toJson());
            json.putOpt("request_api", requestApi);
        } catch (JSONException e) {
            SdkLog.logException("VirtualRequest.endTracking", e);
        }

        BranchSearchInternal.getInstance().logEvent("virtual_request", json, false);

        // Store the virtual request with the entities that were neither removed nor skipped
        VirtualRequestEntity virtualRequest = discoveryRequest.createVirtualRequest(requestId, requestApi);
        // The same filter as results_after: only entities neither removed nor skipped are stored.
        List<UnifiedEntityRow> entities = new ArrayList<>();
        for (AnalyticsEntity entity : resultsByEntity.keySet()) {
            if (removalsByEntity.containsKey(entity)) continue;
            if (skippedEntities.contains(entity)) continue;
            entities.add(entity.prepareUnifiedEntity());
        }

        BranchSearchInternal.getInstance().localInterface.updateResults(virtualRequest, entities);
    }

    public int nextIndex() {
        // Returns the current value and then increments, so successive calls give 0, 1, 2 and so
        // on.
        return counter.getAndAdd(1);
    }
}
