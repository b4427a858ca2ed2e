/*
 * Card that is just a divider view: it has no title and no child rows, binding does nothing, and
 * it never shows an expand control. It reports itself as always switched on, with no preference to
 * read.
 */
package com.telmera.generalsearch.search.factory;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.android.launcher3.R;

public class DividerCardItem extends AbstractCardItem {

    public DividerCardItem(Context context) {
        super(context);
    }


    @Override
    public View inflateCardView() {
        // Inflated with no parent, so the layout params declared on the layout's root are not
        // applied.
        return mLayoutInflater.inflate(R.layout.search_card_divider, null, false);
    }

    @Override
    public void bindCardView(View view) {

    }

    @Override
    public View inflateCardChildView(ViewGroup parent) {
        return null;
    }

    @Override
    public void bindCardChildView(View view, int position) {

    }

    @Override
    public int getType() {
        return 8192;
    }

    @Override
    public int getTitleIconResourceId() {
        return 0;
    }

    @Override
    public String getTitleName() {
        return "";
    }

    @Override
    public boolean isShowExpandView() {
        return false;
    }

    @Override
    public int getSpanSize() {
        // Reports 0 spans; the card has no child rows to lay out.
        return 0;
    }

    @Override
    public boolean isSwitchOn() {
        return true;
    }


}
