/*
 * Stand-in for the Launcher3 host (com.android.launcher3), which no registry serves: the plain
 * behaviour of the members this project calls, no more.
 */
package com.android.launcher3.allapps.search;

import com.android.launcher3.util.ComponentKey;
import com.telmera.generalsearch.search.bean.BranchBean;
import com.telmera.generalsearch.search.bean.SuggestionBean;

import java.util.ArrayList;

/** The all-apps search box's controller; its results go to the {@link Callbacks}. */
public class AllAppsSearchBarController {

    /** Told the results of an all-apps search. */
    public interface Callbacks {
        void onSearchResult(String query, ArrayList<ComponentKey> apps);

        void onBranchResult(String query, ArrayList<BranchBean> apps);

        void onSuggestionResult(String query, ArrayList<SuggestionBean> suggestions);

        void clearSearchResult();
    }
}
