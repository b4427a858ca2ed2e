/*
 * Stand-in for the Launcher3 host (com.android.launcher3), which no registry serves: the plain
 * behaviour of the members this project calls, no more.
 */
package com.android.launcher3;

import android.graphics.Rect;

/** A view that takes the window insets from its parent. */
public interface Insettable {
    void setInsets(Rect insets);
}
