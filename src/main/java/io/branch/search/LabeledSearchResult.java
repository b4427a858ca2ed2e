/*
 * Wraps a search result so that every app result it hands out carries the given label.
 */
package io.branch.search;

import java.util.ArrayList;
import java.util.List;

public class LabeledSearchResult extends BranchLocalSearchResult {
    public final String label;

    public LabeledSearchResult(
            BranchLocalSearchResult result,
            String label
    ) {
        super(result.getResults(), result.requestId);
        this.label = label;
    }

    @Override
    public List<BranchLocalAppResult> getResults() {
        // Each call builds a new list of new LabeledAppResult wrappers, so adding or removing
        // items in the returned list does not change this result.
        List<BranchLocalAppResult> results = new ArrayList<>();
        for (BranchLocalAppResult r : super.getResults()) {
            results.add(new LabeledAppResult(r, label));
        }

        return results;
    }
}
