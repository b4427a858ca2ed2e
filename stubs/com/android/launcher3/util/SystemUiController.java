/*
 * Stand-in for the Launcher3 host (com.android.launcher3), which no registry serves: the plain
 * behaviour of the members this project calls, no more.
 */
package com.android.launcher3.util;

import android.view.View;
import android.view.Window;

/**
 * Keeps one set of system bar flags per UI layer (window, panels, ...); the highest layer that
 * sets any flag decides the status and navigation bar colours.
 */
public class SystemUiController {
    public static final int UI_STATE_BASE_WINDOW = 0;
    public static final int FLAG_LIGHT_NAV = 1 << 0;
    public static final int FLAG_DARK_NAV = 1 << 1;
    public static final int FLAG_LIGHT_STATUS = 1 << 2;
    public static final int FLAG_DARK_STATUS = 1 << 3;

    private final Window mWindow;
    private final int[] mStates = new int[8];

    public SystemUiController(Window window) {
        mWindow = window;
    }

    public void updateUiState(int uiState, boolean isLight) {
        updateUiState(uiState, isLight
                ? (FLAG_LIGHT_STATUS | FLAG_LIGHT_NAV) : (FLAG_DARK_STATUS | FLAG_DARK_NAV));
    }

    public void updateUiState(int uiState, int flags) {
        if (mStates[uiState] == flags) return;
        mStates[uiState] = flags;
        int oldFlags = mWindow.getDecorView().getSystemUiVisibility();
        int newFlags = oldFlags;
        int statusFlags = getBaseSysuiVisibility();
        newFlags = (statusFlags & FLAG_LIGHT_STATUS) != 0
                ? newFlags | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
                : newFlags & ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
        newFlags = (statusFlags & FLAG_LIGHT_NAV) != 0
                ? newFlags | View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR
                : newFlags & ~View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR;
        if (newFlags != oldFlags) {
            mWindow.getDecorView().setSystemUiVisibility(newFlags);
        }
    }

    /** The flags of the highest layer that set any. */
    public int getBaseSysuiVisibility() {
        for (int i = mStates.length - 1; i >= 0; i--) {
            if (mStates[i] != 0) return mStates[i];
        }
        return 0;
    }
}
