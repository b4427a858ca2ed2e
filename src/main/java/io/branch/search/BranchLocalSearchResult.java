package io.branch.search;

import androidx.annotation.NonNull;

import java.util.List;

/**
 * The app results of a search of the device's local content.
 */
public class BranchLocalSearchResult {
    public final List<BranchLocalAppResult> results;
    public final String requestId;

    public BranchLocalSearchResult(@NonNull List<BranchLocalAppResult> results, String requestId) {
        this.results = results;
        this.requestId = requestId;
    }

    public List<BranchLocalAppResult> getResults() {
        return results;
    }
}
