package io.branch.search.internal.shared;

/**
 * Told when a bundle update of the raw databases starts and when it ends.
 */
public interface IBranchOnRawSQLEvents {
    void onBundleUpdateInit();

    void onBundleUpdateComplete(boolean success);
}
