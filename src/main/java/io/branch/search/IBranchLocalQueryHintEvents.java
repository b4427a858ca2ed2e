package io.branch.search;

/**
 * Receives the result of a local query hint request on the main thread.
 */
public interface IBranchLocalQueryHintEvents {
    void onBranchQueryHintResult(BranchQueryHintResult result);

    void onBranchQueryHintError(BranchLocalError error);
}
