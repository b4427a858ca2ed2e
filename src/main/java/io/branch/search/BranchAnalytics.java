/*
 * Collects clicks, impressions, failures and queued events in memory while the app is in the
 * foreground, and sends them as one payload when the process moves to the background. trackClick,
 * trackImpression and addToQueue return early while the enabled flag is off. A process lifecycle
 * observer drives the cycle: ON_START sets a fresh random window id. ON_STOP uploads if
 * shouldUpload agrees, counts empty sessions, resets the maps and restores the placeholder window
 * id. Each configuration sync tries to post payloads that were persisted earlier.
 */
package io.branch.search;

import android.text.TextUtils;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.OnLifecycleEvent;
import androidx.lifecycle.ProcessLifecycleOwner;

import io.branch.search.internal.local.appUsage.AppUsageMonitor;

import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/// Branch Search analytics tracker that reports events to the Branch backend and checks config for enabled flag

public class BranchAnalytics implements BranchSearchApi, LifecycleObserver, ConfigListener {

    // maps of impressions, clicks, etc - that need
    // to get served to the backend.
    public final ConcurrentHashMap<String, List<JSONObject>> clicks = new ConcurrentHashMap<>();
    /**
     * Per API name, the set of impression JSON strings, so an identical impression stored twice is
     * kept once.
     */
    public final ConcurrentHashMap<String, Set<String>> impressions = new ConcurrentHashMap<>();
    /**
     * Per tag, the events appended by addToQueue; this is the only map clearMaps can keep.
     */
    public final ConcurrentHashMap<String, ConcurrentLinkedQueue<JSONObject>> eventQueues = new ConcurrentHashMap<>();
    public final ConcurrentHashMap<String, List<String>> stringLists = new ConcurrentHashMap<>();
    public final ConcurrentHashMap<String, List<Long>> longLists = new ConcurrentHashMap<>();
    public final ConcurrentHashMap<String, List<Double>> doubleLists = new ConcurrentHashMap<>();
    public final ConcurrentHashMap<String, List<JSONArray>> arrayLists = new ConcurrentHashMap<>();
    public final ConcurrentHashMap<String, JSONObject> objectMap = new ConcurrentHashMap<>();
    public final ConcurrentHashMap<String, String> stringMap = new ConcurrentHashMap<>();
    public final ConcurrentHashMap<String, Long> longMap = new ConcurrentHashMap<>();
    public final ConcurrentHashMap<String, Double> doubleMap = new ConcurrentHashMap<>();
    public final ConcurrentHashMap<String, JSONArray> arrayMap = new ConcurrentHashMap<>();

     /**
      * The maps that clearMaps clears and that getAnalyticsData writes with no key suffix. clicks
      * and impressions are handled separately.
      */
     public final ConcurrentHashMap<String, ?>[] dataMaps = new ConcurrentHashMap[]{
            eventQueues, stringLists, longLists, doubleLists, arrayLists, objectMap,
            stringMap, longMap, doubleMap, arrayMap};

    /**
     * These locks guard the get, create and put sequences on per-key collections. With the
     * concurrent map alone, two threads could each create a new list for the same key, and one
     * list would overwrite the other. They are static, so all instances share them.
     */
    public final static Object queueLock = new Object();
    public final BranchImpressionTracking impressionTracker;
    // Tags analytics payloads; renewed when the app comes to the foreground
    // and reset when it moves to the background.
    public static String analyticsWindowId = "BRANCH_ANALYTICS_NO_VAL";
    public final static Object lifecycleLock = new Object();
    public final static Object clickLock = new Object();
    public final static Object impressionLock = new Object();

    public final BranchSearchInternal branch;
    public final AnalyticsState store;

    /**
     * Count of consecutive background moves whose session had no clicks, impressions or queued
     * events. It is sent in each payload and returns to 0 after a non-empty session.
     */
    public int emptySessions = 0;
    /**
     * Starts false, so nothing is collected until setEnabled(true).
     */
    public AtomicBoolean enabled = new AtomicBoolean(false);

    public BranchAnalytics(@NonNull BranchSearchInternal branch) {
        this.branch = branch;
        this.store = new AnalyticsState(branch.getContext());
        this.branch.networkState = new ConnectivityMonitor(branch);
        new AppUsageMonitor(branch);
        this.branch.getConfiguration().addConfigListener(this);
        this.impressionTracker = new BranchImpressionTracking(branch);

        // Removing before adding leaves this instance registered once, even if it was already an
        // observer.
        synchronized (lifecycleLock) {
            ProcessLifecycleOwner.get().getLifecycle().removeObserver(this);
            ProcessLifecycleOwner.get().getLifecycle().addObserver(this);
        }
    }

    public void trackImpression(
            @Nullable View view,
            @NonNull AnalyticsEntity entity) {
        // Entities without impression JSON never reach the tracker.
        if (!enabled.get() || !entity.impressionable()) return;
        impressionTracker.track(view, entity);
    }

    public void storeImpression(@NonNull AnalyticsEntity entity) {
        JSONObject impressionJson = entity.getImpressionJson();
        String apiName = entity.getApiName();
        // Impressions are keyed by API name, so one without a name is dropped.
        if (TextUtils.isEmpty(apiName)) return;

        synchronized (impressionLock) {
            Set<String> apiImpressions = impressions.get(apiName);
            if (apiImpressions == null) {
                apiImpressions = new HashSet<>();
            }
            apiImpressions.add(impressionJson.toString());
            // The put matters when the set was just created; for an existing set it stores the
            // same reference again.
            impressions.put(apiName, apiImpressions);
        }
    }

    public void trackClick(@NonNull AnalyticsEntity entity,
                           @NonNull String handler) {
        trackClick(entity, handler, null);
    }

    public void trackClick(@NonNull AnalyticsEntity entity,
                           @NonNull String handler,
                           @Nullable JSONObject extras) {
        if (!enabled.get()) return;
        JSONObject clickJson = entity.getClickJson();
        if (clickJson == null) return;

        BranchLogger.putValue("trackClick", clickJson,"handler", handler);
        if (extras != null) {
            try {
                // Extras flagged isDynamic are replaced by Util.copyDynamic's result and get their
                // id encoded. A missing id throws JSONException, which is logged, and the click is
                // still stored.
                if (extras.optBoolean("isDynamic", false)) {
                    extras = Util.copyDynamic(extras);

                    extras.put("id", Util.encodeId(extras.getString("id")));
                }

                BranchLogger.putValue("trackClick", clickJson, "extras", extras);
            } catch (JSONException e) {
                branch.logError("BranchAnalytics.trackClick", e);
            }
        }

        String apiName = entity.getApiName();
        // The click is stored only under a non-empty API name, although the logging above has
        // already run.
        if (TextUtils.isEmpty(apiName)) return;


        synchronized (clickLock) {
            List<JSONObject> apiClicks = clicks.get(apiName);
            if (apiClicks == null) {
                apiClicks = new LinkedList<>();
            }
            apiClicks.add(clickJson);
            clicks.put(apiName, apiClicks);
        }
    }

    public void trackAutoSuggestClick(@NonNull BranchAutoSuggestion autosuggestion) {
        trackClick(autosuggestion, "auto_suggestion_click");
    }

    /**
     * Out-of-memory errors and malformed stored JSON are logged as failures instead of propagating
     * out of the listener.
     */
    @Override public void onConfigurationSynced(@NonNull BranchConfiguration newConfig) {
        try {
            uploadPersistedData();
        } catch (OutOfMemoryError | JSONException error) {
            branch.logError("BranchAnalytics.onConfigurationSynced", "Failed uploading persisted analytics data", error);
        }
    }


    public void trackHintClick(@NonNull BranchQueryHint queryHint) {
        trackClick(queryHint, "hint_click");
    }

    public void setEnabled(@NonNull Boolean enabled) {
        this.enabled.set(enabled);
        // Disabling counts as an own reset, so everything is discarded, including the event
        // queues.
        if (!this.enabled.get()) {
            reset(true);
        }
    }

    public void persistAnalyticsPayload(@NonNull String payload) {
        store.persistAnalyticsPayload(payload);
    }

    public void logFailure(@NonNull String source, @NonNull String name) {
        SdkLog.logWithTag("BRANCH_FAIL", source + " | " +  name);
        JSONObject json = new JSONObject();
        try {
            json.putOpt("source", source);
            json.putOpt("message", name);
            json.put("timestamp", System.currentTimeMillis());
        } catch (JSONException e) {
            BranchLogger.log(e.getMessage());
        }
        // Appended to the failures queue rather than overriding, so failures accumulate. Like
        // other queued data, they are dropped while disabled.
        addToQueue("failures", json, false);
    }

    @Override
    public void logError(@NonNull String source,
                         @NonNull String message,
                         @NonNull Throwable exception) {
        // For example, source X with message upload failed and an IOException whose message is
        // timeout records upload failed IOException: timeout.
        logFailure(source, message + " " + exception.getClass().getSimpleName() + ": " + exception.getMessage());
    }

    public void logFailure(@NonNull String source, @NonNull Throwable exception) {
        logFailure(source, exception.getClass().getSimpleName() + ": " + exception.getMessage());
    }

     /// Adds data onto an analytics payload. Pass in a tag, and a JSONObject to repeatedly populate an Array value,
     /// or override to store it as the single value for the tag.
    @Override
    public void addToQueue(@NonNull String tag, @NonNull JSONObject object, boolean override) {
        // With override, the object replaces any earlier one for the tag in objectMap. Otherwise
        // it is appended to that tag's queue, which is created on first use.
        if (!enabled.get()) return;
        if (override) {
            objectMap.put(tag, object);
        } else {
            synchronized (queueLock) {
                ConcurrentLinkedQueue<JSONObject> eventQueue = eventQueues.get(tag);
                if (eventQueue == null) {
                    eventQueue = new ConcurrentLinkedQueue<>();
                }
                eventQueue.add(object);
                eventQueues.put(tag, eventQueue);
            }
        }
    }

    public final void sendPayload(JSONObject data) {
        ClickTracker.postAsync(branch.configuration.getApiKey(), data, null,
                RequestChannel.ANALYTICS, branch);
    }

    public interface PayloadCallback {
        void onPayload(JSONObject payload);
    }

    public void reset(boolean ownReset) {
        // Event queues survive only when no upload would happen now and the reset comes from a
        // background move. A reset with ownReset true clears every map.
        boolean retainRetries = !shouldUpload() && !ownReset;
        // Retain the event queues if we're not going to upload data,
        // unless this is our own reset
        impressions.clear();
        clicks.clear();
        clearMaps(retainRetries);
        impressionTracker.reset();
    }

    public boolean trackEvent(AnalyticsEvent event) {
        addToQueue(event.eventName, event.getData(), false);
        // Always returns true. The enabled check happens inside addToQueue, so a disabled tracker
        // drops the event without the warning in AnalyticsEvent.track.
        return true;
    }

     public Boolean isEnabled() {
         return enabled.get();
    }

    public final void clearMaps(boolean retainRetries) {
        for (ConcurrentHashMap map : dataMaps) {
            // The reference comparison picks out eventQueues itself.
            if (!retainRetries || (map != eventQueues)) {
                map.clear();
            }
        }
    }

    public static String getAnalyticsWindowId() {
        return analyticsWindowId;
    }

    public JSONObject getAnalyticsData() {
        JSONObject out = new JSONObject();

        try {
            out.putOpt("timestamp", System.currentTimeMillis());
            out.putOpt("branch_key", branch.configuration.getBranchKey());
            // Outside a foreground window this holds the placeholder value.
            out.putOpt("analytics_window_id", analyticsWindowId);
            out.putOpt("empty_sessions", emptySessions);
            out.putOpt("prev_analytics_window_id", store.getPrevAnalyticsWindowId());
            BranchLogger.putMaps(out, dataMaps, "");
            BranchLogger.putMaps(out, new ConcurrentHashMap[]{clicks}, "_clicks");
            // Impressions pass through the tracker's loadEncounters before being written. If any
            // step throws, a failure entry is added to the partly built object, which is still
            // returned.
            BranchLogger.putMaps(out, new ConcurrentHashMap[]{impressionTracker.loadEncounters(impressions)}, "_impressions");
        } catch (JSONException e) {
            AnalyticsReporter.addFailure(out, "BranchAnalytics.getAnalyticsData",
                    "analytics payload loading failed: " + e.getMessage());
        }
        return out;
    }

    /**
     * Uploads analytics payloads that were persisted earlier, if analytics is enabled
     * and the network is connected.
     */
    public final void uploadPersistedData() throws JSONException {
        // Returns before touching the store unless analytics is enabled and the network is
        // connected.
        if (!enabled.get() || !branch.networkState.isNetworkConnected()) return;

        Set<String> persisted = store.takePersistedPayloads();
        if (persisted.size() == 0) return;

        JSONObject toPost;
        // A single payload is posted as stored. Two or more are wrapped with the branch key and a
        // timestamp: three stored strings become one object whose analytics array holds three
        // entries. A malformed stored string throws JSONException to the caller.
        if (persisted.size() == 1) {
            toPost = new JSONObject((String) persisted.toArray()[0]);
        } else {
            JSONArray payloads = new JSONArray();
            toPost = new JSONObject();
            for (String payload : persisted) {
                payloads.put(new JSONObject(payload));
            }
            toPost.putOpt("branch_key", branch.configuration.getBranchKey());
            toPost.putOpt("timestamp", System.currentTimeMillis());
            toPost.putOpt("analytics", payloads);
        }
        sendPayload(toPost);
    }

    public final boolean hasNoClicksOrImpressions() {
        return clicks.isEmpty() && impressions.isEmpty();
    }

    public final boolean hasNoMapData() {
        return objectMap.isEmpty()
                && stringMap.isEmpty()
                && longMap.isEmpty()
                && doubleMap.isEmpty()
                && arrayMap.isEmpty();
    }

    public boolean shouldUpload() {
        // The remote analytics feature flag can block any upload regardless of what is held.
        if (!branch.remoteConfiguration.getAllFeatures()
                .getAnalytics().isEnabled(branch)) {
            return false;
        }

        boolean hasNoListData = stringLists.isEmpty()
                && longLists.isEmpty()
                && doubleLists.isEmpty()
                && arrayLists.isEmpty();

        // queuesNoise is true when BranchLogger.hasQueuedEvents holds for the queues and every
        // list map is empty. The return then uploads if there are clicks or impressions, if
        // queuesNoise is false, or if any single-value map holds data. With nothing but such
        // queues and empty maps, it returns false.
        boolean queuesNoise = BranchLogger.hasQueuedEvents(eventQueues) && hasNoListData;

        // Upload if there are clicks or impressions, or data other than noise
        return !hasNoClicksOrImpressions() || !queuesNoise || !hasNoMapData();
    }

    /**
     * Session is empty when there are no clicks or impressions and the event queues are empty.
     **/
    public final boolean hasEmptySession() {
        return hasNoClicksOrImpressions() && BranchLogger.isMapEmpty(eventQueues);
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
    public void onMoveToBackground() {
        BranchLogger.log("Moving to background");
        if (enabled.get()) {
            if (shouldUpload()) {
                // Flushing first stores impressions for views still on screen before the payload
                // is built.
                impressionTracker.flushViewed(); // update all app state, make sure viewed Impressions are stored
                AnalyticsReporter.sendAnalytics(getAnalyticsData(), new PayloadCallback() {
                    @Override
                    public void onPayload(JSONObject data) {
                        // Posting is skipped when the configured API key equals this fixed string.
                        if (!branch.getConfiguration().getApiKey().equals("GLOBAL_GARBAGE_STRING_VAL")) {
                            if (BranchLogger.debugEnabled) {
                                BranchLogger.logTagged(analyticsWindowId, data.toString());
                            }
                           ClickTracker.postAsync(branch.configuration.getApiKey(),
                                   data, null, RequestChannel.ANALYTICS, branch);
                        }
                    }
                }, branch, new DateWindow(RequestChannel.randomOffsetMillis));
                // Records the closing window so the next payload reports it as
                // prev_analytics_window_id.
                store.setPrevAnalyticsWindowId(analyticsWindowId);
            }

            // Computed before reset clears the maps. Two empty sessions in a row give 2, and any
            // session with data sets it back to 0.
            emptySessions = hasEmptySession() ? (emptySessions + 1) : 0;
            reset(false);
        } else {
            reset(true);
        }
        branch.networkState.resetTracking();
        // Set after the upload, so data tracked while backgrounded carries the placeholder until
        // the next ON_START.
        analyticsWindowId = "BRANCH_ANALYTICS_NO_VAL";
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_START)
    public void onMoveToForeground() {
        BranchLogger.log("Returning to foreground");
        // Renew the analytics window context
        analyticsWindowId = UUID.randomUUID().toString();
    }
}
