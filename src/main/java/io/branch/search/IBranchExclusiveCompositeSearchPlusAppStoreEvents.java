package io.branch.search;

/**
 * Receives the local, remote and app store parts of a composite search, each on the main thread.
 */
public interface IBranchExclusiveCompositeSearchPlusAppStoreEvents {
    void onBranchLocalSearchComplete(BranchLocalSearchResult result);

    /** One of the two arguments is null. */
    void onBranchRemoteSearchComplete(BranchSearchResult result, BranchSearchError error);

    /** One of the two arguments is null. */
    void onBranchAppStoreSearchComplete(BranchAppStoreSearchResult result, BranchSearchError error);
}
