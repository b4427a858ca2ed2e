/*
 * Stand-in for the Launcher3 host (com.android.launcher3), which no registry serves: the plain
 * behaviour of the members this project calls, no more.
 */
package com.android.launcher3.allapps;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Interpolator;
import android.widget.LinearLayout;

import com.android.launcher3.AppInfo;
import com.android.launcher3.BubbleTextView;
import com.android.launcher3.Launcher;
import com.android.launcher3.anim.PropertySetter;

import java.util.List;

/** The header of all apps: the row of predicted apps. */
public class FloatingHeaderView extends LinearLayout {
    /**
     * This stub caps the row at a fixed five icons, whereas the launcher's prediction row shows as
     * many icons as the grid has columns.
     */
    private static final int MAX_PREDICTIONS = 5;
    private final LinearLayout mPredictionRow;

    public FloatingHeaderView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        mPredictionRow = new LinearLayout(context);
        addView(mPredictionRow, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    void setPredictedApps(List<AppInfo> apps) {
        mPredictionRow.removeAllViews();
        for (AppInfo app : apps) {
            if (mPredictionRow.getChildCount() == MAX_PREDICTIONS) break;
            BubbleTextView icon = new BubbleTextView(getContext());
            icon.applyFromApplicationInfo(app);
            icon.setOnClickListener(v -> Launcher.getLauncher(getContext()).startActivitySafely(v, app.intent, app));
            mPredictionRow.addView(icon, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
        }
    }

    public void setContentVisibility(boolean hasHeader, boolean hasContent, PropertySetter setter,
                                     Interpolator fadeInterpolator) {
        mPredictionRow.setVisibility(hasHeader ? View.VISIBLE : View.GONE);
        setter.setViewAlpha(this, hasContent ? 1f : 0f, fadeInterpolator);
    }
}
