/*
 * Stand-in for the Launcher3 host (com.android.launcher3), which no registry serves: the plain
 * behaviour of the members this project calls, no more.
 */
package com.android.launcher3;

/** A state of the launcher: the home screen or all apps. */
public class LauncherState {
    public static final int HOTSEAT_ICONS = 1 << 0;
    public static final int HOTSEAT_SEARCH_BOX = 1 << 1;
    public static final int ALL_APPS_HEADER = 1 << 2;
    public static final int ALL_APPS_HEADER_EXTRA = 1 << 3;
    public static final int ALL_APPS_CONTENT = 1 << 4;
    public static final int VERTICAL_SWIPE_INDICATOR = 1 << 5;

    public static final LauncherState NORMAL = new LauncherState(0,
            HOTSEAT_ICONS | HOTSEAT_SEARCH_BOX | VERTICAL_SWIPE_INDICATOR, 1f);
    public static final LauncherState ALL_APPS = new LauncherState(1,
            ALL_APPS_HEADER | ALL_APPS_HEADER_EXTRA | ALL_APPS_CONTENT, 0f);

    public final int ordinal;
    private final int mVisibleElements;
    private final float mVerticalProgress;

    protected LauncherState(int ordinal, int visibleElements, float verticalProgress) {
        this.ordinal = ordinal;
        mVisibleElements = visibleElements;
        mVerticalProgress = verticalProgress;
    }

    public int getVisibleElements(Launcher launcher) {
        return mVisibleElements;
    }

    /** 1 leaves all apps below the screen, 0 shows it in full. */
    public float getVerticalProgress(Launcher launcher) {
        return mVerticalProgress;
    }
}
