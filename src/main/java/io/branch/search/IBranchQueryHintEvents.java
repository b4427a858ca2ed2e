package io.branch.search;

/**
 * Receives the result of a query hint request on the main thread.
 */
public interface IBranchQueryHintEvents {
    void onBranchQueryHintResult(BranchQueryHintResult result);

    void onBranchQueryHintError(BranchSearchError error);
}
