/*
 * Stand-in for the Launcher3 host (com.android.launcher3), which no registry serves: the plain
 * behaviour of the members this project calls, no more.
 */
package com.android.launcher3;

import android.graphics.Bitmap;

/** An item shown with a title and an icon. */
public abstract class ItemInfoWithIcon extends ItemInfo {
    public CharSequence title;
    public Bitmap iconBitmap;
}
