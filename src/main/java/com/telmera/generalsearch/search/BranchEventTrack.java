package com.telmera.generalsearch.search;

import android.view.View;

import io.branch.search.AnalyticsEntity;
import io.branch.search.AnalyticsEvent;
import io.branch.search.BranchSearch;

/**
 * The search panel's analytics sent through the search SDK: impressions of its results, and the
 * panel's own events.
 */
public class BranchEventTrack {

    /** A named event with one value. */
    static class CustomEvent extends AnalyticsEvent {
        CustomEvent(String name, Object value) {
            super(name);
            putData("BranchEventTrack", "value", value);
        }
    }

    /** Starts measuring how long the result is seen; nothing before the SDK is started. */
    public static void impressionTrack(View view, AnalyticsEntity entity) {
        BranchSearch search = BranchSearch.getInstance();
        if (search != null && entity != null) search.trackImpressions(view, entity);
    }

    /** Tracks the event; before the SDK is started it waits in the SDK's queue. */
    public static void customTrack(String event, String value) {
        new CustomEvent(event, value).track();
    }

    public static void customTrack(String event, boolean value) {
        new CustomEvent(event, value).track();
    }
}
