/*
 * Shows search results as a vertical list of cards, one per AbstractCardItem taken from the
 * GlobalSearchManager. nofityData copies the manager's current cards in and refreshes the whole
 * list. RecyclerView then asks each position for its view type, which is the card's own type. It
 * creates a view by having a card of that type inflate one, and binds the card at that position
 * into it. The adapter also owns the vertical layout manager the list uses.
 */
package com.telmera.generalsearch.search.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.telmera.generalsearch.search.GlobalSearchManager;
import com.telmera.generalsearch.search.factory.AbstractCardItem;

import java.util.ArrayList;

public class SearchCardAdapter extends RecyclerView.Adapter<SearchCardAdapter.ViewHolder> {

	/**
	 * Card type values; each is a distinct single bit, ranging from 0x2 up to 0x4000.
	 */
	public static final int SEARCH_TYPE_CONTACT = 0x4;
	public static final int SEARCH_TYPE_SMS = 0x8;
	public static final int SEARCH_TYPE_FILE = 0x10;
	public static final int SEARCH_TYPE_SETTING = 0x20;
	public static final int SEARCH_TYPE_BRANCH = 0x40;
	public static final int SEARCH_TYPE_FAVORITE_APP = 0x80;
    public static final int SEARCH_TYPE_FREQUENT_CONTACT = 0x100;
    public static final int SEARCH_TYPE_APPLICATION = 0x2;
    public static final int SEARCH_TYPE_WEB = 0x200;
    public static final int SEARCH_TYPE_DEFAULT_SUGGESTION = 0x400;
    public static final int SEARCH_TYPE_PERMISSION_SUGGESTION = 0x800;
    public static final int SEARCH_TYPE_AUTO_SUGGESTION = 0x1000;
    public static final int SEARCH_TYPE_CARD_DIVIDER = 0x2000;
    public static final int SEARCH_TYPE_ZERO = 0x4000;


	/**
	 * Local snapshot of the manager's cards; only nofityData changes it, so it stays fixed between
	 * refreshes.
	 */
	private ArrayList<AbstractCardItem> mCardItems = new ArrayList<AbstractCardItem>();
    private Context mContext;
    private LinearLayoutManager mLinearLayoutMgr;
    private GlobalSearchManager mGlobalSearchManager;

    public SearchCardAdapter(Context activityContext, GlobalSearchManager manager) {
        mContext = activityContext;
        mGlobalSearchManager = manager;
        mLinearLayoutMgr = new LinearLayoutManager(mContext);
        mLinearLayoutMgr.setOrientation(LinearLayoutManager.VERTICAL);
    }

    public void nofityData() {
        // Clearing before addAll replaces the snapshot instead of appending another copy of
        // earlier cards.
        mCardItems.clear();
        mCardItems.addAll(mGlobalSearchManager.getCardItemList());
        notifyDataSetChanged();
    }

	@Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, final int viewType) {
		AbstractCardItem item;
		View view;
        // viewType is a card type from getItemViewType, so the first card with that type inflates
        // the view; RecyclerView may later bind any other card of the same type into it.
        item = getCardItemByType(viewType);
        view = item.inflateCardView();
        ViewHolder vh = new ViewHolder(view);
        return vh;
    }

	@Override
    public void onBindViewHolder(ViewHolder holder, final int position) {
		AbstractCardItem item;
		item = mCardItems.get(position);
		item.bindCardView(holder.itemView);
	}

    public LinearLayoutManager getLayoutManager() {
        return mLinearLayoutMgr;
    }

	@Override
	public int getItemCount() {
		return mCardItems.size();
	}

    @Override
    public int getItemViewType(int position) {
        AbstractCardItem item = mCardItems.get(position);
        return item.getType();
    }


    private AbstractCardItem getCardItemByType(int type) {
        for (AbstractCardItem item : mCardItems) {
            if (item.getType() == type) {
                return item;
            }
        }
        return null;
    }


	public static class ViewHolder extends RecyclerView.ViewHolder {

        public ViewHolder(View v) {
            super(v);
        }
    }
}
