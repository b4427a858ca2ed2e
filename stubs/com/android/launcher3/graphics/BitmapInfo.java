/*
 * Stand-in for the Launcher3 host (com.android.launcher3), which no registry serves: the plain
 * behaviour of the members this project calls, no more.
 */
package com.android.launcher3.graphics;

import android.graphics.Bitmap;

/** An icon bitmap. */
public class BitmapInfo {
    public Bitmap icon;

    public BitmapInfo(Bitmap icon) {
        this.icon = icon;
    }
}
