/*
 * Shows zero results as full-width rows on top of BranchCardItem. The card is always switched on
 * and never shows the expand icon. Each child is bound from the ZeroBean at its position. When the
 * bean holds a local-app result, the row shows the app name and icon and becomes clickable.
 * Otherwise the row is cleared so that no content or click handling carries over from a recycled
 * view.
 */
package com.telmera.generalsearch.search.factory;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.launcher3.R;
import com.telmera.generalsearch.search.SearchItemClickHandler;
import com.telmera.generalsearch.search.adapter.SearchAdapterItem;
import com.telmera.generalsearch.search.bean.ZeroBean;

public class ZeroCardItem extends BranchCardItem {

    public ZeroCardItem(Context context) {
        super(context);
    }

    @Override
    public boolean isSwitchOn() {
        return true;
    }

    @Override
    public boolean isShowExpandView() {
        return false;
    }

    @Override
    public String getTitleName() {
        return mContext.getString(R.string.search_zero_title);
    }

    @Override
    public int getType() {
        return 16384;
    }

    @Override
    public View inflateCardChildView(ViewGroup parent) {
        return mLayoutInflater.inflate(R.layout.search_branch_item, parent, false);
    }

    @Override
    public void bindCardChildView(View view, int position) {
        ImageView icon = (ImageView) view.findViewById(R.id.search_branch_icon);
        // The icon is sized square from mIconHeight before it is filled, in both branches.
        icon.getLayoutParams().height = mIconHeight;
        icon.getLayoutParams().width = mIconHeight;
        ImageView branchRightIcon = (ImageView) view.findViewById(R.id.search_branch_right_icon);
        TextView title = (TextView) view.findViewById(R.id.search_branch_title);
        View leftLayout = view.findViewById(R.id.branch_left_layout);

        SearchAdapterItem item = getSearchAdapterItems().get(position);
        // The cast assumes every item wraps a ZeroBean, and the bean itself is used without a null
        // check.
        ZeroBean zeroBean = (ZeroBean) item.getBaseBean();

        // Only local-app results are bound; otherwise a reused view is cleared of its previous
        // content and listener.
        if (zeroBean.getBranchLocalAppResult() != null) {
            // The left layout and right icon are hidden only in this branch. The cleared branch
            // leaves their visibility as the reused view had it.
            leftLayout.setVisibility(View.GONE);
            branchRightIcon.setVisibility(View.GONE);
            title.setText(zeroBean.getBranchLocalAppResult().getAppName());
            // The result loads its own icon into the view, so any timing of that load is up to the
            // result object.
            zeroBean.getBranchLocalAppResult().loadIconDrawable(icon);

            view.setTag(zeroBean);
            view.setOnClickListener(SearchItemClickHandler.INSTANCE);
        } else {
            title.setText(null);
            icon.setImageDrawable(null);
            view.setTag(null);
            view.setOnClickListener(null);
        }
    }

    /**
     * A span of 8 fills the 8-column grid, so each result gets its own row.
     */
    @Override
    public int getSpanSize() {
        return 8;
    }

    @Override
    public int getTitleIconResourceId() {
        return R.drawable.ic_branch;
    }
}
