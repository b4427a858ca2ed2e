/*
 * Clips the image to a circle centred in the view, unless rounding is disabled, in which case it
 * draws normally.
 */
package com.telmera.generalsearch.search.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * An image drawn inside a circle, unless rounding is turned off.
 */
public class RoundImageView extends ImageView {
    private final Path mClip = new Path();
    private boolean mRoundDisable;

    public RoundImageView(Context context) {
        this(context, null);
    }

    public RoundImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setRoundDisable(boolean roundDisable) {
        if (mRoundDisable != roundDisable) {
            mRoundDisable = roundDisable;
            // Redraws only when the value changes.
            invalidate();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (mRoundDisable) {
            super.onDraw(canvas);
            return;
        }
        mClip.reset();
        // The radius is half the shorter side: a 120 by 80 view gets a circle of radius 40 centred
        // at (60, 40).
        mClip.addCircle(getWidth() / 2f, getHeight() / 2f, Math.min(getWidth(), getHeight()) / 2f, Path.Direction.CW);
        canvas.save();
        canvas.clipPath(mClip);
        super.onDraw(canvas);
        // Restoring drops the clip so later drawing on the canvas is not cut.
        canvas.restore();
    }
}
