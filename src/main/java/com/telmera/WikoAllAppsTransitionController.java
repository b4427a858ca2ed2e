/*
 * Extends the all-apps transition so that the scrim, hotseat alpha, workspace offset and search
 * view alpha all follow the panel's progress. setAlphas decides from the target state's
 * visible-element flags whether the list content, scroll bar, header parts and drag handle are
 * shown.
 */
package com.telmera;

import android.view.animation.Interpolator;

import com.android.launcher3.Launcher;
import com.android.launcher3.LauncherState;
import com.android.launcher3.LauncherStateManager;
import com.android.launcher3.allapps.AllAppsTransitionController;
import com.android.launcher3.anim.AnimatorSetBuilder;
import com.android.launcher3.anim.Interpolators;
import com.android.launcher3.anim.PropertySetter;
import com.android.launcher3.views.ScrimView;

public class WikoAllAppsTransitionController extends AllAppsTransitionController {

    private static final String TAG = WikoAllAppsTransitionController.class.getSimpleName();

    /**
     * Hotseat fading uses only the 0.6 to 1 part of the progress, and the search view uses the 0
     * to 0.6 part.
     */
    private static final float PROGRESS_HOTSEAT_ALPHA_MIN = 0.6f;
    private static final float PROGRESS_HOTSEAT_ALPHA_MAX = 1f;

    private static final float PROGRESS_SEARCH_APPS_ALPHA_MIN = 0f;
    private static final float PROGRESS_SEARCH_APPS_ALPHA_MAX = 0.6f;


    private Interpolator mInterpolatorHotseatAlpha;
    private Interpolator mInterpolatorSearchAppsAlpha;

    public WikoAllAppsTransitionController(Launcher launcher) {
        super(launcher);
        mInterpolatorHotseatAlpha = Interpolators.clampToProgress(Interpolators.LINEAR, PROGRESS_HOTSEAT_ALPHA_MIN, PROGRESS_HOTSEAT_ALPHA_MAX);

        mInterpolatorSearchAppsAlpha = Interpolators.clampToProgress(Interpolators.LINEAR, PROGRESS_SEARCH_APPS_ALPHA_MIN, PROGRESS_SEARCH_APPS_ALPHA_MAX);
    }

    @Override
    public void setProgress(float progress) {
        super.setProgress(progress);

        float shift = mShiftRange * progress;
        // Whenever mShiftRange is nonzero this ratio equals progress, so the later steps run on
        // the same 0 to 1 value.
        float shiftCurrentInterpolation = shift / mShiftRange;

        // shiftCurrentInterpolation will be used for hotseat interpolation
        mScrimView.setProgress(progress, shiftCurrentInterpolation);

        if (mLauncher.getHotseat() != null) {
            // clampToProgress maps values below 0.6 to 0 and values above 1 to 1. Progress 0.8
            // gives alpha 0.5, and anything up to 0.6 makes the hotseat invisible.
            float alpha = mInterpolatorHotseatAlpha.getInterpolation(shiftCurrentInterpolation);
            mLauncher.getHotseat().setAlpha(alpha);
        }

        // Equals -mShiftRange * (1 - progress): a progress of 1 leaves the workspace in place, and
        // 0 moves it up by the full shift range.
        float workspaceY =  -mShiftRange + shift;

        if (mLauncher.getWorkspace() != null) {
            mLauncher.getWorkspace().setTranslationY(workspaceY);
        }

        if (mLauncher.getAppsView() != null && mLauncher.getAppsView().getSearchView() != null) {
            // The alpha falls from 1 to 0 over progress 0 to 0.6; progress 0.3 gives 0.5, and the
            // search view is hidden from 0.6 on.
            float alpha = 1 - mInterpolatorSearchAppsAlpha.getInterpolation(shiftCurrentInterpolation);
            mLauncher.getAppsView().getSearchView().setAlpha(alpha);
        }

    }

    @Override
    public void setAlphas(LauncherState toState, LauncherStateManager.AnimationConfig config,
                          AnimatorSetBuilder builder) {

        // With no config, values are set immediately without animation.
        PropertySetter setter = config == null ? PropertySetter.NO_ANIM_PROPERTY_SETTER
                : config.getPropertySetter(builder);

        int visibleElements = toState.getVisibleElements(mLauncher);
        int headerFlag = visibleElements & 4;
        boolean hasSearchBar = (visibleElements & 8) != 0;

        boolean hasContent = (visibleElements & 0x10) != 0;
        Interpolator allAppsFade = builder.getInterpolator(5, Interpolators.LINEAR);

        // The content and scroll bar share the same fade and are either fully shown or fully
        // hidden.
        setter.setViewAlpha(mAppsView.getContentView(), hasContent ? 1f : 0f, allAppsFade);
        setter.setViewAlpha(mAppsView.getScrollBar(), hasContent ? 1f : 0f, allAppsFade);
        mAppsView.getFloatingHeaderView().setContentVisibility(hasSearchBar, hasContent, setter, allAppsFade);

        // The drag handle is fully opaque (255) or fully transparent (0), depending on a single
        // flag bit.
        setter.setInt(mScrimView, ScrimView.DRAG_HANDLE_ALPHA,
                (visibleElements & 0x20) != 0 ? 255 : 0, Interpolators.LINEAR);
    }
}
