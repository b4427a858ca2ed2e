/*
 * Keeps a tracker per view and, per impression id, a list of visibility encounters, both in static
 * maps shared by every instance. track registers views, recordImpression opens a new encounter,
 * updateVisibility raises the latest encounter's visible area, and endEncounter closes it.
 * loadEncounters later turns stored encounters into JSON grouped by request id and hands matching
 * rows to the local interface, while reset and flushViewed end trackers. One lock guards the
 * tracker map and another guards compound updates of the encounter map.
 */
package io.branch.search;

import android.view.View;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BranchImpressionTracking {
    /**
     * A WeakHashMap keyed by view lets a tracker go once its view is no longer referenced
     * elsewhere; it is not thread-safe by itself, so every access in this class holds
     * viewTrackersLock.
     */
    public static Map<View, ImpressionTracker2> viewTrackers = new WeakHashMap<>();
    public static final Object viewTrackersLock = new Object();

    /**
     * Keyed by impression id; loadEncounters looks entries up by the hashCode of each entity's
     * JSON string.
     */
    public static Map<Integer, List<AnalyticsEntity.Encounter>> impressionsById = new ConcurrentHashMap<>();
    public static final Object impressionsLock = new Object();
    public final BranchSearchInternal client;

    public BranchImpressionTracking(BranchSearchInternal client) { this.client = client; }

    /**
     * Returns null when nothing is recorded for the id, otherwise whether the latest encounter
     * reached an area of exactly 1.0, so 0.99 gives false.
     */
    public Boolean isFullyVisible(int impressionId) {
        if (!impressionsById.containsKey(impressionId)) return null;
        List<AnalyticsEntity.Encounter> encounters = impressionsById.get(impressionId);
        if (encounters == null || encounters.isEmpty()) return null;
        return Float.compare(encounters.get(encounters.size() - 1).area, 1F) == 0;
    }

    public ConcurrentHashMap<String, List<JSONObject>> loadEncounters(ConcurrentHashMap<String, Set<String>> entities) {
        ConcurrentHashMap<String, List<JSONObject>> impressions = new ConcurrentHashMap<>();
        for (Map.Entry<String, Set<String>> batch : entities.entrySet()) {
            String requestId = batch.getKey();
            Set<String> requestEntities = batch.getValue();
            List<UnifiedImpressionRow> batchEncounterEntities = new ArrayList<>();
            List<JSONObject> encounterReply = new ArrayList<>();
            for (String entityData : requestEntities) {
                try {
                    JSONObject json = new JSONObject(entityData);
                    List<AnalyticsEntity.Encounter> encounters;
                    synchronized (impressionsLock) {
                        // The list is copied under the lock so that encounters appended later by
                        // recordImpression do not change the list while it is iterated below.
                        encounters = impressionsById.get(entityData.hashCode());
                        if (encounters != null) encounters = new ArrayList<>(encounters);
                    }
                    // Entities with no recorded encounters are left out of the reply entirely.
                    if (encounters == null || encounters.isEmpty()) continue;
                    JSONArray encounterJson = new JSONArray();
                    for (AnalyticsEntity.Encounter encounter : encounters) {
                        if (!encounter.isComplete()) {
                            // close encounters that are still open before logging them
                            encounter.complete(System.currentTimeMillis());
                        }
                        encounterJson.put(encounter.toJson());
                        // Each encounter becomes one row; a missing request_id or result_id makes
                        // getString or getInt throw, which drops this entity from the reply
                        // through the catch below.
                        batchEncounterEntities.add(new UnifiedImpressionRow(
                                json.getString("request_id"),
                                json.getInt("result_id"),
                                json.optString("entity_id"),
                                encounter.area, encounter.startTime, encounter.duration
                        ));
                    }
                    json.put("encounters", encounterJson);
                    encounterReply.add(json);
                } catch (JSONException e) {
                    client.analytics.logFailure("BranchImpressionTracking.loadEncounters", e);
                }
            }
            // Every request id gets an entry, even an empty list, and refreshItems is called once
            // per batch.
            impressions.put(requestId, encounterReply);
            client.localInterface.refreshItems(batchEncounterEntities);
        }
        return impressions;
    }

    /**
     * Tracker values are copied under the lock so endImpression runs without holding it; all
     * encounters are then discarded.
     */
    public void reset() {
        List<ImpressionTracker2> trackers;
        synchronized (viewTrackersLock) {
            trackers = new ArrayList<>(viewTrackers.values());
        }
        for (ImpressionTracker2 tracker : trackers) {
            tracker.endImpression();
        }
        impressionsById.clear();
    }

    /**
     * Only the latest encounter for the id is closed, and only if it is still open.
     */
    public void endEncounter(int impressionId, long endTime) {
        List<AnalyticsEntity.Encounter> encounters = impressionsById.get(impressionId);
        if (encounters == null) return;
        AnalyticsEntity.Encounter latest = encounters.get(encounters.size() - 1);
        if (!latest.isComplete()) {
            latest.complete(endTime);
        }
    }

    public void untrack(View view) {
        synchronized (viewTrackersLock) {
            viewTrackers.remove(view);
        }
    }

    /**
     * A view that is already tracked keeps its tracker and just gets the new entity; otherwise a
     * tracker bound to this instance is created.
     */
    public void track(View view, AnalyticsEntity entity) {
        synchronized (viewTrackersLock) {
            if (viewTrackers.containsKey(view)) {
                viewTrackers.get(view).setEntity(entity);
            } else {
                ImpressionTracker2 tracker = new ImpressionTracker2(view, entity, this);
                viewTrackers.put(view, tracker);
            }
        }
    }

    /**
     * Holding impressionsLock keeps the get and put together so concurrent calls for one id cannot
     * lose an encounter; each call appends a new one, so a repeated impression yields several
     * encounters.
     */
    public void recordImpression(AnalyticsEntity entity, float visibility) {
        synchronized (impressionsLock) {
            client.analytics.storeImpression(entity);
            List<AnalyticsEntity.Encounter> encounters = impressionsById.get(entity.getImpressionId());
            if (encounters == null) encounters = new LinkedList<>();
            encounters.add(entity.initEncounter(visibility));
            impressionsById.put(entity.getImpressionId(), encounters);
        }
    }

    /**
     * The area only rises: with a latest area of 0.5, an update of 0.3 changes nothing and returns
     * false, while 1.0 sets it and returns true; an area already at 1.0 returns false.
     */
    public boolean updateVisibility(int impressionId, float visibility) {
        List<AnalyticsEntity.Encounter> encounters = impressionsById.get(impressionId);
        if (encounters != null) {
            AnalyticsEntity.Encounter latest = encounters.get(encounters.size() - 1);
            if (latest.area < visibility) {
                latest.area = visibility;
                return Float.compare(visibility, 1F) == 0;
            }
        }
        return false;
    }

    /**
     * Ends only those trackers that report an impression.
     */
    public void flushViewed() {
        List<ImpressionTracker2> trackers;
        synchronized (viewTrackersLock) {
            trackers = new ArrayList<>(viewTrackers.values());
        }
        for (ImpressionTracker2 tracker : trackers) {
            if (!tracker.isImpressed()) continue;
            tracker.endImpression();
        }
    }

}
