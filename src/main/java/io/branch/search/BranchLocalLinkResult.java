/*
 * Represents a link from the device's local content; it adds no state to its base and only narrows
 * the parent type. The JSON constructor takes userHandle before scope and passes them to the base
 * in the opposite order. CREATOR rebuilds instances through the Parcel constructor.
 */
package io.branch.search;

import android.os.Parcel;
import android.os.Parcelable;
import android.os.UserHandle;

import androidx.annotation.NonNull;

import org.json.JSONObject;

/**
 * A link found in the device's local content, such as an app shortcut or a bundle entity.
 */
public class BranchLocalLinkResult extends BranchBaseLinkResult {

    public BranchLocalLinkResult(@NonNull JSONObject data,
                                 @NonNull String apiName,
                                 @NonNull String requestId,
                                 int resultId,
                                 String appName,
                                 String packageName,
                                 UserHandle userHandle,
                                 SearchScope scope,
                                 String impressionUrl) {
        super(data, apiName, requestId, resultId, appName, packageName, scope, userHandle, impressionUrl);
    }

    public BranchLocalLinkResult(Parcel in) {
        super(in);
    }

    /** The app result this link belongs to. */
    public BranchLocalAppResult getParentAppResult() {
        // A null parent returns null; a parent of any other type throws ClassCastException.
        return (BranchLocalAppResult) getParent();
    }

    public static final Parcelable.Creator<BranchLocalLinkResult> CREATOR = new Parcelable.Creator<BranchLocalLinkResult>() {
        @Override
        public BranchLocalLinkResult createFromParcel(Parcel in) {
            return new BranchLocalLinkResult(in);
        }

        @Override
        public BranchLocalLinkResult[] newArray(int size) {
            return new BranchLocalLinkResult[size];
        }
    };
}
