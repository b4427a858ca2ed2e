/*
 * Stand-in for the Launcher3 host (com.android.launcher3), which no registry serves: the plain
 * behaviour of the members this project calls, no more.
 */
package com.android.launcher3.allapps;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.launcher3.AppInfo;
import com.android.launcher3.BubbleTextView;
import com.android.launcher3.Launcher;
import com.android.launcher3.R;
import com.android.launcher3.util.Themes;

/**
 * The all-apps sheet: the search view at the top (the launcher extension's layout
 * {@code R.layout.qsb_wiko}), the header of predicted apps, and the grid of apps.
 */
public class AllAppsContainerView extends RelativeLayout {
    public static final int NUM_COLUMNS = 5;

    private final AlphabeticalAppsList mApps = new AlphabeticalAppsList();
    private final View mSearchView;
    private final FloatingHeaderView mHeader;
    private final RecyclerView mRecyclerView;
    private final View mScrollBar;

    public AllAppsContainerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mSearchView = LayoutInflater.from(context).inflate(R.layout.qsb_wiko, this, false);
        mSearchView.setId(View.generateViewId());
        addView(mSearchView);

        mHeader = new FloatingHeaderView(context, null);
        mHeader.setId(View.generateViewId());
        LayoutParams headerLp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        headerLp.addRule(BELOW, mSearchView.getId());
        addView(mHeader, headerLp);

        mRecyclerView = new RecyclerView(context);
        mRecyclerView.setLayoutManager(new GridLayoutManager(context, NUM_COLUMNS));
        mRecyclerView.setAdapter(new AppsAdapter());
        LayoutParams listLp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        listLp.addRule(BELOW, mHeader.getId());
        addView(mRecyclerView, listLp);

        mScrollBar = new View(context);
        LayoutParams barLp = new LayoutParams((int) (4 * getResources().getDisplayMetrics().density), LayoutParams.MATCH_PARENT);
        barLp.addRule(ALIGN_PARENT_END);
        barLp.addRule(BELOW, mHeader.getId());
        addView(mScrollBar, barLp);

        mApps.setOnChangeListener(() -> {
            mHeader.setPredictedApps(mApps.getPredictedApps());
            mRecyclerView.getAdapter().notifyDataSetChanged();
        });
        updateAllAppsGradient();
    }

    public AlphabeticalAppsList getApps() {
        return mApps;
    }

    public View getSearchView() {
        return mSearchView;
    }

    public View getContentView() {
        return mRecyclerView;
    }

    /**
     * This scroll bar is a plain 4 dp strip with no behaviour of its own in this stub, unlike
     * Launcher3, whose all-apps scroll bar is a fast scroller that can be dragged to jump through
     * the list.
     */
    public View getScrollBar() {
        return mScrollBar;
    }

    public FloatingHeaderView getFloatingHeaderView() {
        return mHeader;
    }

    /**
     * This stub has a single list, so this always returns it; Launcher3 returns the list of the
     * selected tab when work apps get a tab of their own.
     */
    public RecyclerView getActiveRecyclerView() {
        return mRecyclerView;
    }

    /** Paints the sheet's background for the theme: light, or dark when its main colour is dark. */
    public void updateAllAppsGradient() {
        boolean dark = Themes.getAttrBoolean(getContext(), R.attr.isMainColorDark);
        setBackgroundColor(dark ? Color.rgb(0x20, 0x21, 0x24) : Color.rgb(0xF1, 0xF3, 0xF4));
    }

    private class AppsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            BubbleTextView icon = new BubbleTextView(parent.getContext());
            icon.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    Launcher.getLauncher(parent.getContext()).getDeviceProfile().allAppsCellHeightPx));
            icon.setOnClickListener(v -> {
                AppInfo app = (AppInfo) v.getTag();
                Launcher.getLauncher(v.getContext()).startActivitySafely(v, app.intent, app);
            });
            return new RecyclerView.ViewHolder(icon) {
            };
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            ((BubbleTextView) holder.itemView).applyFromApplicationInfo(mApps.getFilteredApps().get(position));
        }

        @Override
        public int getItemCount() {
            return mApps.getFilteredApps().size();
        }
    }
}
