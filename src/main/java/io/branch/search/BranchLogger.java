package io.branch.search;

import java.util.Collection;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Debug logging of the analytics, and the helpers that turn its queues and maps into the upload.
 */
public class BranchLogger {
    /** When set, every uploaded analytics payload is logged too. */
    public static boolean debugEnabled = false;

    public static void log(String message) {
        SdkLog.logWithTag("BranchLogger", message);
    }

    public static void logTagged(String tag, String message) {
        SdkLog.logWithTag(tag, message);
    }

    public static void putValue(String tag, JSONObject json, String key, Object value) {
        try {
            json.putOpt(key, value);
        } catch (JSONException e) {
            SdkLog.logException("BranchLogger." + tag, e);
        }
    }

    /** Writes every entry of the maps into out under its key plus the suffix; collections become arrays. */
    public static void putMaps(JSONObject out, Map[] maps, String suffix) throws JSONException {
        for (Map<?, ?> map : maps) {
            for (Map.Entry<?, ?> entry : map.entrySet()) {
                Object value = entry.getValue();
                out.put(entry.getKey() + suffix, value instanceof Collection ? new JSONArray((Collection<?>) value) : value);
            }
        }
    }

    /** Whether any of the queues holds an event. */
    public static boolean hasQueuedEvents(Map<String, ? extends Collection<?>> queues) {
        return !isMapEmpty(queues);
    }

    /** Whether all of the queues are empty. */
    public static boolean isMapEmpty(Map<String, ? extends Collection<?>> queues) {
        for (Collection<?> queue : queues.values()) {
            if (!queue.isEmpty()) return false;
        }
        return true;
    }
}
