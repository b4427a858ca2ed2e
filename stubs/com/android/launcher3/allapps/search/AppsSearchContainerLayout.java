/*
 * Stand-in for the Launcher3 host (com.android.launcher3), which no registry serves: the plain
 * behaviour of the members this project calls, no more.
 */
package com.android.launcher3.allapps.search;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;

import com.android.launcher3.ExtendedEditText;
import com.android.launcher3.Launcher;
import com.android.launcher3.Utilities;
import com.android.launcher3.allapps.AlphabeticalAppsList;
import com.android.launcher3.util.ComponentKey;
import com.telmera.generalsearch.search.bean.BranchBean;
import com.telmera.generalsearch.search.bean.SuggestionBean;

import java.util.ArrayList;

/** The search box of all apps: typing filters the apps of the sheet. */
public class AppsSearchContainerLayout extends ExtendedEditText
        implements AllAppsSearchBarController.Callbacks, TextWatcher {

    public AppsSearchContainerLayout(Context context) {
        this(context, null);
    }

    public AppsSearchContainerLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        addTextChangedListener(this);
    }

    private AlphabeticalAppsList getAppsList() {
        return Launcher.getLauncher(getContext()).getAppsView().getApps();
    }

    /** Runs the current query again over the apps as they are now. */
    public void onAppsUpdated() {
        String query = Utilities.trim(getText());
        if (query.isEmpty()) {
            clearSearchResult();
        } else {
            new DefaultAppSearchAlgorithm(getAppsList().getApps()).doSearch(query, this);
        }
    }

    @Override
    public void onSearchResult(String query, ArrayList<ComponentKey> apps) {
        if (query.equals(Utilities.trim(getText()))) getAppsList().setOrderedFilter(apps);
    }

    /** The all-apps box lists apps only; Branch results and suggestions show in the search panel. */
    @Override
    public void onBranchResult(String query, ArrayList<BranchBean> apps) {
    }

    @Override
    public void onSuggestionResult(String query, ArrayList<SuggestionBean> suggestions) {
    }

    @Override
    public void clearSearchResult() {
        getAppsList().setOrderedFilter(null);
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        onAppsUpdated();
    }
}
