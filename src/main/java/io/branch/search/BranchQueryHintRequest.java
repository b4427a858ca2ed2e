package io.branch.search;

/**
 * A request for query hints: searches to suggest before the user types.
 */
public class BranchQueryHintRequest extends BranchDiscoveryRequest<BranchQueryHintRequest> {

    public static BranchQueryHintRequest create() {
        return new BranchQueryHintRequest();
    }
}
