package io.branch.search;

import androidx.annotation.NonNull;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A query offered to the user, such as a hint or a suggestion: an entity that is only its text.
 * Its text is what {@link #toString()} gives.
 */
public abstract class QueryTextEntity extends AnalyticsEntity {
    private final String field;
    private final String text;

    QueryTextEntity(@NonNull String apiName, String field, String text, String requestId, int resultId) {
        super(apiName, requestId, resultId);
        this.field = field;
        this.text = text;
    }

    /** The analytics fields the entity reports with every event. */
    JSONObject toEventJson() {
        JSONObject body = new JSONObject();
        try {
            body.put(field, text);
            body.put("request_id", getRequestId());
            body.put("result_id", getResultId());
            body.put("analytics_window_id", getSessionId());
        } catch (JSONException e) {
            SdkLog.logException("QueryTextEntity.toEventJson", e);
        }
        return body;
    }

    @Override
    public JSONObject getClickJson() {
        return toEventJson();
    }

    @Override
    public JSONObject getImpressionJson() {
        return toEventJson();
    }

    @Override
    public JSONObject getParseJson() {
        return toEventJson();
    }

    @Override
    public JSONObject getRemovalJson(@NonNull String reason) {
        JSONObject body = toEventJson();
        try {
            body.put("reason", reason);
        } catch (JSONException e) {
            SdkLog.logException("QueryTextEntity.getRemovalJson", e);
        }
        return body;
    }

    @Override
    public UnifiedEntityRow prepareUnifiedEntity() {
        return new UnifiedEntityRow(requestId, resultId, null, null, null, null, System.currentTimeMillis());
    }

    @NonNull
    @Override
    public String toString() {
        return text;
    }
}
