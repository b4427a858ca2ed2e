/*
 * Shows matching messages as full-width rows on the vertical card layout, enabled by the "key_sms"
 * preference, which falls back to a resource default. Each row binds a MessageBean's icon, display
 * name and body into a square icon and two text views. The expand icon appears when there are more
 * than four messages.
 */
package com.telmera.generalsearch.search.factory;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.launcher3.R;
import com.android.launcher3.Utilities;
import com.telmera.generalsearch.search.SearchItemClickHandler;
import com.telmera.generalsearch.search.adapter.SearchAdapterItem;
import com.telmera.generalsearch.search.bean.MessageBean;

public class SmsCardItem extends VerticalCardItem {

    public SmsCardItem(Context context) {
        super(context);
    }

    @Override
    public boolean isSwitchOn() {
        return Utilities.getPrefs(mContext)
                .getBoolean("key_sms",
                        mContext.getResources().getBoolean(R.bool.allow_search_sms));
    }

    @Override
    public boolean isShowExpandView() {
        // More than four messages shows the expand icon. For example, 5 show it and 4 do not.
        final int size = mSearchAdapterItems.size();
        if (size > 4) {
            return true;
        }
        return false;
    }

    @Override
    public String getTitleName() {
        return mContext.getString(R.string.search_message_title);
    }

    @Override
    public int getType() {
        return 8;
    }

    @Override
    public View inflateCardChildView(ViewGroup parent) {
        return mLayoutInflater.inflate(R.layout.search_sms_item, parent, false);
    }

    @Override
    public void bindCardChildView(View view, int position) {
        ImageView icon = (ImageView) view.findViewById(R.id.search_sms_icon);
        // Both sides take mIconHeight, so the icon is square.
        icon.getLayoutParams().height = mIconHeight;
        icon.getLayoutParams().width = mIconHeight;
        TextView title = (TextView) view.findViewById(R.id.search_sms_title);
        TextView desc = (TextView) view.findViewById(R.id.search_sms_body);

        SearchAdapterItem item = getSearchAdapterItems().get(position);
        // The cast assumes each item in this card wraps a MessageBean, and the bean is used
        // without a null check.
        MessageBean smsBean = (MessageBean) item.getBaseBean();
        icon.setImageDrawable(smsBean.getSmsIcon());
        title.setText(smsBean.getDispalyName());
        // The full body is set as returned. Any shortening depends on the item layout.
        desc.setText(smsBean.getBody());

        view.setTag(smsBean);
        view.setOnClickListener(SearchItemClickHandler.INSTANCE);
    }

    /**
     * A span of 8 matches the full 8-column grid, giving one message per row.
     */
    @Override
    public int getSpanSize() {
        return 8;
    }

    @Override
    public int getTitleIconResourceId() {
        return R.drawable.ic_messages;
    }
}
