/*
 * Stand-in for the Launcher3 host (com.android.launcher3), which no registry serves: the plain
 * behaviour of the members this project calls, no more.
 */
package com.android.launcher3.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.Property;
import android.view.View;

/** The dark sheet behind all apps, with a drag handle at its top edge. */
public class ScrimView extends View {
    public static final Property<ScrimView, Integer> DRAG_HANDLE_ALPHA =
            new Property<ScrimView, Integer>(Integer.class, "dragHandleAlpha") {
                @Override
                public Integer get(ScrimView view) {
                    return view.mDragHandleAlpha;
                }

                @Override
                public void set(ScrimView view, Integer value) {
                    view.setDragHandleAlpha(value);
                }
            };

    private static final int MAX_SCRIM_ALPHA = 0xB0;
    private final Paint mHandlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private float mProgress = 1f;
    private int mDragHandleAlpha = 255;

    public ScrimView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mHandlePaint.setColor(Color.WHITE);
    }

    /** Progress 1 is the home screen (no scrim), 0 all apps (full scrim). */
    public void setProgress(float progress, float hotseatProgress) {
        mProgress = progress;
        invalidate();
    }

    public float getProgress() {
        return mProgress;
    }

    public void setDragHandleAlpha(int alpha) {
        mDragHandleAlpha = alpha;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int alpha = Math.round((1f - mProgress) * MAX_SCRIM_ALPHA);
        canvas.drawColor(Color.argb(alpha, 0, 0, 0));
        if (mDragHandleAlpha > 0) {
            mHandlePaint.setAlpha(mDragHandleAlpha);
            float density = getResources().getDisplayMetrics().density;
            float cx = getWidth() / 2f;
            float top = getHeight() - 72 * density;
            canvas.drawRoundRect(cx - 18 * density, top, cx + 18 * density, top + 4 * density,
                    2 * density, 2 * density, mHandlePaint);
        }
    }
}
