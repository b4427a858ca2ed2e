/*
 * Stand-in for the Launcher3 host (com.android.launcher3), which no registry serves: the plain
 * behaviour of the members this project calls, no more.
 */
package com.android.launcher3.allapps;

import com.android.launcher3.Launcher;
import com.android.launcher3.LauncherState;
import com.android.launcher3.LauncherStateManager.AnimationConfig;
import com.android.launcher3.anim.AnimatorSetBuilder;
import com.android.launcher3.anim.PropertySetter;
import com.android.launcher3.views.ScrimView;

/**
 * Moves the all-apps sheet between the bottom of the screen (progress 1, the home screen) and the
 * top (progress 0, all apps), and shows the parts each state has.
 */
public class AllAppsTransitionController {
    protected final Launcher mLauncher;
    protected AllAppsContainerView mAppsView;
    protected ScrimView mScrimView;
    /** How far the sheet moves: the height of the screen. */
    protected float mShiftRange;
    private float mProgress = 1f;

    public AllAppsTransitionController(Launcher launcher) {
        mLauncher = launcher;
        mShiftRange = launcher.getDeviceProfile().availableHeightPx;
    }

    public void setupViews(AllAppsContainerView appsView, ScrimView scrimView) {
        mAppsView = appsView;
        mScrimView = scrimView;
    }

    public float getProgress() {
        return mProgress;
    }

    public void setProgress(float progress) {
        mProgress = progress;
        mAppsView.setTranslationY(progress * mShiftRange);
    }

    public void setState(LauncherState state) {
        setProgress(state.getVerticalProgress(mLauncher));
        setAlphas(state, null, new AnimatorSetBuilder());
    }

    public void setAlphas(LauncherState toState, AnimationConfig config, AnimatorSetBuilder builder) {
        PropertySetter setter = config == null ? PropertySetter.NO_ANIM_PROPERTY_SETTER
                : config.getPropertySetter(builder);
        boolean hasContent = (toState.getVisibleElements(mLauncher) & LauncherState.ALL_APPS_CONTENT) != 0;
        setter.setViewAlpha(mAppsView, hasContent ? 1f : 0f, null);
    }
}
