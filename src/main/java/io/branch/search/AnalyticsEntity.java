/*
 * Base type for search results and suggestions that can be reported to analytics. Each subclass
 * supplies the click, impression, parse and removal JSON, and this class derives an entity's name
 * and impression id from them. The constructor records the API name, request id and result id, and
 * captures the analytics window id current at that moment. An entity counts as impressionable only
 * when its impression JSON is non-null. The nested Encounter times one viewing: it is created with
 * a visible area, completed once with an end time, and only then turned into JSON.
 */
package io.branch.search;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class AnalyticsEntity {

    /**
     * Name strings used as API names and result kinds. Several share a value, so they can't be
     * told apart by value alone: REMOTE_LINK equals REMOTE_SEARCH_API, and LOCAL_SEARCH_APP equals
     * LOCAL_ZERO_STATE_APP.
     */
    public static final String LOCAL_HINTS_RESULT = "local_hints";
    public static final String REMOTE_HINTS_RESULT = "hints";


    public static final String LOCAL_HINTS_API = "local_hints";
    public static final String REMOTE_HINTS_API = "hints";

    public static final String REMOTE_SEARCH_API = "search";
    public static final String LOCAL_SEARCH_API = "local_search";
    public static final String LOCAL_SEARCH_APP = "app";
    public static final String REMOTE_LINK_GROUP = "remote_app";
    public static final String REMOTE_LINK = "search";
    public static final String LOCAL_SEARCH_LINK = "local_search";

    public static final String LOCAL_ZERO_STATE_API = "zero_state";
    public static final String LOCAL_ZERO_STATE_APP = "app";
    public static final String LOCAL_ZERO_STATE_LINK = "zero_state";
    public static final String REMOTE_ZERO_STATE_API = "remote_zero_state";
    public static final String REMOTE_ZERO_STATE_APP = "remote_app";
    public static final String REMOTE_ZERO_STATE_LINK = "remote_zero_state";

    public static final String APP_STORE_API = "app_store_api";
    public static final String APP_STORE_APP = "app_store_app";

    public static final String AUTOSUGGEST_API = "autosuggest";
    public static final String AUTOSUGGESTION = "autosuggest";

    public String apiName;
    public String requestId;
    public Integer resultId;
    public String sessionId;

    public AnalyticsEntity(@NonNull String apiName,
                    @Nullable String requestId,
                    @Nullable Integer resultId) {
        this.apiName = apiName;
        this.requestId = requestId;
        this.resultId = resultId;
        // Captured once here, so a later window change in BranchAnalytics does not update an
        // existing entity.
        this.sessionId = BranchAnalytics.getAnalyticsWindowId();
    }

    public abstract JSONObject getClickJson();

    public abstract JSONObject getImpressionJson();

    public abstract JSONObject getParseJson();

    public abstract JSONObject getRemovalJson(@NonNull String apiKey);

    public @NonNull String getApiName() {
        return apiName;
    }

    public final @Nullable String getRequestId() {
        return requestId;
    }

    public final @Nullable Integer getResultId() {
        return resultId;
    }

    public @NonNull String getSessionId() {
        return sessionId;
    }

    public @NonNull String getFullAnalyticsEntityName() {
        // Joins the three parts with dots, e.g. search.abc.3; a null request or result id shows up
        // as the text null.
        return apiName + "." + requestId + "." + resultId;
    }

    /**
     * Returns 0 for entities without impression JSON. Equal impression JSON strings give equal
     * ids, but distinct strings can still collide on the hash.
     */
    public int getImpressionId() {
        return impressionable() ? getImpressionJson().toString().hashCode() : 0;
    }

    public boolean impressionable() {
        return (getImpressionJson() != null);
    }

    public abstract @Nullable
    UnifiedEntityRow prepareUnifiedEntity();

    /**
     * Starts timing now for the given visible area; toJson returns data only after the encounter
     * is completed.
     */
    public Encounter initEncounter(float areaVisible) {
        return new Encounter(areaVisible);
    }

    /**
     * A timed instance of the user interacting with an AnalyticsEntity
     * Bookended and stored by a start time and duration on complete.
     */
    public static class Encounter {
        /**
         * Wall-clock milliseconds at creation. duration stays null until complete runs, and
         * isComplete relies on that.
         */
        public final Long startTime;
        public Long duration;
        @Nullable public Float area;

        public Encounter(float area) {
            startTime = System.currentTimeMillis();
            this.area = area;
        }

        /**
         * A second completion is logged and ignored, so the first end time wins. With a start of
         * 1000 and an end of 1450, duration is 450.
         */
        public void complete(long endTime) {
            if (isComplete()) {
                BranchLogger.log("encounter being completed again");
                return;
            }
            duration = endTime - startTime;
        }

        public boolean isComplete() {
            return duration != null;
        }

        /**
         * Returns null before complete has been called, and also returns null if building the
         * object throws.
         */
        public JSONObject toJson() {
            if (!isComplete()) {
                BranchLogger.log("toJson called but isComplete = false");
                return null;
            }

            JSONObject entity = null;
            try {
                entity = new JSONObject()
                        .put("area", area)
                        .put("start_time", startTime)
                        .put("duration", duration);
            } catch (JSONException e) {
                SdkLog.logException("Encounter.toJson", e);
            }
            return entity;
        }
    }
}
