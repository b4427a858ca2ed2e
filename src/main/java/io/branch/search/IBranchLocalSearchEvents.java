package io.branch.search;

/**
 * Receives the result of a local search on the main thread.
 */
public interface IBranchLocalSearchEvents {
    void onBranchLocalSearchResult(BranchLocalSearchResult result);

    void onBranchLocalSearchError(BranchLocalError error);
}
