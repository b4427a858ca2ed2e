/*
 * Stand-in for the Launcher3 host (com.android.launcher3), which no registry serves: the plain
 * behaviour of the members this project calls, no more.
 */
package com.android.launcher3.uioverrides;

import android.content.Context;

import java.util.ArrayList;

/**
 * Whether the wallpaper wants dark text and theme. The stand-in has no wallpaper to read colours
 * from (the Android runtime here cannot load WallpaperManager), so it is light and never changes.
 */
public class WallpaperColorInfo {
    private static WallpaperColorInfo sInstance;

    private final ArrayList<OnChangeListener> mListeners = new ArrayList<>();

    /** Told when the wallpaper's colours change. */
    public interface OnChangeListener {
        void onExtractedColorsChanged(WallpaperColorInfo wallpaperColorInfo);
    }

    public static synchronized WallpaperColorInfo getInstance(Context context) {
        if (sInstance == null) sInstance = new WallpaperColorInfo();
        return sInstance;
    }

    public boolean isDark() {
        return false;
    }

    public void addOnChangeListener(OnChangeListener listener) {
        mListeners.add(listener);
    }

    public void removeOnChangeListener(OnChangeListener listener) {
        mListeners.remove(listener);
    }
}
