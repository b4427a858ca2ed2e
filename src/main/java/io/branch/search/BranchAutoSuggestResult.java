/*
 * Turns a server autosuggest response into suggestion objects that can be passed between Android
 * components as a Parcelable. fromJson builds a VirtualRequest tagged autosuggest, registers each
 * parsed suggestion with it and sends it. It then returns the suggestions together with that
 * request's id. The parcel format writes the suggestion list before the request id, and CREATOR
 * reads them back in the same order.
 */
package io.branch.search;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BranchAutoSuggestResult implements Parcelable {
    @NonNull
    public final String requestId;
    @NonNull
    public final List<BranchAutoSuggestion> suggestions;


    public BranchAutoSuggestResult(@NonNull List<BranchAutoSuggestion> suggestions,
                                    @NonNull String requestId) {
        this.suggestions = suggestions;
        this.requestId = requestId;
    }

    @Nullable
    public static BranchAutoSuggestResult fromJson(@NonNull BranchAutoSuggestRequest request,
                                            @NonNull JSONObject json) {
        final VirtualRequest virtualRequest;
        virtualRequest = new VirtualRequest(request, "autosuggest",
                "autosuggest", json.optString("request_id"),
                VirtualRequest.createCounter());

        List<BranchAutoSuggestion> results = new ArrayList<>();
        JSONArray resultsJson = json.optJSONArray("results");
        // A response without a results array yields an empty list, but the virtual request is
        // still sent.
        if (resultsJson != null) {
            for (int i = 0; i < resultsJson.length(); ++i) {
                // An entry with no suggestion text is logged and skipped, and later entries are
                // still parsed; a missing result_id becomes 0.
                try {
                    JSONObject result = resultsJson.getJSONObject(i);

                    String suggestion = result.getString("suggestion");
                    int resultId = result.optInt("result_id");
                    BranchAutoSuggestion branchAutoSuggestion = new BranchAutoSuggestion(virtualRequest.pathTag,
                            suggestion, virtualRequest.requestId, resultId);
                    virtualRequest.addResultWithoutExtras(branchAutoSuggestion);
                    results.add(branchAutoSuggestion);
                } catch (JSONException e) {
                    SdkLog.logException("BranchAutoSuggestResult.createFromJson", e);
                }
            }
        }

        virtualRequest.send();

        return new BranchAutoSuggestResult(results, virtualRequest.requestId);
    }

    @NonNull
    public List<BranchAutoSuggestion> getSuggestions() {
        return suggestions;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(@NonNull Parcel dest, int flags) {
        // The write order must match createFromParcel: list first, then request id.
        dest.writeTypedList(suggestions);
        dest.writeString(requestId);
    }

    public static final Parcelable.Creator<BranchAutoSuggestResult> CREATOR = new Parcelable.Creator<BranchAutoSuggestResult>() {
        @Override
        public BranchAutoSuggestResult createFromParcel(Parcel source) {
            // readTypedList fills the list it is given, building each item with
            // BranchAutoSuggestion.CREATOR.
            List<BranchAutoSuggestion> suggestions = new ArrayList<>();
            source.readTypedList(suggestions, BranchAutoSuggestion.CREATOR);
            String requestId = source.readString();
            return new BranchAutoSuggestResult(suggestions, requestId);
        }

        @Override
        public BranchAutoSuggestResult[] newArray(int size) {
            return new BranchAutoSuggestResult[size];
        }
    };
}
