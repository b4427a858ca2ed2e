/*
 * Shows matching settings entries as full-width rows on the vertical card layout, enabled by the
 * "key_setting" preference. Each row shows a title, an optional summary and an optional breadcrumb
 * path from the settings SearchResult. The summary is hidden when, after whitespace is removed, it
 * is empty, equals the placeholder resource, equals "%s" or equals "null". The breadcrumb path
 * joins the entries in order using a connector string resource.
 */
package com.telmera.generalsearch.search.factory;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.launcher3.R;
import com.android.launcher3.Utilities;
import com.telmera.generalsearch.search.SearchItemClickHandler;
import com.telmera.generalsearch.search.adapter.SearchAdapterItem;
import com.telmera.generalsearch.search.bean.SettingBean;
import com.telmera.settingslibrary.search.SearchResult;

public class SettingsCardItem extends VerticalCardItem {

    /**
     * A summary that reduces to exactly "%s" counts as an unfilled placeholder and is hidden.
     */
    private String DYNAMIC_PLACEHOLDER = "%s";
    /**
     * String.valueOf turns a null summary into "null", so this value catches a missing summary as
     * well as one that literally reads "null".
     */
    private String NULL = "null";

    public SettingsCardItem(Context context) {
        super(context);
    }

    @Override
    public boolean isSwitchOn() {
        return Utilities.getPrefs(mContext)
                .getBoolean("key_setting",
                        mContext.getResources().getBoolean(R.bool.allow_search_setting));
    }

    @Override
    public boolean isShowExpandView() {
        // More than four results shows the expand icon. For example, 5 settings show it and 4 do
        // not.
        final int size = mSearchAdapterItems.size();
        if (size > 4) {
            return true;
        }
        return false;
    }

    @Override
    public String getTitleName() {
        return mContext.getString(R.string.search_setting_title);
    }

    @Override
    public int getType() {
        return 32;
    }

    @Override
    public View inflateCardChildView(ViewGroup parent) {
        return mLayoutInflater.inflate(R.layout.search_setting_item, parent, false);
    }

    @Override
    public void bindCardChildView(View view, int position) {
        ImageView icon = (ImageView) view.findViewById(R.id.search_setting_icon);
        icon.getLayoutParams().height = mIconHeight;
        icon.getLayoutParams().width = mIconHeight;
        TextView title = (TextView) view.findViewById(R.id.search_setting_title);
        TextView body = (TextView) view.findViewById(R.id.search_setting_body);
        TextView breadCrumbs = (TextView) view.findViewById(R.id.breadcrumb);

        Context context = view.getContext();
        // The placeholder comes from resources, so it is compared in the current locale.
        final String dummyPlaceholder = context.getString(R.string.summary_placeholder);

        SearchAdapterItem item = getSearchAdapterItems().get(position);
        SettingBean res = (SettingBean) item.getBaseBean();
        SearchResult searchResult = res.getSearchResult();
        title.setText(searchResult.title);
        view.setTag(res);
        view.setOnClickListener(SearchItemClickHandler.INSTANCE);

        // A null summary becomes the text "null" here rather than throwing an exception.
        String summaryContent = String.valueOf(searchResult.summary);
        // This removes whitespace anywhere in the text, not just at the ends; the stripped
        // form is used only for the checks below, while the shown text keeps its inner spaces.
        String strippedSummary = summaryContent.replaceAll("[\\s\\u00A0]+", "");
        strippedSummary = strippedSummary.replaceAll(" ", "");
        // U+3000, the ideographic space, is removed separately because Java's \s does not match it
        // by default.
        strippedSummary = strippedSummary.replaceAll("\u3000", "");
        strippedSummary = strippedSummary.trim();
        // For example, a summary of " %s " strips to "%s" and is hidden. A summary of "Wi Fi on"
        // strips to "WiFion" and is shown as "Wi Fi on".
        final boolean hasSummary = !TextUtils.isEmpty(strippedSummary)
                && !TextUtils.equals(strippedSummary, dummyPlaceholder)
                && !TextUtils.equals(strippedSummary, DYNAMIC_PLACEHOLDER)
                && !TextUtils.equals(strippedSummary, NULL);
        if (hasSummary) {
            body.setText(summaryContent.trim());
            body.setVisibility(View.VISIBLE);
        } else {
            body.setVisibility(View.GONE);
        }

        if (searchResult.breadcrumbs == null || searchResult.breadcrumbs.isEmpty()) {
            breadCrumbs.setVisibility(View.GONE);
        } else {
            // The first entry starts the path, and each later entry is wrapped in with the
            // connector. For ["A","B","C"], the result is connector(connector(A,B),C).
            String breadcrumb = searchResult.breadcrumbs.get(0);
            final int size = searchResult.breadcrumbs.size();
            for (int position2 = 1; position2 < size; position2++) {
                String nextBreadcrumb = searchResult.breadcrumbs.get(position2);
                breadcrumb = context.getString(R.string.search_breadcrumb_connector,
                        breadcrumb, nextBreadcrumb);
            }
            // The first entry can be null when the list has only one element, so it is checked
            // before trimming.
            if (breadcrumb != null) {
                breadcrumb = breadcrumb.trim();
            }

            // A path that trims to empty is hidden the same way as a missing list.
            final boolean hasBreadcrumb = !TextUtils.isEmpty(breadcrumb);
            if (hasBreadcrumb) {
                breadCrumbs.setText(breadcrumb);
                breadCrumbs.setVisibility(View.VISIBLE);
            } else {
                breadCrumbs.setVisibility(View.GONE);
            }
        }
    }

    /**
     * A span of 8 fills the whole 8-column grid, so each setting takes its own row.
     */
    @Override
    public int getSpanSize() {
        return 8;
    }

    @Override
    public int getTitleIconResourceId() {
        return R.drawable.ic_search_setting;
    }
}
