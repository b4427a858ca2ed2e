/*
 * Holds the app store link results of one request together with that request's id; the list is
 * kept as given, not copied.
 */
package io.branch.search;

import androidx.annotation.NonNull;

import java.util.List;

/**
 * The app store links found for a query.
 */
public class BranchAppStoreSearchResult {
    public final List<BranchAppStoreLinkResult> results;
    public final String requestId;

    public BranchAppStoreSearchResult(@NonNull List<BranchAppStoreLinkResult> results, String requestId) {
        this.results = results;
        this.requestId = requestId;
    }

    public List<BranchAppStoreLinkResult> getResults() {
        return results;
    }
}
