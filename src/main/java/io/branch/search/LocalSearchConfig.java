/*
 * Search entry point plus a flag query. Two flags exist.
 */
package io.branch.search;

public interface LocalSearchConfig {

    void search(BranchLocalSearchRequest request);

    boolean hasFlag(LocalSearchFlag flag);

    enum LocalSearchFlag {
        DEBUG_INFO_IN_LOCAL_RESULT_NAMES,
        FORCE_LOCAL_SEARCH_FALLBACK
    }
}
