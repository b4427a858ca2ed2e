/*
 * Stand-in for the Launcher3 host (com.android.launcher3), which no registry serves: the plain
 * behaviour of the members this project calls, no more.
 */
package com.android.launcher3;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.TextView;

/** An icon with its title underneath; the item it shows is its tag. */
public class BubbleTextView extends TextView {
    public BubbleTextView(Context context) {
        this(context, null);
    }

    public BubbleTextView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public BubbleTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setGravity(Gravity.CENTER_HORIZONTAL | Gravity.TOP);
        setSingleLine(true);
    }

    public void applyFromApplicationInfo(AppInfo info) {
        applyIconAndLabel(info);
        setTag(info);
    }

    public void applyFromShortcutInfo(ShortcutInfo info) {
        applyIconAndLabel(info);
        setTag(info);
    }

    private void applyIconAndLabel(ItemInfoWithIcon info) {
        if (info.iconBitmap != null) {
            Drawable icon = new BitmapDrawable(getResources(), info.iconBitmap);
            int size = (int) (48 * getResources().getDisplayMetrics().density);
            icon.setBounds(0, 0, size, size);
            setCompoundDrawables(null, icon, null, null);
        }
        setText(info.title);
        setContentDescription(info.title);
    }
}
