/*
 * Card of text suggestions that binds each row the same way as AutoSuggestionCardItem, always with
 * the default suggestion layout. It starts expanded, so every suggestion is returned, not just the
 * first ITEM_LIMIT. It discards any title listener it is given, so getTitleClickListener returns
 * null whatever isShowExpandView reports.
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

import java.util.ArrayList;

public class DefaultSuggestionCardItem extends HorizontalCardItem {

    public DefaultSuggestionCardItem(Context context){
        super(context);
        setExpand(true);
    }

    /**
     * The given listener is ignored and null is stored instead.
     */
    @Override
    public void initData(ArrayList<SearchAdapterItem> searchAdapterItems, View.OnClickListener titleClickListener){
        // Suggestions have no clickable title
        super.initData(searchAdapterItems,null);
    }

    @Override
    public View inflateCardChildView(ViewGroup parent) {
        return mLayoutInflater.inflate(R.layout.suggest_item, parent, false);
    }

    @Override
    public void bindCardChildView(View view, int position) {
        final TextView textView = (TextView) view.findViewById(R.id.suggestion_text);
        SuggestionBean bean = (SuggestionBean) ((SearchAdapterItem) getSearchAdapterItems().get(position)).getBaseBean();
        textView.setTag(bean);
        textView.setOnClickListener(SearchItemClickHandler.INSTANCE);
        if (bean.isWebSearch()){
            textView.setText(bean.getTitleName());
            textView.setCompoundDrawablePadding(bean.getDrawablePadding());
            textView.setCompoundDrawablesRelative(bean.getWebDrawable(), null, null, null);
        } else {
            // Padding and drawable are reset so a view once bound to a web suggestion shows plain
            // text again.
            textView.setCompoundDrawablePadding(0);
            textView.setCompoundDrawablesRelative(null,null,null, null);
            textView.setText(bean.getTitleName());
            // Only non-web suggestions that carry an analytics entity record an impression.
            if (bean.getAnalyticsEntity() != null){
                BranchEventTrack.impressionTrack(textView, bean.getAnalyticsEntity());
            }
        }
    }

    @Override
    public int getType() {
        // Must match the 1024 case in CardFactory.
        return 1024;
    }
}
