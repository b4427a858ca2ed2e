/*
 * Lays out a card's results in a single horizontally scrolling row instead of a grid. It has no
 * title, no icon and no child layout of its own. Binding installs a new SearchGridAdapter for this
 * card on the card's RecyclerView and pairs it with a horizontal linear layout manager. The
 * adapter is kept in a protected field that subclasses can reach.
 */
package com.telmera.generalsearch.search.factory;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.launcher3.R;
import com.telmera.generalsearch.search.adapter.SearchGridAdapter;

public class HorizontalCardItem extends AbstractCardItem {
    /**
     * This is replaced by a fresh adapter on every bindCardView call, so it only refers to the
     * most recent binding.
     */
    protected SearchGridAdapter mAdapter;

    public HorizontalCardItem(Context context) {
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

    /**
     * A null title is returned because this layout shows no title row.
     */
    @Override
    public String getTitleName() {
        return null;
    }

    @Override
    public int getType() {
        return 0;
    }

    @Override
    public View inflateCardChildView(ViewGroup parent) {
        return null;
    }

    @Override
    public void bindCardChildView(View view, int position) {

    }

    @Override
    public int getSpanSize() {
        return 0;
    }

    @Override
    public int getTitleIconResourceId() {
        return 0;
    }

    @Override
    public View inflateCardView() {
        // The view is inflated without a parent, so its root layout parameters are not resolved
        // until it is attached.
        return mLayoutInflater.inflate(R.layout.search_card_auto_suggest_view, null, false);
    }

    @Override
    public void bindCardView(View view) {
        RecyclerView mRecyclerView = (RecyclerView) view.findViewById(R.id.card_recycler_view);
        mAdapter = new SearchGridAdapter(mContext, this);
        mRecyclerView.setAdapter(mAdapter);
        mRecyclerView.setLayoutManager(getGridLayoutManager());
        // The refresh comes after the adapter and the layout manager are set, so the first pass
        // draws the current items.
        mAdapter.notifyDataSetChanged();
    }

    /**
     * The method name is inherited, but this override returns a plain horizontal
     * LinearLayoutManager with no grid spans.
     */
    @Override
    public LinearLayoutManager getGridLayoutManager() {
        LinearLayoutManager layoutManager = new LinearLayoutManager(mContext);
        layoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        return layoutManager;
    }
}
