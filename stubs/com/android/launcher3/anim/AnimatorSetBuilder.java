/*
 * Stand-in for the Launcher3 host (com.android.launcher3), which no registry serves: the plain
 * behaviour of the members this project calls, no more.
 */
package com.android.launcher3.anim;

import android.util.SparseArray;
import android.view.animation.Interpolator;

/** The interpolators a state transition gives its parts. */
public class AnimatorSetBuilder {
    public static final int ANIM_VERTICAL_PROGRESS = 0;
    public static final int ANIM_WORKSPACE_SCALE = 1;
    public static final int ANIM_WORKSPACE_FADE = 2;
    public static final int ANIM_OVERVIEW_SCALE = 3;
    public static final int ANIM_OVERVIEW_FADE = 4;
    public static final int ANIM_ALL_APPS_FADE = 5;

    private final SparseArray<Interpolator> mInterpolators = new SparseArray<>();

    public void setInterpolator(int animId, Interpolator interpolator) {
        mInterpolators.put(animId, interpolator);
    }

    public Interpolator getInterpolator(int animId, Interpolator fallback) {
        return mInterpolators.get(animId, fallback);
    }
}
