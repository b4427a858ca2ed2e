/*
 * Request for autosuggestions that holds the user's query and an optional result limit; create
 * turns a null query into an empty string. toJson extends the base request JSON with user_query
 * and, only for a positive limit, a limit field. createVirtualRequest records the raw query and
 * its normalized form with the current time.
 */
package io.branch.search;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Request for auto suggestions matching a user's query.
 */
public class BranchAutoSuggestRequest extends BranchDiscoveryRequest<BranchAutoSuggestRequest> {

    public int maxResults;
    public final String query;

    public BranchAutoSuggestRequest(@NonNull String query) {
        // 0 means no limit. Zero or a negative value passed to setMaxResults also leaves limit out
        // of the JSON.
        this.maxResults = 0;
        this.query = query;
    }

    /**
     * Create a new request with the user's search.
     *
     * @param query the user's search
     * @return the new request
     */
    @NonNull
    public static BranchAutoSuggestRequest create(@Nullable String query) {
        return new BranchAutoSuggestRequest(query == null ? "" : query);
    }

    @NonNull
    @Override
    public VirtualRequestEntity createVirtualRequest(@NonNull String id,
                                           @NonNull String branchKey) {
        return new VirtualRequestEntity(id, System.currentTimeMillis(),
                branchKey, query, TextNormalizer.normalize(query, true));
    }

    /**
     * @hide
     */
    @NonNull
    @Override
    public JSONObject toJson() {
        JSONObject out = super.toJson();
        try {
            out.putOpt("user_query", query);
            if (maxResults > 0) {
                out.putOpt("limit", maxResults);
            }
        } catch (JSONException e) {
            SdkLog.logException("BranchAutoSuggestRequest.toJson", e);
        }
        return out;
    }


    @NonNull
    public String getQuery() {
        return query;
    }

    public BranchAutoSuggestRequest setMaxResults(int maxResults) {
        this.maxResults = maxResults;
        return this;
    }

}
