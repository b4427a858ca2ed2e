/*
 * Lists matching files as a grid card on the vertical card layout. The card is enabled by the
 * "key_file" preference, which falls back to a resource default. It shows its expand icon once
 * there are more than four results. Each child gets a square icon sized from mIconHeight, the
 * bean's icon resource and its file name.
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
import com.telmera.generalsearch.search.bean.FileBean;

public class FileCardItem extends VerticalCardItem {

    public FileCardItem(Context context) {
        super(context);
    }

    @Override
    public boolean isSwitchOn() {
        return Utilities.getPrefs(mContext)
                .getBoolean("key_file",
                        mContext.getResources().getBoolean(R.bool.allow_search_file));
    }

    /**
     * This compares against the full result list. For example, 5 files show the expand icon, and 4
     * files or none hide it.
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
        return mContext.getString(R.string.search_file_title);
    }

    @Override
    public int getType() {
        return 16;
    }

    @Override
    public View inflateCardChildView(ViewGroup parent) {
        return mLayoutInflater.inflate(R.layout.search_file_item, parent, false);
    }

    @Override
    public void bindCardChildView(View view, int position) {
        ImageView icon = (ImageView) view.findViewById(R.id.search_file_icon);
        // Width and height both take mIconHeight, so the icon is always square whatever the layout
        // file declares.
        icon.getLayoutParams().height = mIconHeight;
        icon.getLayoutParams().width = mIconHeight;
        TextView title = (TextView) view.findViewById(R.id.search_file_name);

        SearchAdapterItem item = getSearchAdapterItems().get(position);
        FileBean fileBean = (FileBean) item.getBaseBean();
        // When the bean is null, nothing is bound. A recycled view then keeps the text, icon, tag
        // and listener from its earlier position.
        if (fileBean != null) {
            int iconResId = fileBean.getImageResource();
            icon.setImageResource(iconResId);

            title.setText(fileBean.getFileName());
            view.setTag(fileBean);
            view.setOnClickListener(SearchItemClickHandler.INSTANCE);
        }
    }

    /**
     * A span of 2 is a quarter of the 8-column grid that VerticalCardItem sets up.
     */
    @Override
    public int getSpanSize() {
        return 2;
    }

    @Override
    public int getTitleIconResourceId() {
        return R.drawable.ic_files;
    }
}
