/*
 * Base type for one result card in the search list. A subclass inflates and binds the card and its
 * child rows. The constructor reads its sizes from the launcher's device profile. initData
 * supplies the full item list and a title click listener. getSearchAdapterItems then gives the
 * rows to show: they are cut to ITEM_LIMIT while the card is collapsed. The mIsExpand flag picks
 * the fold or expand label and icon. isShowExpandView decides whether the title listener is handed
 * out at all.
 */
package com.telmera.generalsearch.search.factory;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;

import com.android.launcher3.Launcher;
import com.android.launcher3.R;
import com.telmera.generalsearch.search.adapter.SearchAdapterItem;

import java.util.ArrayList;

public abstract class AbstractCardItem {

    /**
     * Row cap for a collapsed card. With 6 items and mIsExpand false, only the first 4 rows are
     * returned.
     */
    public static final int ITEM_LIMIT = 4;
    public static final float SMALL_ICON_SCALE = 0.6f;
    public Context mContext;
    public ArrayList<SearchAdapterItem> mSearchAdapterItems = new ArrayList<SearchAdapterItem>();
    /**
     * Reused buffer that getSearchAdapterItems clears and refills on each call, so a list returned
     * earlier changes under its holder.
     */
    public ArrayList<SearchAdapterItem> mResultAdapterItems = new ArrayList<SearchAdapterItem>();
    private boolean mIsExpand = false;
    public int mAppHeight;
    public int mIconHeight;
    public int mScreenWidth;
    public int mAppTextSize;
    public LayoutInflater mLayoutInflater;
    public Launcher mLauncher;
    private View.OnClickListener mTitleClickListener;

    public AbstractCardItem(Context context){
        this.mContext = context;
        mLauncher = Launcher.getLauncher(context);
        mLayoutInflater = LayoutInflater.from(context);
        mAppHeight = mLauncher.getDeviceProfile().allAppsCellHeightPx;
        // The icon size excludes the drawable padding, so child icons are slightly smaller than
        // the all-apps icon cell.
        mIconHeight = mLauncher.getDeviceProfile().allAppsIconSizePx - mLauncher.getDeviceProfile().allAppsIconDrawablePaddingPx;
        mScreenWidth = mLauncher.getDeviceProfile().availableWidthPx;
        mAppTextSize = context.getResources().getDimensionPixelSize(R.dimen.search_grid_text_size);
    }

    /**
     * Stores the given list itself, without copying it. The list replaces the empty default, and
     * later changes by the caller show up in the card.
     */
    public void initData(ArrayList<SearchAdapterItem> searchAdapterItems,View.OnClickListener titleClickListener){
        this.mSearchAdapterItems = searchAdapterItems;
        this.mTitleClickListener = titleClickListener;
    }

    public abstract View inflateCardView();

    public abstract View inflateCardChildView(ViewGroup parent);

    public abstract void bindCardView(View view);

    public abstract void bindCardChildView(View view, int position);

    /**
     * A list smaller than the limit is returned whole. Otherwise expansion decides. At exactly 4
     * items, a collapsed card takes subList(0, 4), which is still every item.
     */
    public ArrayList<SearchAdapterItem> getSearchAdapterItems() {
        mResultAdapterItems.clear();
        if (mSearchAdapterItems.size() < AbstractCardItem.ITEM_LIMIT) {
            mResultAdapterItems.addAll(mSearchAdapterItems);
        }else{
            if(isExpand()){
                mResultAdapterItems.addAll(mSearchAdapterItems);
            }else{
                mResultAdapterItems.addAll(mSearchAdapterItems.subList(0, ITEM_LIMIT));
            }
        }
        return mResultAdapterItems;
    }

    /**
     * Returns null unless the subclass reports that an expand control is shown, so the title is
     * only clickable when there is something to expand or fold.
     */
    public View.OnClickListener getTitleClickListener(){
        if(isShowExpandView()){
            return mTitleClickListener;
        }
        return null;
    }

    public abstract int getType();

    public abstract int getTitleIconResourceId();
    public abstract String getTitleName();
    public abstract boolean isShowExpandView();
    public abstract boolean isSwitchOn();

    public String getExpandName(){
        if (mIsExpand){
            return mContext.getString(R.string.search_item_fold);
        }else{
            return mContext.getString(R.string.search_item_expand);
        }
    }

    public int getExpandIconResourceId(){
        if (mIsExpand) return R.drawable.fold;
        else return R.drawable.expand;
    }

    public void setExpand(boolean isExpand){
        this.mIsExpand = isExpand;
    }

    public boolean isExpand(){
        return mIsExpand;
    }

    public abstract int getSpanSize();

    public LinearLayoutManager getGridLayoutManager(){
        return null;
    }

    /**
     * Gives every position the same span, the card's getSpanSize. Because the size never depends
     * on position, span index caching can be enabled.
     */
    public static class GridSpanSizer extends GridLayoutManager.SpanSizeLookup {
        AbstractCardItem cardItem;
        public GridSpanSizer(AbstractCardItem item){
            super();
            setSpanIndexCacheEnabled(true);
            cardItem = item;
        }
        @Override
        public int getSpanSize(int position) {
            return cardItem.getSpanSize();
        }
    };
}
