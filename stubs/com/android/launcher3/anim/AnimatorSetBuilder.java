/*
 * Stand-in for the Launcher3 host (com.android.launcher3), which no registry serves: the plain
 * behaviour of the members this project calls, no more.
 */
package com.android.launcher3.anim;

import android.view.animation.Interpolator;

/** The interpolators a state transition gives its parts: here none, so each part keeps its own. */
public class AnimatorSetBuilder {

    public Interpolator getInterpolator(int animId, Interpolator fallback) {
        return fallback;
    }
}
