package io.branch.search;

/**
 * Receives the result of an auto-suggest request on the main thread.
 */
public interface IBranchAutoSuggestEvents {
    void onBranchAutoSuggestResult(BranchAutoSuggestResult result);

    void onBranchAutoSuggestError(BranchSearchError error);
}
