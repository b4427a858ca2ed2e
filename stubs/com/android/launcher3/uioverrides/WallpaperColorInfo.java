/*
 * Stand-in for the Launcher3 host (com.android.launcher3), which no registry serves: the plain
 * behaviour of the members this project calls, no more.
 */
package com.android.launcher3.uioverrides;

import android.app.WallpaperColors;
import android.app.WallpaperManager;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;

/** Whether the wallpaper wants dark text and theme, followed as the wallpaper changes. */
public class WallpaperColorInfo implements WallpaperManager.OnColorsChangedListener {
    private static WallpaperColorInfo sInstance;

    private final ArrayList<OnChangeListener> mListeners = new ArrayList<>();
    private final WallpaperManager mWallpaperManager;
    private boolean mIsDark;

    /** Told when the wallpaper's colours change. */
    public interface OnChangeListener {
        void onExtractedColorsChanged(WallpaperColorInfo wallpaperColorInfo);
    }

    private WallpaperColorInfo(Context context) {
        mWallpaperManager = context.getSystemService(WallpaperManager.class);
        if (mWallpaperManager != null) {
            mWallpaperManager.addOnColorsChangedListener(this, new Handler(Looper.getMainLooper()));
            update(mWallpaperManager.getWallpaperColors(WallpaperManager.FLAG_SYSTEM));
        }
    }

    public static synchronized WallpaperColorInfo getInstance(Context context) {
        if (sInstance == null) sInstance = new WallpaperColorInfo(context.getApplicationContext());
        return sInstance;
    }

    private void update(WallpaperColors colors) {
        mIsDark = colors != null && (colors.getColorHints() & WallpaperColors.HINT_SUPPORTS_DARK_THEME) != 0;
    }

    public boolean isDark() {
        return mIsDark;
    }

    @Override
    public void onColorsChanged(WallpaperColors colors, int which) {
        if ((which & WallpaperManager.FLAG_SYSTEM) == 0) return;
        boolean wasDark = mIsDark;
        update(colors);
        if (wasDark != mIsDark) {
            for (OnChangeListener listener : new ArrayList<>(mListeners)) {
                listener.onExtractedColorsChanged(this);
            }
        }
    }

    public void addOnChangeListener(OnChangeListener listener) {
        mListeners.add(listener);
    }

    public void removeOnChangeListener(OnChangeListener listener) {
        mListeners.remove(listener);
    }
}
