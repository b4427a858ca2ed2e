/*
 * Stand-in for the Launcher3 host (com.android.launcher3), which no registry serves: the plain
 * behaviour of the members this project calls, no more.
 */
package com.android.launcher3;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.view.View;

import com.android.launcher3.views.BaseDragLayer;

/** An activity with a drag layer, that launches apps. */
public abstract class BaseDraggingActivity extends BaseActivity {
    private static final String TAG = "BaseDraggingActivity";

    public abstract BaseDragLayer getDragLayer();

    /** Starts the app in a new task; false when it cannot be started. */
    public boolean startActivitySafely(View v, Intent intent, ItemInfo item) {
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            startActivity(intent);
            return true;
        } catch (ActivityNotFoundException | SecurityException e) {
            Log.e(TAG, "Unable to launch " + intent, e);
            return false;
        }
    }

    public static BaseDraggingActivity fromContext(Context context) {
        return (BaseDraggingActivity) BaseActivity.fromContext(context);
    }
}
