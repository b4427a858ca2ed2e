package io.branch.search;

import androidx.annotation.NonNull;

import java.util.List;

/**
 * The app results shown before the user types, from the device's local content.
 */
public class BranchZeroStateResult extends BranchLocalSearchResult {

    public BranchZeroStateResult(@NonNull List<BranchLocalAppResult> results, String requestId) {
        super(results, requestId);
    }
}
