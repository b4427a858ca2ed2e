/*
 * Stand-in for the Launcher3 host (com.android.launcher3), which no registry serves: the plain
 * behaviour of the members this project calls, no more.
 */
package com.android.launcher3.views;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import com.android.launcher3.AbstractFloatingView;
import com.android.launcher3.BaseDraggingActivity;
import com.android.launcher3.Insettable;
import com.android.launcher3.util.TouchController;

/**
 * The activity's root: hands the window insets to its children and lets the topmost open panel
 * see the touches before them.
 */
public class BaseDragLayer extends FrameLayout implements Insettable {
    protected final Rect mInsets = new Rect();
    private TouchController mActiveController;

    public BaseDragLayer(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void setInsets(Rect insets) {
        mInsets.set(insets);
        for (int i = 0; i < getChildCount(); i++) applyInsets(getChildAt(i));
    }

    public Rect getInsets() {
        return mInsets;
    }

    private void applyInsets(View child) {
        if (child instanceof Insettable) {
            ((Insettable) child).setInsets(mInsets);
        } else if (child.getLayoutParams() instanceof LayoutParams
                && !((LayoutParams) child.getLayoutParams()).ignoreInsets) {
            LayoutParams lp = (LayoutParams) child.getLayoutParams();
            lp.topMargin = mInsets.top;
            lp.bottomMargin = mInsets.bottom;
            lp.leftMargin = mInsets.left;
            lp.rightMargin = mInsets.right;
            child.setLayoutParams(lp);
        }
    }

    @Override
    public void onViewAdded(View child) {
        super.onViewAdded(child);
        applyInsets(child);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        mActiveController = null;
        AbstractFloatingView topView = AbstractFloatingView.getTopOpenView(BaseDraggingActivity.fromContext(getContext()));
        if (topView != null && topView.onControllerInterceptTouchEvent(ev)) {
            mActiveController = topView;
            return true;
        }
        return super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (mActiveController != null) return mActiveController.onControllerTouchEvent(ev);
        return super.onTouchEvent(ev);
    }

    @Override
    protected FrameLayout.LayoutParams generateDefaultLayoutParams() {
        return new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
    }

    /** Child params; a child with ignoreInsets set is not moved inside the insets. */
    public static class LayoutParams extends FrameLayout.LayoutParams {
        public boolean ignoreInsets = false;

        public LayoutParams(int width, int height) {
            super(width, height);
        }
    }
}
