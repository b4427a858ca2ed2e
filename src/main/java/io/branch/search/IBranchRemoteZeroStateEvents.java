package io.branch.search;

/**
 * Receives the result of a remote zero state request on the main thread.
 */
public interface IBranchRemoteZeroStateEvents {
    void onBranchZeroStateResult(BranchRemoteZeroStateResult result);

    void onBranchZeroStateError(BranchSearchError error);
}
