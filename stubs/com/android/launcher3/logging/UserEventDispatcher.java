/*
 * Stand-in for the Launcher3 host (com.android.launcher3), which no registry serves: the plain
 * behaviour of the members this project calls, no more.
 */
package com.android.launcher3.logging;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.android.launcher3.userevent.nano.LauncherLogProto.LauncherEvent;
import com.android.launcher3.userevent.nano.LauncherLogProto.Target;

import java.util.Arrays;

/** Writes the launcher's user events to the log, with the extras that come with them. */
public class UserEventDispatcher {
    private static final String TAG = "UserEvent";

    public void dispatchMyUserEvent(LauncherEvent event, Intent intent) {
        Bundle extras = intent == null ? null : intent.getExtras();
        Log.d(TAG, "action=" + event.action + " targets=" + Arrays.toString(event.srcTarget)
                + " extras=" + (extras == null ? "{}" : extras.toString()));
    }
}
