package io.branch.search;

/**
 * Told when the configuration has been synced, for instance when the advertising id arrives.
 */
public interface ConfigListener {
    default void onConfigurationSynced(BranchConfiguration config) {
    }

    default void onConfigurationUpdated(BranchConfiguration config) {
    }
}
