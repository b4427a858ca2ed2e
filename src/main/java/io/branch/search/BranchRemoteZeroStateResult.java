package io.branch.search;

import androidx.annotation.NonNull;

import java.util.List;

import kotlin.Pair;

import org.json.JSONObject;

/**
 * The apps and links the search service suggests before the user types.
 */
public class BranchRemoteZeroStateResult extends BranchSearchResult {

    public BranchRemoteZeroStateResult(@NonNull List<BranchAppResult> results, String requestId) {
        super(results, requestId);
    }

    /** The result, with the virtual request that records it; the caller sends the latter. */
    public static Pair<BranchRemoteZeroStateResult, VirtualRequest> createFromJson(@NonNull BranchZeroStateRequest request, @NonNull JSONObject json) {
        VirtualRequest virtualRequest = new VirtualRequest(request, AnalyticsEntity.REMOTE_ZERO_STATE_API,
                AnalyticsEntity.REMOTE_ZERO_STATE_APP, json.optString("request_id"), VirtualRequest.createCounter());
        List<BranchAppResult> apps = BranchAppResult.listFromJson(json, virtualRequest, AnalyticsEntity.REMOTE_ZERO_STATE_LINK, SearchScope.REMOTE_SEARCH);
        return new Pair<>(new BranchRemoteZeroStateResult(apps, virtualRequest.requestId), virtualRequest);
    }
}
