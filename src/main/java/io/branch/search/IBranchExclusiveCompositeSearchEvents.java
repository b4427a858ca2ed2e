package io.branch.search;

/**
 * Receives the local and the remote half of a composite search, each on the main thread.
 */
public interface IBranchExclusiveCompositeSearchEvents {
    void onBranchLocalSearchComplete(BranchLocalSearchResult result);

    /** One of the two arguments is null. */
    void onBranchRemoteSearchComplete(BranchSearchResult result, BranchSearchError error);
}
