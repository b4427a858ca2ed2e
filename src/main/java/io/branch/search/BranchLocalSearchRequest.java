/*
 * Holds a query for searching local content and normalizes it once, at construction, so
 * getNormalizedQuery and each virtual request share that one string. setQuerySource returns this,
 * so calls can be chained. toJson adds the raw query and its source to the base request JSON.
 */
package io.branch.search;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A search of the device's local content for the user's query.
 */
public class BranchLocalSearchRequest extends BranchDiscoveryRequest<BranchLocalSearchRequest> {
    private final String query;
    private final String normalizedQuery;
    /**
     * It defaults to UNSPECIFIED, so toJson has a source to write when none was set.
     */
    private SearchResultType querySource = SearchResultType.UNSPECIFIED;

    public BranchLocalSearchRequest(String query) {
        this.query = query;
        this.normalizedQuery = TextNormalizer.normalize(query, true);
    }

    public static BranchLocalSearchRequest create(String query) {
        return new BranchLocalSearchRequest(query);
    }

    public String getQuery() {
        return query;
    }

    /** The query lower-cased, without accents and extra spaces, as local content is matched. */
    public String getNormalizedQuery() {
        return normalizedQuery;
    }

    public BranchLocalSearchRequest setQuerySource(SearchResultType source) {
        querySource = source;
        return this;
    }

    public SearchResultType getQuerySource() {
        return querySource;
    }

    @Override
    public VirtualRequestEntity createVirtualRequest(String requestId, String requestApi) {
        // The time is taken at each call, and both the raw and the normalized query go into the
        // entity.
        return new VirtualRequestEntity(requestId, System.currentTimeMillis(), requestApi, query, normalizedQuery);
    }

    @Override
    public synchronized JSONObject toJson() {
        JSONObject out = super.toJson();
        try {
            // putOpt leaves user_query out when the query is null.
            out.putOpt("user_query", query);
            out.putOpt("query_source", querySource.toString());
        } catch (JSONException e) {
            SdkLog.logException("BranchLocalSearchRequest.toJson", e);
        }
        return out;
    }
}
