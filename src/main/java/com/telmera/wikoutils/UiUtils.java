/*
 * View and layout helpers for the launcher. They toggle immersive full-screen flags on an
 * activity's window and work out hotseat, search-bar and swipe heights from a DeviceProfile. They
 * also walk down through single-child view groups and render a view into a white alpha-only
 * bitmap.
 */
package com.telmera.wikoutils;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.LightingColorFilter;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;

import com.android.launcher3.DeviceProfile;

public class UiUtils {
    private static final int SYSTEM_UI_FLAG_LIGHT_NAV_BAR = 0x00000010;

    public static void activateFullScreen(Activity a, boolean activate) {

        int systemUiVisibility = a.getWindow().getDecorView().getSystemUiVisibility();
        int flags = (View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
                View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN |
                View.SYSTEM_UI_FLAG_FULLSCREEN |
                View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);

        if (activate) {
            systemUiVisibility |= flags;
        } else {
            // Clears only these four flags and leaves any others set.
            systemUiVisibility = systemUiVisibility & ~(flags);
        }
        // Writes only when the value changed, which avoids a needless system UI update.
        if (systemUiVisibility != a.getWindow().getDecorView().getSystemUiVisibility()) {
            a.getWindow().getDecorView().setSystemUiVisibility(systemUiVisibility);
        }
    }

    public static int getHotseatHeight(DeviceProfile profile) {
        return profile.hotseatCellHeightPx;
    }

    public static int getQSBHeight(DeviceProfile profile) {
        // Bar size minus both paddings, so a 200 px bar with 40 px and 20 px padding gives 140.
        return profile.hotseatBarSizePx - profile.hotseatBarTopPaddingPx - profile.hotseatBarBottomPaddingPx;
    }

    public static int getOverviewDefaultSwipeHeightWithoutInsetNavBar(DeviceProfile profile) {
        // The text size is truncated before adding, so 140 + 48 + 14.5 gives 202.
        return getQSBHeight(profile) + profile.allAppsIconSizePx + (int) profile.allAppsIconTextSizePx;
    }

    public static ViewGroup getChildViewGroup(ViewGroup parent) {
        // Stops at the first group that has zero or several children or whose only child is not a
        // group, and returns the parent itself if it already fails this test.
        while (parent.getChildCount() == 1 && parent.getChildAt(0) instanceof ViewGroup) {
            parent = (ViewGroup) parent.getChildAt(0);
        }
        return parent;
    }

    public static Bitmap getBitmapFromViewAlpha(View view) {
        // Uses the measured size, so the view must be measured first, and a zero width or height
        // makes createBitmap throw; ALPHA_8 keeps only coverage.
        Bitmap bitmap = Bitmap.createBitmap(view.getMeasuredWidth(), view.getMeasuredHeight(), Bitmap.Config.ALPHA_8);
        Canvas canvas = new Canvas(bitmap);
        Drawable background = view.getBackground();
        if (background != null)
            background.draw(canvas);
        else
            canvas.drawColor(Color.TRANSPARENT);
        view.draw(canvas);
        return changeBitmapColor(bitmap, Color.WHITE);
    }

    /**
     * Change color of a given resource bitmap.
     * @param origBitmap bitmap to recolor, left unchanged
     * @param column color multiplied into the bitmap's pixels
     * @return a mutable recolored copy of the bitmap
     */
    public static Bitmap changeBitmapColor(Bitmap origBitmap, int column) {
        Bitmap bitmap = origBitmap.copy(origBitmap.getConfig(), true);
        Paint paint = new Paint();
        // Multiplies each pixel's RGB by the given color and adds 1 to blue.
        ColorFilter filter = new LightingColorFilter(column, 1);
        paint.setColorFilter(filter);
        Canvas canvas = new Canvas(bitmap);
        // Draws the copy onto itself through the filter, so the caller's bitmap is never changed.
        canvas.drawBitmap(bitmap, 0, 0, paint);
        return bitmap;
    }
}
