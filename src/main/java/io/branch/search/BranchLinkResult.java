package io.branch.search;

import android.os.Parcel;
import android.os.Parcelable;
import android.os.UserHandle;

import androidx.annotation.NonNull;

import org.json.JSONObject;

/**
 * A link returned by the search service.
 */
public class BranchLinkResult extends BranchBaseLinkResult {

    public BranchLinkResult(@NonNull JSONObject data,
                            @NonNull String apiName,
                            @NonNull String requestId,
                            int resultId,
                            String appName,
                            String packageName,
                            SearchScope scope,
                            UserHandle userHandle,
                            String impressionUrl) {
        super(data, apiName, requestId, resultId, appName, packageName, scope, userHandle, impressionUrl);
    }

    public BranchLinkResult(Parcel in) {
        super(in);
    }

    /** The app result this link belongs to. */
    public BranchAppResult getParentAppGroup() {
        return (BranchAppResult) getParent();
    }

    /** The icon of the link's app, shown when the link has no image of its own. */
    public String getAppIconUrl() {
        return getParent() != null ? getParent().getAppIconUrl() : null;
    }

    public static final Parcelable.Creator<BranchLinkResult> CREATOR = new Parcelable.Creator<BranchLinkResult>() {
        @Override
        public BranchLinkResult createFromParcel(Parcel in) {
            return new BranchLinkResult(in);
        }

        @Override
        public BranchLinkResult[] newArray(int size) {
            return new BranchLinkResult[size];
        }
    };
}
