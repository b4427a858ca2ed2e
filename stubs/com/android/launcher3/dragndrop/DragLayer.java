/*
 * Stand-in for the Launcher3 host (com.android.launcher3), which no registry serves: the plain
 * behaviour of the members this project calls, no more.
 */
package com.android.launcher3.dragndrop;

import android.content.Context;
import android.util.AttributeSet;

import com.android.launcher3.views.BaseDragLayer;

/** The launcher's root view. */
public class DragLayer extends BaseDragLayer {
    public DragLayer(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
