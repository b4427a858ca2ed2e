package io.branch.search;

/**
 * Something that can be refreshed.
 */
public interface Refreshable {
    /**
     * Asks the implementer to reload its state. No threading rule is set here.
     */
    void refresh();
}
