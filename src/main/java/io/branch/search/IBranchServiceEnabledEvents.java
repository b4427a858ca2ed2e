package io.branch.search;

/**
 * Receives whether the search service is enabled for a Branch key, on the main thread.
 */
public interface IBranchServiceEnabledEvents {
    void onBranchServiceEnabledResult(BranchServiceEnabledResult result);
}
