package com.telmera.settingslibrary.search;

import android.content.Intent;

import java.util.List;

/**
 * A setting found by the settings search: its title and summary, the screens above it, and the
 * intent that opens its screen.
 */
public class SearchResult {
    public final CharSequence title;
    public final CharSequence summary;
    public final List<String> breadcrumbs;
    public final Intent intent;

    public SearchResult(CharSequence title, CharSequence summary, List<String> breadcrumbs, Intent intent) {
        this.title = title;
        this.summary = summary;
        this.breadcrumbs = breadcrumbs;
        this.intent = intent;
    }

    @Override
    public String toString() {
        return "SearchResult(" + title + ", " + breadcrumbs + ")";
    }
}
