/*
 * Stand-in for the Launcher3 host (com.android.launcher3), which no registry serves: the plain
 * behaviour of the members this project calls, no more.
 */
package com.android.launcher3;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.util.DisplayMetrics;

/** Sizes of the launcher's parts, worked out from the display. */
public class DeviceProfile {
    public final int availableWidthPx;
    public final int availableHeightPx;
    public final boolean isLandscape;

    public final int iconSizePx;
    public final int hotseatCellHeightPx;
    public final int hotseatBarSizePx;
    public final int hotseatBarTopPaddingPx;
    public final int hotseatBarBottomPaddingPx;
    public final int hotseatBarSidePaddingPx;

    public final int allAppsIconSizePx;
    public final float allAppsIconTextSizePx;
    public final int allAppsIconDrawablePaddingPx;
    public final int allAppsCellHeightPx;

    public DeviceProfile(Context context) {
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        float density = dm.density;
        availableWidthPx = dm.widthPixels;
        availableHeightPx = dm.heightPixels;
        isLandscape = context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;

        // Fixed multiples of the density here; Launcher3 takes these sizes from its grid profiles.
        iconSizePx = (int) (48 * density);
        allAppsIconSizePx = iconSizePx;
        allAppsIconTextSizePx = 12 * dm.scaledDensity;
        allAppsIconDrawablePaddingPx = (int) (8 * density);
        allAppsCellHeightPx = allAppsIconSizePx + allAppsIconDrawablePaddingPx + (int) (2 * allAppsIconTextSizePx);
        hotseatCellHeightPx = iconSizePx;
        hotseatBarTopPaddingPx = (int) (8 * density);
        hotseatBarBottomPaddingPx = (int) (8 * density);
        hotseatBarSidePaddingPx = (int) (16 * density);
        hotseatBarSizePx = hotseatCellHeightPx + hotseatBarTopPaddingPx + hotseatBarBottomPaddingPx + (int) (48 * density);
    }

    /** In landscape on a phone the hotseat stands at the side. */
    public boolean isVerticalBarLayout() {
        return isLandscape;
    }

    /**
     * Always false in this stub; Launcher3 reports seascape for the vertical bar layout when the
     * display is rotated the other way.
     */
    public boolean isSeascape() {
        return false;
    }

    public Rect getHotseatLayoutPadding() {
        return new Rect(hotseatBarSidePaddingPx, hotseatBarTopPaddingPx, hotseatBarSidePaddingPx, hotseatBarBottomPaddingPx);
    }
}
