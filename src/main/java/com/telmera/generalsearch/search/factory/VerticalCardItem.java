/*
 * Provides the common card with a header and a grid, which the app, file, contact, setting and
 * message cards extend. bindCardView fills the title icon, title text and expand icon from the
 * subclass's getters. It tags the expand icon with getType for the shared title click listener and
 * installs a SearchGridAdapter for this card. The grid has 8 columns, and a GridSpanSizer built
 * for this card serves as its span lookup. The defaults here turn the card off and give it no
 * title, type, child layout or span, so subclasses override them.
 */
package com.telmera.generalsearch.search.factory;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.launcher3.R;
import com.telmera.generalsearch.search.adapter.SearchGridAdapter;

public class VerticalCardItem extends AbstractCardItem {

    public VerticalCardItem(Context context) {
        super(context);
    }

    @Override
    public boolean isSwitchOn() {
        // The base card reports itself as switched off, so only subclasses that override this
        // count as enabled.
        return false;
    }

    @Override
    public boolean isShowExpandView() {
        return false;
    }

    @Override
    public String getTitleName() {
        return null;
    }

    @Override
    public int getType() {
        return 0;
    }

    @Override
    public View inflateCardView() {
        return mLayoutInflater.inflate(R.layout.search_card_view, null, false);
    }

    @Override
    public View inflateCardChildView(ViewGroup parent) {
        return null;
    }

    @Override
    public void bindCardView(View view) {
        RecyclerView mRecyclerView = (RecyclerView) view.findViewById(R.id.card_recycler_view);
        ImageView titleIcon = (ImageView) view.findViewById(R.id.card_title_icon);
        TextView titleName = (TextView) view.findViewById(R.id.card_title_name);
        ImageView expandIcon = (ImageView) view.findViewById(R.id.card_expand_icon);

        // A new adapter is created on each bind and is not kept in a field, unlike in
        // HorizontalCardItem.
        SearchGridAdapter mAdapter = new SearchGridAdapter(view.getContext(), this);
        mRecyclerView.setAdapter(mAdapter);
        mRecyclerView.setLayoutManager(getGridLayoutManager());

        // The tag carries the card type to the shared click listener, so each subclass needs its
        // own distinct getType value.
        expandIcon.setTag(getType());
        expandIcon.setOnClickListener(getTitleClickListener());
        titleIcon.setImageResource(getTitleIconResourceId());
        titleName.setText(getTitleName());
        expandIcon.setImageResource(getExpandIconResourceId());

        if (isShowExpandView()) {
            expandIcon.setVisibility(View.VISIBLE);
        } else {
            // INVISIBLE rather than GONE keeps the icon's space, so the header layout does not
            // shift between cards.
            expandIcon.setVisibility(View.INVISIBLE);
        }

        // The refresh is issued after the adapter and the grid manager are in place.
        mAdapter.notifyDataSetChanged();
    }

    @Override
    public LinearLayoutManager getGridLayoutManager() {
        // The sizer is built with this card, so it is tied to the card that requested the layout
        // manager.
        GridSpanSizer spanSizer = new GridSpanSizer(this);
        // 8 columns per card row
        GridLayoutManager layoutManager = new GridLayoutManager(this.mContext, 8);
        layoutManager.setSpanSizeLookup(spanSizer);
        return layoutManager;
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
}
