/*
 * A search bar container whose top margin slides with the all-apps progress. After inflation it
 * sizes itself from the device profile and places the inflated search layout into a one-cell
 * CellLayout. Both setProgress and onFinishInflate cast the layout params, so the parent must be a
 * RelativeLayout.
 */
package com.telmera;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.android.launcher3.CellLayout;
import com.android.launcher3.DeviceProfile;
import com.android.launcher3.Launcher;
import com.android.launcher3.R;
import com.android.launcher3.allapps.search.AllAppsSearchBarController;
import com.telmera.wikoutils.DeviceUtils;
import com.telmera.wikoutils.UiUtils;

public class QSBWiko extends FrameLayout {

    private static final String TAG = QSBWiko.class.getSimpleName();

    private CellLayout mCellLayout;
    private View mTest;
    private Launcher mLauncher;

    public QSBWiko(Context context) {
        this(context, null);
    }

    public QSBWiko(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public QSBWiko(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mLauncher = Launcher.getLauncher(context);
    }

    public final void setProgress(float progress) {
        // The margin is interpolated linearly from full offset to zero. With a 120 px offset,
        // progress 0 gives 120, 0.25 gives 90 and 1 gives 0.
        float progress_translationY = DeviceUtils.getStatusBarHeight(getContext()) + getResources().getDimensionPixelSize(R.dimen.all_apps_qsb_top_margin);
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) getLayoutParams();
        layoutParams.topMargin = (int) ((-progress * progress_translationY) + progress_translationY);
        setLayoutParams(layoutParams);
    }

    public void onAppsUpdated() {
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        mCellLayout = (CellLayout) findViewById(R.id.qsb_celllayout);
        mTest = (View) findViewById(R.id.test);

        // The grid is one cell, so the search layout added below spans getCountX, which is that
        // one column.
        mCellLayout.setGridSize(1, 1);
        View searchContainer = LayoutInflater.from(getContext())
                .inflate(R.layout.qsb_wiko_search_all_apps, mCellLayout, false);
        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) getLayoutParams();
        DeviceProfile grid = mLauncher.getDeviceProfile();

        // In vertical bar layouts the bar fills the height and takes the hotseat bar width;
        // otherwise it fills the width, and its height comes from UiUtils.
        if (grid.isVerticalBarLayout()) {
            lp.height = RelativeLayout.LayoutParams.MATCH_PARENT;
            if (grid.isSeascape()) {
                lp.width = grid.hotseatBarSizePx;
            } else {
                lp.width = grid.hotseatBarSizePx;
            }
        } else {
            lp.width = RelativeLayout.LayoutParams.MATCH_PARENT;
            lp.height = UiUtils.getQSBHeight(grid);
        }

        Rect padding = grid.getHotseatLayoutPadding();
        // The horizontal padding matches the hotseat's so the search field lines up with it; the
        // vertical padding is zero.
        mCellLayout.setPadding(padding.left, 0, padding.right, 0);

        setLayoutParams(lp);
        CellLayout.LayoutParams cellLp =
                new CellLayout.LayoutParams(0, 0, mCellLayout.getCountX(), 1);
        // Reordering is off so the search layout keeps its cell.
        cellLp.canReorder = false;
        mCellLayout.addViewToCellLayout(searchContainer, 0, R.id.search_container_all_apps, cellLp, true);

    }

    /**
     * In vertical bar layouts this returns MATCH_PARENT (-1), not a pixel height.
     */
    public final int getQSBWikoHeight(){
        return getLayoutParams().height;
    }

    public void updateDisplay() {}

    public AllAppsSearchBarController getSearchBarController(){
        return null;
    }

}
