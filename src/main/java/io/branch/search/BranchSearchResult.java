package io.branch.search;

import androidx.annotation.NonNull;

import java.util.List;

import kotlin.Pair;

import org.json.JSONObject;

/**
 * The apps and links the search service found for a query.
 */
public class BranchSearchResult {
    public final List<BranchAppResult> results;
    public final String requestId;

    public BranchSearchResult(@NonNull List<BranchAppResult> results, String requestId) {
        this.results = results;
        this.requestId = requestId;
    }

    public List<BranchAppResult> getResults() {
        return results;
    }

    /** The result, with the virtual request that records it; the caller sends the latter. */
    public static Pair<BranchSearchResult, VirtualRequest> fromJson(@NonNull BranchSearchRequest request, @NonNull JSONObject json) {
        VirtualRequest virtualRequest = new VirtualRequest(request, AnalyticsEntity.REMOTE_SEARCH_API,
                AnalyticsEntity.REMOTE_LINK_GROUP, json.optString("request_id"), VirtualRequest.createCounter());
        List<BranchAppResult> apps = BranchAppResult.listFromJson(json, virtualRequest, AnalyticsEntity.REMOTE_LINK, SearchScope.REMOTE_SEARCH);
        return new Pair<>(new BranchSearchResult(apps, virtualRequest.requestId), virtualRequest);
    }
}
