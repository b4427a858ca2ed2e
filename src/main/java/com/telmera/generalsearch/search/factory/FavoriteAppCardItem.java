/*
 * Shows favorite apps as a grid card built on the vertical card layout. The card is enabled by the
 * "key_fav_app" preference, which falls back to a boolean resource when no value is stored. Each
 * child view is bound from the AppBean at its adapter position, sized with the shared text and
 * height values from the base card, and sent to the shared click handler.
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

public class FavoriteAppCardItem extends VerticalCardItem {

    public FavoriteAppCardItem(Context context) {
        super(context);
    }

    /**
     * The resource value is only the default, so a stored preference always overrides it.
     */
    @Override
    public boolean isSwitchOn() {
        return Utilities.getPrefs(mContext)
                .getBoolean("key_fav_app",
                        mContext.getResources().getBoolean(R.bool.allow_favorite_app));
    }

    @Override
    public String getTitleName() {
        return mContext.getString(R.string.favorites_apps_title);
    }

    @Override
    public int getType() {
        return 128;
    }

    @Override
    public View inflateCardChildView(ViewGroup parent) {
        return mLayoutInflater.inflate(R.layout.search_app_item, parent, false);
    }

    @Override
    public void bindCardChildView(View view, int position) {
        BubbleTextView icon = (BubbleTextView) view.findViewById(R.id.search_app_icon);

        // The position indexes getSearchAdapterItems directly, so it must lie within that list.
        // The cast assumes every item in this card wraps an AppBean.
        SearchAdapterItem item = getSearchAdapterItems().get(position);
        AppBean appBean = (AppBean) item.getBaseBean();

        icon.applyFromApplicationInfo(appBean.getAppInfo());
        icon.setTextSize(TypedValue.COMPLEX_UNIT_PX, mAppTextSize);
        icon.getLayoutParams().height = mAppHeight;
        // Unlike the installed-app card, this binding also sets the gap between the icon and its
        // label.
        icon.setCompoundDrawablePadding(view.getContext().getResources().getDimensionPixelSize(R.dimen.search_round_text_margin_top));
        // Setting the tag and the listener on every bind replaces whatever a recycled view carried
        // from its previous position.
        view.setTag(appBean);
        view.setOnClickListener(SearchItemClickHandler.INSTANCE);
    }

    @Override
    public int getSpanSize() {
        return 2;
    }

    @Override
    public int getTitleIconResourceId() {
        return R.drawable.ic_favourite_apps;
    }

    /**
     * The expand icon stays hidden however many favorites there are.
     */
    @Override
    public boolean isShowExpandView() {
        return false;
    }
}
