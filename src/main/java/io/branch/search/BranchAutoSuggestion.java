/*
 * Represents one completion of the user's query that can travel in a Parcel. The suggestion text
 * is passed to the base class along with the fixed label "suggestion" and is also the query to run
 * when the completion is picked.
 */
package io.branch.search;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;

/**
 * One completion of the user's query.
 */
public class BranchAutoSuggestion extends QueryTextEntity implements Parcelable {
    public final String suggestion;

    public BranchAutoSuggestion(@NonNull String apiName, String suggestion, String requestId, int resultId) {
        super(apiName, "suggestion", suggestion, requestId, resultId);
        this.suggestion = suggestion;
    }

    /** The suggested query, to search for when the suggestion is picked. */
    public String getQuery() {
        return suggestion;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The fields are written in the order createFromParcel reads them: API name, suggestion,
        // request id, result id; changing one side without the other mixes up the fields.
        dest.writeString(apiName);
        dest.writeString(suggestion);
        dest.writeString(requestId);
        dest.writeInt(resultId);
    }

    public static final Parcelable.Creator<BranchAutoSuggestion> CREATOR = new Parcelable.Creator<BranchAutoSuggestion>() {
        @Override
        public BranchAutoSuggestion createFromParcel(Parcel in) {
            // Java evaluates arguments left to right, so the four reads happen in the order they
            // were written.
            return new BranchAutoSuggestion(in.readString(), in.readString(), in.readString(), in.readInt());
        }

        @Override
        public BranchAutoSuggestion[] newArray(int size) {
            return new BranchAutoSuggestion[size];
        }
    };
}
