/*
 * Holds one suggestion row, built either from a plain title with web-search and permission flags
 * or from a Branch analytics entity whose text becomes the title. The stored Context later
 * resolves the title format, padding and web engine icon.
 */
package com.telmera.generalsearch.search.bean;

import android.content.Context;
import android.graphics.drawable.Drawable;

import com.android.launcher3.R;
import com.telmera.generalsearch.search.SearchSettings;

import io.branch.search.AnalyticsEntity;
import io.branch.search.BranchAutoSuggestion;
import io.branch.search.BranchQueryHint;

/**
 * Bean displayed in suggestion card.
 */
public class SuggestionBean extends SearchBaseBean {
    private String titleName;
    private Context context;
    private boolean webSearch;
    private boolean inAllapp;
    private boolean isPermission;
    private AnalyticsEntity analyticsEntity;

    public boolean isPermission() {
        return isPermission;
    }

    public boolean isWebSearch() {
        return webSearch;
    }

    public boolean isInAllapp() {
        return inAllapp;
    }

    public SuggestionBean(Context _context, String _titleName, boolean _webSearch, boolean _isPermission) {
    	context = _context;
        titleName = _titleName;
        webSearch = _webSearch;
        isPermission = _isPermission;
    }

    /**
     * Only a BranchQueryHint or BranchAutoSuggestion sets titleName, from its trimmed toString;
     * any other entity leaves the title null. Beans from this constructor are never web-search or
     * permission rows.
     */
    public SuggestionBean(Context _context, AnalyticsEntity analyticsEntity, boolean _inAllapp) {
        context = _context;
        this.analyticsEntity = analyticsEntity;
        if (analyticsEntity instanceof BranchQueryHint) {
            titleName = ((BranchQueryHint)analyticsEntity).toString().trim();
        } else if (analyticsEntity instanceof BranchAutoSuggestion) {
            titleName = ((BranchAutoSuggestion)analyticsEntity).toString().trim();
        }
        webSearch = false;
        isPermission = false;
        inAllapp = _inAllapp;
    }

    public int getDrawablePadding() {
        return context.getResources().getDimensionPixelSize(R.dimen.search_suggestion_web_drawable_padding);
    }


    public Drawable getWebDrawable() {
        Drawable drawable = null;
        // The engine icon follows the search setting: the google drawable when isGoogleWeb is
        // true, otherwise the bing drawable.
        if (SearchSettings.isGoogleWeb(context)) {
            drawable = context.getResources().getDrawable(R.drawable.google);
        } else {
            drawable = context.getResources().getDrawable(R.drawable.bing);
        }
         int size = context.getResources().getDimensionPixelSize(R.dimen.search_branch_small_view_size);
         // Bounds make it a size-by-size square at the origin; a drawable with no bounds set has
         // empty bounds.
         drawable.setBounds(0, 0, size, size);
         return drawable;
    }

    public String getTitleName() {
        // Web-search rows wrap the title in the search_suggestion_web_format string; other rows
        // return the raw title, which may be null.
        if (isWebSearch()) {
            return String.format(context.getString(R.string.search_suggestion_web_format), titleName);
        }
        return titleName;
    }


    @Override
    public String toString() {
        return "SuggestionBean :  titleName=" + titleName;
    }
    public AnalyticsEntity getAnalyticsEntity() {
        return analyticsEntity;
    }
}
