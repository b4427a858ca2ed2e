/*
 * Represents an app found in the device's local content and opens it. open() takes one of two
 * paths. When implicitLinking is set, it builds link JSON that names the app and holds the handler
 * array, wraps that JSON in a BranchLocalLinkResult parented to this app, and returns that link's
 * open result. Otherwise it asks the configured intent handler to launch the package for the user.
 * After a successful launch it sends the default click tracking URL asynchronously, logs a
 * launch_intent entity and stores an AppClick in local settings. The Parcel code writes and reads
 * the two extra strings after the base fields.
 */
package io.branch.search;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.UserHandle;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * An app found in the device's local content, with its links.
 */
public class BranchLocalAppResult extends BranchBaseAppResult<BranchLocalLinkResult> {
    /** The "linking" array that opens the app itself, or null to start its launcher activity. */
    public final String implicitLinking;
    /** The click tracking URL of opening the app itself. */
    public final String defaultClickTrackingUrl;

    /**
     * The raw List is cast without a check to a list of BranchLocalLinkResult, so callers must
     * pass only that type; a wrong element only fails later, when a link is read out as that type.
     */
    @SuppressWarnings("unchecked")
    public BranchLocalAppResult(@NonNull String apiName, @NonNull String requestId, int resultId, String packageName,
                                UserHandle userHandle, String appName, String iconUrl, String rankingHint,
                                String implicitLinking, String defaultClickTrackingUrl, @NonNull List links,
                                @NonNull SearchScope scope, String bundleSourceId) {
        super(apiName, requestId, resultId, packageName, userHandle, appName, iconUrl, rankingHint, 0f,
                (List<BranchLocalLinkResult>) links, scope, bundleSourceId);
        this.implicitLinking = implicitLinking;
        this.defaultClickTrackingUrl = defaultClickTrackingUrl;
        // This runs after super has received the links and both fields are set, so the links
        // already exist when their parents are set.
        setLinkParents();
    }

    public BranchLocalAppResult(BranchLocalAppResult other) {
        super(other);
        this.implicitLinking = other.implicitLinking;
        this.defaultClickTrackingUrl = other.defaultClickTrackingUrl;
    }

    /**
     * The base fields are read first and then the two strings, in the same order writeToParcel
     * writes them; changing either order breaks unparceling.
     */
    public BranchLocalAppResult(Parcel in) {
        super(in, BranchLocalLinkResult.CREATOR);
        this.implicitLinking = in.readString();
        this.defaultClickTrackingUrl = in.readString();
    }

    /**
     * Opens the app: through its implicit linking when it has one, else through the configured
     * intent handler. The click is tracked and stored either way. Returns null when the app
     * opened.
     */
    public BranchSearchError open(@NonNull Context context) {
        // Only the launcher path below uses this instance, and that path checks it for null.
        BranchSearchInternal branch = BranchSearchInternal.getInstance();
        if (!TextUtils.isEmpty(implicitLinking)) {
            JSONObject data = new JSONObject();
            try {
                data.put(BranchBaseLinkResult.LINK_NAME_KEY, getAppName());
                // implicitLinking must parse as a JSON array; if it does not, the JSONException
                // leads to the unable-to-open error and the launcher is never tried.
                data.put(BranchBaseLinkResult.LINK_HANDLERS, new JSONArray(implicitLinking));
                // putOpt leaves the tracking key out when defaultClickTrackingUrl is null.
                data.putOpt(BranchBaseLinkResult.LINK_TRACKING_KEY, defaultClickTrackingUrl);
            } catch (JSONException e) {
                SdkLog.logException("BranchLocalAppResult.open", e);
                return new BranchSearchError(BranchSearchError.ERR_CODE.ROUTING_ERR_UNABLE_TO_OPEN_APP);
            }
            // The link carries this app's request and result ids, its name, package and user, and
            // resultType as its scope; its impression URL is null.
            BranchLocalLinkResult appLink = new BranchLocalLinkResult(data, apiName, requestId, resultId,
                    getAppName(), getPackageName(), getUserHandle(), resultType, null);
            appLink.setParent(this);
            // The link's result, null on success, is returned as it is, so the tracking and
            // AppClick steps below are skipped on this path.
            return appLink.open(context);
        }
        // This fails when the SDK has not been started or the handler could not launch the
        // package; in both cases nothing is tracked or stored.
        if (branch == null || !branch.configuration.intentHandler.openApp(context, getPackageName(), getUserHandle())) {
            SdkLog.logToBranch("BranchLocalAppResult.open", getPackageName());
            return new BranchSearchError(BranchSearchError.ERR_CODE.ROUTING_ERR_UNABLE_TO_OPEN_APP);
        }
        if (!TextUtils.isEmpty(defaultClickTrackingUrl)) {
            ClickTracker.sendAsync(defaultClickTrackingUrl, null, RequestChannel.BRANCH_CLICK_TRACKING, branch, null);
        }
        branch.logEntity(this, "launch_intent");
        // The click is stored with the current wall-clock time, together with this result's
        // session and request ids.
        branch.localInterface.updateLocalSettings(new AppClick(getSessionId(), getRequestId(),
                System.currentTimeMillis(), getPackageName()));
        return null;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The base fields go first, to match the read order in the Parcel constructor.
        super.writeToParcel(dest, flags);
        dest.writeString(implicitLinking);
        dest.writeString(defaultClickTrackingUrl);
    }

    public static final Parcelable.Creator<BranchLocalAppResult> CREATOR = new Parcelable.Creator<BranchLocalAppResult>() {
        @Override
        public BranchLocalAppResult createFromParcel(Parcel in) {
            return new BranchLocalAppResult(in);
        }

        @Override
        public BranchLocalAppResult[] newArray(int size) {
            return new BranchLocalAppResult[size];
        }
    };
}
