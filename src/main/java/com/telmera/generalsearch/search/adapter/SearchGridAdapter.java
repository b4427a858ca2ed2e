/*
 * Lays out the children of one card in a RecyclerView and hands inflation and binding of each
 * child view to the owning AbstractCardItem. The item count comes from the list the card returns
 * from getSearchAdapterItems at construction.
 */
package com.telmera.generalsearch.search.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.telmera.generalsearch.search.factory.AbstractCardItem;

import java.util.ArrayList;

public class SearchGridAdapter extends RecyclerView.Adapter<SearchGridAdapter.ViewHolder> {

    private Context mContext;
    private AbstractCardItem mCardItem;
    public ArrayList<SearchAdapterItem> mGridItems = new ArrayList<SearchAdapterItem>();

    public SearchGridAdapter(Context activityContext,
            AbstractCardItem item) {
        mContext = activityContext;
        mCardItem = item;
        mGridItems = mCardItem.getSearchAdapterItems();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, final int viewType) {
        View view;
        view = mCardItem.inflateCardChildView(parent);
        ViewHolder vh = new ViewHolder(view);
        return vh;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, final int position) {
        mCardItem.bindCardChildView(holder.itemView, position);
    }

    @Override
    public int getItemCount() {
        return mGridItems.size();
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {

        public ViewHolder(View v) {
            super(v);
        }
    }

    /**
     * Returning the position makes every index its own view type, so a holder created for one
     * position is never reused for another.
     */
    @Override
    public int getItemViewType(int position) {
        return position;
    }

}
