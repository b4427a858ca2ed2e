package com.telmera.firebase;

import android.content.Context;
import android.os.Bundle;

/**
 * The launcher's analytics events by code, sent through {@link NewFireBaseManager}.
 */
public class FirebaseEvent {
    public static final int OPEN_GENERAL_SEARCH = 1;
    public static final int GENERAL_SEARCH_INPUT = 2;
    public static final int NOTIFICATION_DISPLAY = 4;
    public static final int NOTIFICATION_CLICK = 5;
    public static final int NOTIFICATION_DISMISS = 6;
    public static final int NOTIFICATION_APP_INSTALLED = 7;
    public static final int SEARCH_BRANCH_SWITCH = 8;

    /** The event name of a code, null for an unknown code. */
    static String eventName(int code) {
        switch (code) {
            case OPEN_GENERAL_SEARCH:
                return "open_general_search";
            case GENERAL_SEARCH_INPUT:
                return "general_search_input";
            case NOTIFICATION_DISPLAY:
                return "notification_display";
            case NOTIFICATION_CLICK:
                return "notification_click";
            case NOTIFICATION_DISMISS:
                return "notification_dismiss";
            case NOTIFICATION_APP_INSTALLED:
                return "notification_app_installed";
            case SEARCH_BRANCH_SWITCH:
                return "search_branch_switch";
            default:
                return null;
        }
    }

    /** Sends the event of this code with its parameters (none when null); unknown codes are dropped. */
    public static void logCustomEvent(int code, Context context, Bundle params) {
        String name = eventName(code);
        if (name == null) return;
        NewFireBaseManager.getInstance().sendEvent(name, params == null ? new Bundle() : params, context);
    }
}
