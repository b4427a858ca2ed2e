package com.telmera.settingslibrary.search;

import android.content.Context;

import com.telmera.settingslibrary.overlay.FeatureFactory;

import java.util.ArrayList;
import java.util.List;

import io.branch.search.WordMatcher;

/**
 * Finds the indexed settings with a title word starting with the query.
 */
public class SearchResultAggregator {
    private static SearchResultAggregator sInstance;
    private final WordMatcher mMatcher = new WordMatcher(new WordMatcher.NonLowerCaseSplitter());

    public static synchronized SearchResultAggregator getInstance() {
        if (sInstance == null) sInstance = new SearchResultAggregator();
        return sInstance;
    }

    /** Blocks while the index is built, so it runs off the main thread. */
    public List<SearchResult> fetchResults(Context context, String query) {
        List<SearchResult> results = new ArrayList<>();
        if (query == null || query.trim().isEmpty()) return results;
        for (SearchResult result : FeatureFactory.get(context).searchFeatureProvider().getIndex(context)) {
            if (mMatcher.matches(result.title.toString(), query.trim())) results.add(result);
        }
        return results;
    }
}
