/*
 * Stand-in for the Launcher3 host (com.android.launcher3), which no registry serves: the plain
 * behaviour of the members this project calls, no more.
 */
package com.android.launcher3;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

/** A page of cells; each child takes the cells its layout params name. */
public class CellLayout extends ViewGroup {
    private final ShortcutAndWidgetContainer mShortcutsAndWidgets;
    /**
     * The grid starts at 5 by 5 here; Launcher3 takes the column and row counts from the device's
     * grid profile.
     */
    private int mCountX = 5;
    private int mCountY = 5;
    private boolean[][] mOccupied = new boolean[mCountX][mCountY];

    public CellLayout(Context context) {
        this(context, null);
    }

    public CellLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CellLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mShortcutsAndWidgets = new ShortcutAndWidgetContainer(context);
        addView(mShortcutsAndWidgets);
    }

    public ShortcutAndWidgetContainer getShortcutsAndWidgets() {
        return mShortcutsAndWidgets;
    }

    /**
     * Unlike Launcher3, which keeps its children when the grid size changes, this stub also
     * removes every child.
     */
    public void setGridSize(int x, int y) {
        mCountX = x;
        mCountY = y;
        mOccupied = new boolean[mCountX][mCountY];
        mShortcutsAndWidgets.removeAllViews();
        requestLayout();
    }

    public int getCountX() {
        return mCountX;
    }

    public boolean addViewToCellLayout(View child, int index, int childId, LayoutParams params, boolean markCells) {
        // Launcher3 checks only that the origin cell lies on the grid and turns a negative span
        // into the whole row or column. This stub rejects any span that runs past an edge and
        // keeps negative spans as they are.
        if (params.cellX < 0 || params.cellY < 0 || params.cellX + params.cellHSpan > mCountX
                || params.cellY + params.cellVSpan > mCountY) {
            return false;
        }
        child.setId(childId);
        mShortcutsAndWidgets.addView(child, index, params);
        if (markCells) markCells(params, true);
        return true;
    }

    /** Removes the children and frees their cells. */
    public void removeAllItems() {
        mShortcutsAndWidgets.removeAllViews();
        mOccupied = new boolean[mCountX][mCountY];
    }

    private void markCells(LayoutParams lp, boolean value) {
        for (int x = lp.cellX; x < lp.cellX + lp.cellHSpan; x++) {
            for (int y = lp.cellY; y < lp.cellY + lp.cellVSpan; y++) {
                mOccupied[x][y] = value;
            }
        }
    }

    /** Finds the first free area of the span, scanning rows top to bottom. */
    public boolean findCellForSpan(int[] cellXY, int spanX, int spanY) {
        for (int y = 0; y + spanY <= mCountY; y++) {
            for (int x = 0; x + spanX <= mCountX; x++) {
                if (isFree(x, y, spanX, spanY)) {
                    cellXY[0] = x;
                    cellXY[1] = y;
                    return true;
                }
            }
        }
        return false;
    }

    private boolean isFree(int cellX, int cellY, int spanX, int spanY) {
        for (int x = cellX; x < cellX + spanX; x++) {
            for (int y = cellY; y < cellY + spanY; y++) {
                if (mOccupied[x][y]) return false;
            }
        }
        return true;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        setMeasuredDimension(width, height);
        mShortcutsAndWidgets.measure(
                MeasureSpec.makeMeasureSpec(Math.max(0, width - getPaddingLeft() - getPaddingRight()), MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(Math.max(0, height - getPaddingTop() - getPaddingBottom()), MeasureSpec.EXACTLY));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        mShortcutsAndWidgets.layout(getPaddingLeft(), getPaddingTop(),
                getPaddingLeft() + mShortcutsAndWidgets.getMeasuredWidth(),
                getPaddingTop() + mShortcutsAndWidgets.getMeasuredHeight());
    }

    /** Lays each child out on the cells of its params. */
    public class ShortcutAndWidgetContainer extends ViewGroup {
        ShortcutAndWidgetContainer(Context context) {
            super(context);
        }

        private int cellWidth() {
            return getMeasuredWidth() / Math.max(1, mCountX);
        }

        private int cellHeight() {
            return getMeasuredHeight() / Math.max(1, mCountY);
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), MeasureSpec.getSize(heightMeasureSpec));
            for (int i = 0; i < getChildCount(); i++) {
                View child = getChildAt(i);
                CellLayout.LayoutParams lp = (CellLayout.LayoutParams) child.getLayoutParams();
                child.measure(MeasureSpec.makeMeasureSpec(cellWidth() * lp.cellHSpan, MeasureSpec.EXACTLY),
                        MeasureSpec.makeMeasureSpec(cellHeight() * lp.cellVSpan, MeasureSpec.EXACTLY));
            }
        }

        @Override
        protected void onLayout(boolean changed, int l, int t, int r, int b) {
            for (int i = 0; i < getChildCount(); i++) {
                View child = getChildAt(i);
                CellLayout.LayoutParams lp = (CellLayout.LayoutParams) child.getLayoutParams();
                int left = lp.cellX * cellWidth();
                int top = lp.cellY * cellHeight();
                child.layout(left, top, left + child.getMeasuredWidth(), top + child.getMeasuredHeight());
            }
        }
    }

    /** The cells a child takes. */
    public static class LayoutParams extends ViewGroup.MarginLayoutParams {
        public int cellX;
        public int cellY;
        public int cellHSpan;
        public int cellVSpan;
        public boolean canReorder = true;

        public LayoutParams(int cellX, int cellY, int cellHSpan, int cellVSpan) {
            super(MATCH_PARENT, MATCH_PARENT);
            this.cellX = cellX;
            this.cellY = cellY;
            this.cellHSpan = cellHSpan;
            this.cellVSpan = cellVSpan;
        }
    }
}
