/*
 * Card listing contacts in a grid, each row showing a square photo and a display name. Whether the
 * card is enabled comes from the "key_con" preference, with a resource bool as the default. It
 * starts collapsed, so at most ITEM_LIMIT contacts show until it is expanded. The expand control
 * appears only when there are more than ITEM_LIMIT contacts. Each child takes 2 grid spans and
 * carries its ContactBean as the tag for the shared click handler.
 */
package com.telmera.generalsearch.search.factory;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.launcher3.R;
import com.android.launcher3.Utilities;
import com.telmera.generalsearch.search.SearchItemClickHandler;
import com.telmera.generalsearch.search.adapter.SearchAdapterItem;
import com.telmera.generalsearch.search.bean.ContactBean;
import com.telmera.generalsearch.search.view.RoundImageView;

public class ContactCardItem extends VerticalCardItem {

    public ContactCardItem(Context context){
        super(context);
    }

    @Override
    public boolean isSwitchOn() {
        return Utilities.getPrefs(mContext).getBoolean("key_con", mContext.getResources().getBoolean(R.bool.allow_search_contact));
    }

    @Override
    public boolean isShowExpandView() {
        // A list of exactly 4 contacts fits the collapsed card, so it gets no expand control.
        return mSearchAdapterItems.size() > AbstractCardItem.ITEM_LIMIT;
    }

    @Override
    public int getTitleIconResourceId() {
        return R.drawable.ic_contacts;
    }

    @Override
    public String getTitleName() {
        return mContext.getString(R.string.search_contact_title);
    }

    @Override
    public View inflateCardChildView(ViewGroup parent) {
        return mLayoutInflater.inflate(R.layout.search_contact_item, parent, false);
    }

    @Override
    public void bindCardChildView(View view, int position){
        RoundImageView icon = (RoundImageView) view.findViewById(R.id.search_contact_icon);
        // The photo is forced square at the profile icon size minus drawable padding, whatever
        // size the layout declares.
        icon.getLayoutParams().width = mIconHeight;
        icon.getLayoutParams().height = mIconHeight;
        TextView name = (TextView) view.findViewById(R.id.search_contact_name);
        // position indexes the truncated list from getSearchAdapterItems, not the full contact
        // list.
        ContactBean contactBean = (ContactBean) ((SearchAdapterItem) getSearchAdapterItems().get(position)).getBaseBean();
        name.setText(contactBean.getDisplayName());
        icon.setImageDrawable(contactBean.getContactIcon());
        // The tag is set before the listener, so the bean is in place when the shared handler is
        // attached.
        view.setTag(contactBean);
        view.setOnClickListener(SearchItemClickHandler.INSTANCE);
    }

    @Override
    public int getType() {
        return 4;
    }

    @Override
    public int getSpanSize() {
        // Each contact row takes 2 spans, a quarter of a BranchCardItem row's 8.
        return 2;
    }

}
