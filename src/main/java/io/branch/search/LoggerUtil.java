/*
 * Adds one field to an analytics event body; each public method only picks the event name used if
 * that fails. A JSONException is logged under a tag such as LoggerUtil.click followed by the
 * entity's API name and is then swallowed, so the body just lacks that field.
 */
package io.branch.search;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fills the bodies of an entity's analytics events.
 */
public class LoggerUtil {

    public static void addImpressionField(AnalyticsEntity entity, JSONObject body, String key, Object value) {
        put("impression", entity, body, key, value);
    }

    public static void addParseField(AnalyticsEntity entity, JSONObject body, String key, Object value) {
        put("parse", entity, body, key, value);
    }

    public static void addClickField(AnalyticsEntity entity, JSONObject body, String key, Object value) {
        put("click", entity, body, key, value);
    }

    public static void addRemovalField(AnalyticsEntity entity, JSONObject body, String key, Object value) {
        put("removal", entity, body, key, value);
    }

    private static void put(String event, AnalyticsEntity entity, JSONObject body, String key, Object value) {
        try {
            // putOpt skips the field when the key or the value is null, rather than storing a JSON
            // null.
            body.putOpt(key, value);
        } catch (JSONException e) {
            SdkLog.logException("LoggerUtil." + event + "." + entity.getApiName(), e);
        }
    }
}
