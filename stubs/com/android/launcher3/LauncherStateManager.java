/*
 * Stand-in for the Launcher3 host (com.android.launcher3), which no registry serves: the plain
 * behaviour of the members this project calls, no more.
 */
package com.android.launcher3;

import com.android.launcher3.anim.AnimatorSetBuilder;
import com.android.launcher3.anim.PropertySetter;

/** Moves the launcher between its states. */
public class LauncherStateManager {
    private final Launcher mLauncher;
    private LauncherState mState = LauncherState.NORMAL;

    public LauncherStateManager(Launcher launcher) {
        mLauncher = launcher;
    }

    public LauncherState getState() {
        return mState;
    }

    public void goToState(LauncherState state) {
        mState = state;
        mLauncher.getWorkspace().setState(state);
        mLauncher.getAllAppsController().setState(state);
    }

    /** How a transition runs; here every change applies at once. */
    public static class AnimationConfig {
        public long duration;

        public PropertySetter getPropertySetter(AnimatorSetBuilder builder) {
            return PropertySetter.NO_ANIM_PROPERTY_SETTER;
        }
    }
}
