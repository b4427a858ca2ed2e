package io.branch.search;

/**
 * Receives the result of a local zero state request on the main thread.
 */
public interface IBranchZeroStateEvents {
    void onBranchZeroStateResult(BranchZeroStateResult result);

    void onBranchZeroStateError(BranchLocalError error);
}
