package io.branch.search;

import io.branch.search.internal.control.FeatureFlag;
import io.branch.search.internal.control.FeatureRule;

/**
 * Verify whether Branch Tracking is opted in or not.
 */
public final class TrackingFeatures {

    /**
     * One shared flag whose rule is the OPTED_IN tracking status; the getter returns this same
     * instance.
     */
    public static final FeatureFlag trackingOptedIn = new FeatureFlag(
            new FeatureRule.TrackingStatus(BranchConfiguration.BranchTrackingStatus.OPTED_IN));

    public static final FeatureFlag getTrackingOptedIn() { return trackingOptedIn; }
}
