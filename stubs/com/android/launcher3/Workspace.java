/*
 * Stand-in for the Launcher3 host (com.android.launcher3), which no registry serves: the plain
 * behaviour of the members this project calls, no more.
 */
package com.android.launcher3;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import java.util.ArrayList;

/** The home screen pages; the current page is the one shown. */
public class Workspace extends FrameLayout {
    public static final long FIRST_SCREEN_ID = 0;
    public static final long EXTRA_EMPTY_SCREEN_ID = -201;

    private final ArrayList<Long> mScreenOrder = new ArrayList<>();
    private final ArrayList<CellLayout> mPages = new ArrayList<>();
    private int mCurrentPage;
    private LauncherState mState = LauncherState.NORMAL;

    public Workspace(Context context) {
        this(context, null);
    }

    public Workspace(Context context, AttributeSet attrs) {
        super(context, attrs);
        insertNewWorkspaceScreen(FIRST_SCREEN_ID);
    }

    public CellLayout insertNewWorkspaceScreen(long screenId) {
        CellLayout page = new CellLayout(getContext());
        page.setGridSize(4, 5);
        mScreenOrder.add(screenId);
        mPages.add(page);
        addView(page, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        showCurrentPage();
        return page;
    }

    public ArrayList<Long> getScreenOrder() {
        return mScreenOrder;
    }

    public int getCurrentPage() {
        return mCurrentPage;
    }

    public View getPageAt(int index) {
        return mPages.get(index);
    }

    public CellLayout getScreenWithId(long screenId) {
        int index = mScreenOrder.indexOf(screenId);
        return index < 0 ? null : mPages.get(index);
    }

    public void setCurrentPage(int page) {
        mCurrentPage = Math.max(0, Math.min(page, mPages.size() - 1));
        showCurrentPage();
    }

    public void moveToDefaultScreen() {
        setCurrentPage(0);
    }

    public void addExtraEmptyScreen() {
        if (!mScreenOrder.contains(EXTRA_EMPTY_SCREEN_ID)) insertNewWorkspaceScreen(EXTRA_EMPTY_SCREEN_ID);
    }

    /** Gives the extra empty screen a lasting id, one above the highest, and returns it. */
    public long commitExtraEmptyScreen() {
        int index = mScreenOrder.indexOf(EXTRA_EMPTY_SCREEN_ID);
        long newId = FIRST_SCREEN_ID;
        for (long id : mScreenOrder) newId = Math.max(newId, id + 1);
        if (index < 0) {
            insertNewWorkspaceScreen(newId);
        } else {
            mScreenOrder.set(index, newId);
        }
        return newId;
    }

    /** Applies the workspace's own look in the state: shown at home, hidden behind all apps. */
    public void setState(LauncherState state) {
        mState = state;
        setAlpha((state.getVisibleElements(Launcher.getLauncher(getContext())) & LauncherState.HOTSEAT_ICONS) != 0 ? 1f : 0f);
    }

    public LauncherState getState() {
        return mState;
    }

    void removeAllItems() {
        for (CellLayout page : mPages) page.removeAllItems();
    }

    private void showCurrentPage() {
        for (int i = 0; i < mPages.size(); i++) {
            mPages.get(i).setVisibility(i == mCurrentPage ? View.VISIBLE : View.GONE);
        }
    }
}
