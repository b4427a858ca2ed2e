/*
 * Base for named analytics events whose payload is a JSON object stamped with its creation time in
 * milliseconds. Callers add fields with putData, and track hands the event to
 * BranchSearchInternal, logging a warning with the payload when that call returns false.
 */
package io.branch.search;

import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class AnalyticsEvent {
    public String eventName;
    public final JSONObject data = new JSONObject();

    public AnalyticsEvent(@NonNull String eventName) {
        this.eventName = eventName;
        try {
            data.put("timestamp", System.currentTimeMillis());
        } catch (JSONException e) {
            SdkLog.logToBranch(eventName, "failed to pass in timestamp");
        }
    }

    public JSONObject getData() {
        return data;
    }

    public void putData(@NonNull String tag, @NonNull String key, @Nullable Object data) {
        try {
            // A value JSON rejects is logged under the caller's tag and dropped; the rest of the
            // payload is kept.
            this.data.put(key, data);
        } catch (JSONException e) {
            SdkLog.logError(tag,
                    "passed in non json compliant object: " + data + ", for key " + key, e);
        }
    }

    public void track() {
        if (!BranchSearchInternal.trackEvent(this)) {
            Log.w("AnalyticsEvent",
                    "BranchSearch not initialized - unable to track event: " + this.getData().toString());
        }
    }
}
