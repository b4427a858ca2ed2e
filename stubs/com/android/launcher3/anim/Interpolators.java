/*
 * Stand-in for the Launcher3 host (com.android.launcher3), which no registry serves: the plain
 * behaviour of the members this project calls, no more.
 */
package com.android.launcher3.anim;

import android.view.animation.Interpolator;
import android.view.animation.LinearInterpolator;

/** Interpolators shared by the launcher's transitions. */
public final class Interpolators {
    public static final Interpolator LINEAR = new LinearInterpolator();

    private Interpolators() {
    }

    /** 0 below lowerBound, 1 above upperBound, the interpolator stretched over the range between. */
    public static Interpolator clampToProgress(Interpolator interpolator, float lowerBound, float upperBound) {
        if (upperBound <= lowerBound) {
            throw new IllegalArgumentException("lowerBound must be less than upperBound");
        }
        return t -> {
            if (t < lowerBound) return 0f;
            if (t > upperBound) return 1f;
            return interpolator.getInterpolation((t - lowerBound) / (upperBound - lowerBound));
        };
    }
}
