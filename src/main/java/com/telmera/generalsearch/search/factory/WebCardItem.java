/*
 * Shows a single web search entry with no result list. Binding looks up the web click listener
 * through the launcher's general search container and global search manager and attaches it to the
 * entry view. The card is always switched on and has no title, child views or span.
 */
package com.telmera.generalsearch.search.factory;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.android.launcher3.R;
import com.telmera.WikoLauncherExtension;

public class WebCardItem extends AbstractCardItem {

    public WebCardItem(Context context) {
        super(context);
    }

    @Override
    public View inflateCardView() {
        return mLayoutInflater.inflate(R.layout.search_card_web, null, false);
    }

    @Override
    public void bindCardView(View view) {
        // search web
        final View searchWeb = view.findViewById(R.id.search_web);
        // The listener is fetched when the card is bound, so the launcher must already be the
        // extension type and its search container must be ready at that point.
        searchWeb.setOnClickListener(
                ((WikoLauncherExtension) mLauncher).getGeneralSearchContainer()
                .getGlobalSearchManager()
                .getWebClickListener());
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
        return "";
    }

    @Override
    public int getType() {
        // The type value is distinct from those of the other cards, which matters wherever cards
        // are told apart by type.
        return 512;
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
}
