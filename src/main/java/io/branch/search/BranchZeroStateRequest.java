package io.branch.search;

/**
 * A request for what to show before the user types.
 */
public class BranchZeroStateRequest extends BranchDiscoveryRequest<BranchZeroStateRequest> {

    public static BranchZeroStateRequest create() {
        return new BranchZeroStateRequest();
    }
}
