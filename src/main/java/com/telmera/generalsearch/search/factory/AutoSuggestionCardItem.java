/*
 * Card that shows suggestion rows as clickable text. It starts expanded, so getSearchAdapterItems
 * returns every item, not just the first ITEM_LIMIT. A web-search suggestion gets a leading
 * drawable. Any other suggestion gets plain text, plus an impression event when it carries an
 * analytics entity.
 */
package com.telmera.generalsearch.search.factory;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.launcher3.R;
import com.telmera.generalsearch.search.BranchEventTrack;
import com.telmera.generalsearch.search.SearchItemClickHandler;
import com.telmera.generalsearch.search.adapter.SearchAdapterItem;
import com.telmera.generalsearch.search.bean.SuggestionBean;

public class AutoSuggestionCardItem extends HorizontalCardItem {

    private int layoutId;

    public AutoSuggestionCardItem(Context context){
        super(context);
        setExpand(true);
        layoutId = R.layout.suggest_item;
    }

    /**
     * Same as the one-argument constructor, except that it inflates the all-apps suggestion layout
     * instead of the default one.
     */
    public AutoSuggestionCardItem(Context context,boolean allowSpan){
        super(context);
        setExpand(true);
        layoutId = R.layout.allapp_suggest_item;
    }

    @Override
    public View inflateCardChildView(ViewGroup parent) {
        return mLayoutInflater.inflate(layoutId, parent, false);
    }

    @Override
    public void bindCardChildView(View view, int position) {
        final TextView textView = (TextView) view.findViewById(R.id.suggestion_text);
        // position indexes the list returned by getSearchAdapterItems, and every item there must
        // wrap a SuggestionBean or the cast fails.
        SuggestionBean bean = (SuggestionBean) ((SearchAdapterItem) getSearchAdapterItems().get(position)).getBaseBean();
        textView.setTag(bean);
        textView.setOnClickListener(SearchItemClickHandler.INSTANCE);
        if (bean.isWebSearch()){
            textView.setText(bean.getTitleName());
            textView.setCompoundDrawablePadding(bean.getDrawablePadding());
            textView.setCompoundDrawablesRelative(bean.getWebDrawable(), null, null, null);
        } else {
            // Padding and drawable are cleared explicitly so a view bound earlier to a web
            // suggestion does not keep its icon.
            textView.setCompoundDrawablePadding(0);
            textView.setCompoundDrawablesRelative(null,null,null, null);
            textView.setText(bean.getTitleName());
            if (bean.getAnalyticsEntity() != null){
                BranchEventTrack.impressionTrack(textView, bean.getAnalyticsEntity());
            }
        }
    }

    @Override
    public int getType() {
        // Must match the 4096 case in CardFactory.
        return 4096;
    }
}
