package io.branch.search;

import org.json.JSONObject;

/**
 * What the SDK's network interceptors report to: errors, and events for the analytics queue.
 */
public interface BranchSearchApi {
    void logError(String debugKey, String message, Throwable throwable);

    /** Queues an analytics event. */
    default void logEvent(String type, JSONObject envelope, boolean isInternalEvent) {
        addToQueue(type, envelope, isInternalEvent);
    }

    /** Queues an analytics event. */
    default void addToQueue(String type, JSONObject envelope, boolean isInternalEvent) {
        logEvent(type, envelope, isInternalEvent);
    }
}
