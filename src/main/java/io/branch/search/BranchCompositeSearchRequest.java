/*
 * Pairs a local and a remote search request for one query string and derives an app store request
 * from the same query. The factory methods build both requests from a string or an
 * auto-suggestion. The two-argument factory rejects a pair whose queries differ, and the remote
 * request may be null.
 */
package io.branch.search;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public class BranchCompositeSearchRequest
{
    public final BranchLocalSearchRequest localRequest;
    public final BranchSearchRequest remoteRequest;

    public final BranchAppStoreRequest query;

    public static BranchCompositeSearchRequest create(String query) throws IllegalArgumentException {
        BranchSearchRequest remoteRequest = BranchSearchRequest.create(query);
        BranchLocalSearchRequest localRequest = BranchLocalSearchRequest.create(query);

        return create(localRequest, remoteRequest);
    }

    public static BranchCompositeSearchRequest create(BranchAutoSuggestion suggestion) {
        // Records the suggestion click first, then tags both requests with AUTOSUGGEST_RESULTS as
        // their query source.
        BranchSearchInternal.getInstance().trackClick(suggestion);

        BranchLocalSearchRequest localRequest = BranchLocalSearchRequest.create(suggestion.getQuery());
        SearchResultType querySource = SearchResultType.AUTOSUGGEST_RESULTS;

        return create(localRequest.setQuerySource(querySource),
                BranchSearchRequest.create(suggestion.getQuery()).setQuerySource(querySource));
    }

    public static BranchCompositeSearchRequest create(BranchLocalSearchRequest localRequest,
                                                 BranchSearchRequest remoteRequest) throws IllegalArgumentException {
        // Queries are compared only when a remote request exists; with a null remote, the local
        // request alone sets the query. Example: local "pizza" with remote "pizzas" throws.
        if (remoteRequest != null && !localRequest.getQuery().equals(remoteRequest.getQuery())) {
            throw new IllegalArgumentException(
                    "Local and remote search requests' queries must be identical when constructing BranchCompositeSearchRequest.");
        }

        return new BranchCompositeSearchRequest(localRequest, remoteRequest);
    }

    public BranchCompositeSearchRequest(BranchLocalSearchRequest localRequest,
                                    @Nullable BranchSearchRequest remoteRequest) {
        this.localRequest = localRequest;
        this.remoteRequest = remoteRequest;
        // The app store request always takes the local query. The public constructor does not
        // compare it with the remote one.
        this.query = new BranchAppStoreRequest(localRequest.getQuery());
    }

    @NonNull
    public BranchLocalSearchRequest getLocalRequest() {
        return localRequest;
    }

    @Nullable
    public BranchSearchRequest getRemoteRequest() {
        return remoteRequest;
    }
}
