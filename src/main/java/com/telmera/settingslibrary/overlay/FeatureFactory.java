/*
 * Keeps one lazily created factory for the process, so every caller shares one
 * SearchFeatureProvider and its index; get is synchronized so racing first calls still create only
 * one.
 */
package com.telmera.settingslibrary.overlay;

import android.content.Context;

import com.telmera.settingslibrary.search.SearchFeatureProvider;

/**
 * Gives the settings features this app has: its settings search.
 */
public class FeatureFactory {
    private static FeatureFactory sFactory;
    private final SearchFeatureProvider mSearchFeatureProvider = new SearchFeatureProvider();

    public static synchronized FeatureFactory get(Context context) {
        if (sFactory == null) sFactory = new FeatureFactory();
        return sFactory;
    }

    public SearchFeatureProvider searchFeatureProvider() {
        return mSearchFeatureProvider;
    }
}
