package io.branch.search;

import androidx.annotation.NonNull;

import org.json.JSONObject;

/**
 * Whether the search service is enabled for a Branch key, or the error that kept it from saying.
 */
public class BranchServiceEnabledResult {
    public final boolean enabled;
    public final BranchSearchError error;

    BranchServiceEnabledResult(boolean enabled, BranchSearchError error) {
        this.enabled = enabled;
        this.error = error;
    }

    /** Reads the "enabled" field of the service's answer; a missing field means disabled. */
    public static BranchServiceEnabledResult fromJson(@NonNull JSONObject json) {
        return new BranchServiceEnabledResult(json.optBoolean("enabled", false), null);
    }

    public static BranchServiceEnabledResult fromError(@NonNull BranchSearchError error) {
        return new BranchServiceEnabledResult(false, error);
    }
}
