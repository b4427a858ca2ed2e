package io.branch.search;

/**
 * Receives the result of a remote search on the main thread.
 */
public interface IBranchSearchEvents {
    void onBranchSearchResult(BranchSearchResult result);

    void onBranchSearchError(BranchSearchError error);
}
