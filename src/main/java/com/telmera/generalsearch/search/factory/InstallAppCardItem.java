/*
 * Shows installed apps as a grid card on the vertical card layout, enabled by the
 * "key_install_app" preference, which falls back to a resource default. Each child is bound from
 * the AppBean at its position with the shared text size and height. The expand icon appears when
 * there are more than four results.
 */
package com.telmera.generalsearch.search.factory;

import android.content.Context;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;

import com.android.launcher3.BubbleTextView;
import com.android.launcher3.R;
import com.android.launcher3.Utilities;
import com.telmera.generalsearch.search.SearchItemClickHandler;
import com.telmera.generalsearch.search.adapter.SearchAdapterItem;
import com.telmera.generalsearch.search.bean.AppBean;

public class InstallAppCardItem extends VerticalCardItem {

    public InstallAppCardItem(Context context) {
        super(context);
    }

    @Override
    public boolean isSwitchOn() {
        return Utilities.getPrefs(mContext)
                .getBoolean("key_install_app",
                        mContext.getResources().getBoolean(R.bool.allow_search_install_app));
    }

    /**
     * More than four results turns on the expand icon. For example, 5 apps show it and 4 do not.
     */
    @Override
    public boolean isShowExpandView() {
        final int size = mSearchAdapterItems.size();
        if (size > 4) {
            return true;
        }
        return false;
    }

    @Override
    public String getTitleName() {
        return mContext.getString(R.string.search_install_app_title);
    }

    @Override
    public int getType() {
        return 2;
    }

    @Override
    public View inflateCardChildView(ViewGroup parent) {
        return mLayoutInflater.inflate(R.layout.search_app_item, parent, false);
    }

    @Override
    public void bindCardChildView(View view, int position) {
        BubbleTextView icon = (BubbleTextView) view.findViewById(R.id.search_app_icon);

        SearchAdapterItem item = getSearchAdapterItems().get(position);
        // The cast assumes each item wraps an AppBean. A different bean type here throws a
        // ClassCastException.
        AppBean appBean = (AppBean) item.getBaseBean();

        icon.applyFromApplicationInfo(appBean.getAppInfo());
        icon.setTextSize(TypedValue.COMPLEX_UNIT_PX, mAppTextSize);
        // Only the height is forced from mAppHeight. The width stays as the item layout defines
        // it.
        icon.getLayoutParams().height = mAppHeight;

        view.setTag(appBean);
        view.setOnClickListener(SearchItemClickHandler.INSTANCE);
    }

    /**
     * A span of 2 is a quarter of the 8-column grid that VerticalCardItem builds.
     */
    @Override
    public int getSpanSize() {
        return 2;
    }

    @Override
    public int getTitleIconResourceId() {
        return R.drawable.ic_install_apps;
    }
}
