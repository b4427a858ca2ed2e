/*
 * Holds a query for the search service and normalizes it only when a virtual request is made,
 * again on each such call. setQuerySource returns this, so calls can be chained. toJson adds the
 * raw query and its source to the base request JSON.
 */
package io.branch.search;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A search of the search service for the user's query.
 */
public class BranchSearchRequest extends BranchDiscoveryRequest<BranchSearchRequest> {
    private final String query;
    private SearchResultType querySource = SearchResultType.UNSPECIFIED;

    public BranchSearchRequest(String query) {
        this.query = query;
    }

    public static BranchSearchRequest create(String query) {
        return new BranchSearchRequest(query);
    }

    public String getQuery() {
        return query;
    }

    /** Where the query came from, such as a chosen auto-suggestion. */
    public BranchSearchRequest setQuerySource(SearchResultType source) {
        querySource = source;
        return this;
    }

    public SearchResultType getQuerySource() {
        return querySource;
    }

    @Override
    public VirtualRequestEntity createVirtualRequest(String requestId, String requestApi) {
        // The time is taken at the call, and the query is normalized here each time rather than
        // stored.
        return new VirtualRequestEntity(requestId, System.currentTimeMillis(), requestApi, query,
                TextNormalizer.normalize(query, true));
    }

    @Override
    public synchronized JSONObject toJson() {
        JSONObject out = super.toJson();
        try {
            // putOpt leaves user_query out when the query is null.
            out.putOpt("user_query", query);
            out.putOpt("query_source", querySource.toString());
        } catch (JSONException e) {
            SdkLog.logException("BranchSearchRequest.toJson", e);
        }
        return out;
    }
}
