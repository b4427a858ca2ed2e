/*
 * Shows frequent contacts as a grid card on the vertical card layout, enabled by the "key_fre_con"
 * preference, which falls back to a resource default. Each child binds a ContactBean's display
 * name and icon into a round image view. The icon is sized square from mIconHeight. The expand
 * icon is never shown.
 */
package com.telmera.generalsearch.search.factory;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.launcher3.R;
import com.android.launcher3.Utilities;
import com.telmera.generalsearch.search.SearchItemClickHandler;
import com.telmera.generalsearch.search.adapter.SearchAdapterItem;
import com.telmera.generalsearch.search.bean.ContactBean;
import com.telmera.generalsearch.search.view.RoundImageView;

public class FrequenctContactCardItem extends VerticalCardItem {

    public FrequenctContactCardItem(Context context) {
        super(context);
    }

    @Override
    public boolean isSwitchOn() {
        return Utilities.getPrefs(mContext)
                .getBoolean("key_fre_con",
                        mContext.getResources().getBoolean(R.bool.allow_frequent_contact));
    }

    /**
     * The card never offers the expand icon, whatever the number of contacts.
     */
    @Override
    public boolean isShowExpandView() {
        return false;
    }

    @Override
    public String getTitleName() {
        return mContext.getString(R.string.frequent_contact_title);
    }

    @Override
    public int getType() {
        return 256;
    }

    @Override
    public View inflateCardChildView(ViewGroup parent) {
        return mLayoutInflater.inflate(R.layout.search_contact_item, parent, false);
    }

    @Override
    public void bindCardChildView(View view, int position) {
        RoundImageView icon = (RoundImageView) view.findViewById(R.id.search_contact_icon);
        // Both dimensions come from mIconHeight, which keeps the round image a square before the
        // drawable is applied.
        icon.getLayoutParams().width = mIconHeight;
        icon.getLayoutParams().height = mIconHeight;
        TextView title = (TextView) view.findViewById(R.id.search_contact_name);

        SearchAdapterItem item = getSearchAdapterItems().get(position);
        // The cast assumes each item in this card wraps a ContactBean, and the bean is used
        // without a null check.
        ContactBean contactBean = (ContactBean) item.getBaseBean();
        title.setText(contactBean.getDisplayName());
        Drawable contactDrawable = contactBean.getContactIcon();
        // Whatever drawable the bean returns is applied directly, including null, which clears the
        // previous image on a recycled view.
        icon.setImageDrawable(contactDrawable);

        view.setTag(contactBean);
        view.setOnClickListener(SearchItemClickHandler.INSTANCE);
    }

    /**
     * A span of 2 is a quarter of the 8-column grid set up in VerticalCardItem.
     */
    @Override
    public int getSpanSize() {
        return 2;
    }

    @Override
    public int getTitleIconResourceId() {
        return R.drawable.ic_contacts;
    }
}
