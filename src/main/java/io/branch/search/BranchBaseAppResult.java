/*
 * Holds one app-level search result: the app's package, user profile, display name, icon URL,
 * ranking hint, score and its list of link results, plus the ids used for analytics. Instances are
 * built from API data, restored from a Parcel, or copied from another result. Each link is tied
 * back to this object through setParent: the Parcel constructor does this itself, and
 * setLinkParents does it for results built the other two ways. Icon loading prefers the installed
 * app icon over the remote URL, and the four JSON builders supply the per-event analytics fields.
 */
package io.branch.search;

import android.graphics.drawable.Drawable;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.UserHandle;
import android.os.UserManager;
import android.text.TextUtils;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RestrictTo;

import java.util.List;

import org.json.JSONObject;

/**
 * <p>Class representing a single result from the Branch Search API.</p>
 * <p>
 * This includes associated {@link BranchBaseLinkResult}.
 * It be also be used for querying metadata about the associated app and its icons.
 */
public abstract class BranchBaseAppResult<Link extends BranchBaseLinkResult>
        extends AnalyticsEntity
        implements Parcelable {
    public final String packageName;
    public final UserHandle userHandle;
    public final String appName;
    /**
     * Left non-final, like bundleSourceId and score, so it can be replaced after construction;
     * both icon loaders read it at call time.
     */
    public String appIconUrl;
    public final String rankingHint;
    public final List<Link> links;
    public String bundleSourceId;
    public final SearchScope resultType;
    public float score;

    public BranchBaseAppResult(@NonNull String apiName,
                               @NonNull String requestId,
                               @NonNull Integer resultId,
                               @Nullable String packageName,
                               @Nullable UserHandle userHandle,
                               @Nullable String appName,
                               @Nullable String appIconUrl,
                               @Nullable String rankingHint,
                               float score,
                               @NonNull List<Link> links,
                               @NonNull SearchScope resultType,
                               @Nullable String bundleSourceId) {
        // The session id comes from the current analytics window when the object is built, not
        // from the API response. Unlike the Parcel constructor, this does not point the links back
        // at this result; call setLinkParents if getParent on a link must return this object.
        super(apiName, requestId, resultId);

        this.sessionId = BranchAnalytics.getAnalyticsWindowId();
        this.requestId = requestId;
        this.packageName = packageName;
        this.userHandle = userHandle;
        this.appName = appName;
        this.appIconUrl = appIconUrl;
        this.rankingHint = rankingHint;
        this.score = score;
        this.links = links;
        this.resultType = resultType;
        this.bundleSourceId = bundleSourceId;
    }

    public BranchBaseAppResult(@NonNull Parcel in, @NonNull Parcelable.Creator<Link> creator) {
        // Reads fields in exactly the order writeToParcel writes them: api name, request id,
        // result id, session id, package, user handle, app name, icon URL, ranking hint, score,
        // links, result type, bundle source id. Changing either side alone shifts every later
        // field.
        super(in.readString(), in.readString(), in.readInt());
        this.sessionId = in.readString();
        this.packageName = in.readString();
        this.userHandle = UserHandle.readFromParcel(in);
        this.appName = in.readString();
        this.appIconUrl = in.readString();
        this.rankingHint = in.readString();
        this.score = in.readFloat();
        this.links = in.createTypedArrayList(creator);
        // Link parents are not part of the parcel, so each restored link is pointed back at this
        // new result here.
        for (Link link : links) {
            link.setParent(this);
        }
        // SearchScope's toString() is the constant name, so valueOf reads it back.
        this.resultType = SearchScope.valueOf(in.readString());
        this.bundleSourceId = in.readString();
    }

    // Copy constructor to be used by subclasses in their own copy constructor
    public BranchBaseAppResult(@NonNull BranchBaseAppResult result) {
        super(result.apiName, result.requestId, result.resultId);
        this.sessionId = result.sessionId;
        this.packageName = result.packageName;
        this.userHandle = result.userHandle;
        this.appName = result.appName;
        this.appIconUrl = result.appIconUrl;
        this.rankingHint = result.rankingHint;
        this.score = result.score;
        // The same List object is shared with result, not copied, so its links still report result
        // as their parent until setLinkParents is called on this copy.
        this.links = result.links;
        this.resultType = result.resultType;
        this.bundleSourceId = result.bundleSourceId;
    }

    /**
     * Points every link in links at this result; each call just overwrites the parent again, so
     * repeating it is harmless.
     */
    public void setLinkParents() {
        for (Link link : links) {
            link.setParent(this);
        }
    }

    /**
     * Returns the package name.
     *
     * @return the package name
     */
    public String getPackageName() {
        return packageName;
    }

    /**
     * Returns the app name.
     *
     * @return the app name
     */
    public String getAppName() {
        return appName;
    }

    /**
     * Returns the icon URL.
     *
     * @return the icon URL
     */
    public String getAppIconUrl() {
        return appIconUrl;
    }

    /**
     * Returns the user handle.
     *
     * @return the user handle
     */
    public UserHandle getUserHandle() {
        return userHandle;
    }

    /**
     * Returns the links of this result.
     *
     * @return the links
     */
    public List<Link> getLinks() {
        return links;
    }

    /**
     * Returns true if this result is an advertisement.
     *
     * @return true if this result is an advertisement
     */
    public boolean isAd() {
        // A null or empty hint means not an ad. Otherwise the check is a case-insensitive prefix
        // match: "Featured_Top" lowercases to "featured_top" and counts as an ad, while "not
        // featured" does not.
        if (TextUtils.isEmpty(rankingHint)) {
            return false;
        }

        return rankingHint.toLowerCase().startsWith("featured");
    }

    /**
     * Delivers the icon through callback instead of a view, and exactly one branch runs per call:
     * the installed-app icon from AppIconCache (callback fires at once), else the remote
     * appIconUrl through ImageCache (callback fires when the drawable arrives), else a log entry
     * and onLoaded with null. The cast to App is unchecked, so the caller's type parameter must
     * match this result's class.
     */
    public <App extends BranchBaseAppResult<?>> void loadIconDrawableInternal(@NonNull final BranchDrawableCallback<App> callback) {
        Drawable cachedIcon = AppIconCache.getIcon(
                getPackageName(), userHandle, BranchSearchInternal.getInstance());
        if (cachedIcon != null) {
            callback.onLoaded((App)this, cachedIcon);
            return;
        }

        if (!TextUtils.isEmpty(appIconUrl)) {
            ImageFetchModel imageFetchModel = new ImageFetchModel(appIconUrl, resultType);
            ImageCache.getInstance().loadDrawable(imageFetchModel, new ImageCache.DrawableCallback() {
                @Override
                public void onDrawableLoaded(Drawable drawable) {
                    callback.onLoaded((App) BranchBaseAppResult.this, drawable);
                }
            });
            return;
        }

        SdkLog.logToBranch("App.loadIconDrawableInternal", packageName + " " + userHandle);
        callback.onLoaded((App)this, null);
    }

    /**
     * Loads an app icon into the specified image view.
     *
     * @param view the image view to load the icon into
     */
    public void loadIconDrawable(@NonNull ImageView view) {
        // Same lookup order as loadIconDrawableInternal, but it writes into view. The cached
        // installed icon is set directly, and a remote URL is handed to ImageCache.loadInto with
        // no placeholder and no fallback URL. With neither available, the call only logs.
        Drawable cachedIcon = AppIconCache.getIcon(
                getPackageName(), userHandle, BranchSearchInternal.getInstance());
        if (cachedIcon != null) {
            view.setImageDrawable(cachedIcon);

            // Remove any previous load operation.
            view.setTag(R.id.branch_url_id, null);
            return;
        }

        if (!TextUtils.isEmpty(appIconUrl)) {
            ImageCache.getInstance().loadInto(
                    new ImageFetchModel(appIconUrl, resultType), view, null, null);
            return;
        }

        // Here we leave the image alone, will keep eventual previous content.
        SdkLog.logToBranch("App.loadIconDrawable", packageName + " " + userHandle);
    }

    @Override
    public JSONObject getImpressionJson() {
        // The impression payload carries the package, analytics window id, request id and result
        // id. bundle_source_id is added only when non-empty, so the key is left out for both null
        // and "".
        JSONObject body = new JSONObject();

        LoggerUtil.addImpressionField(this, body, "package_name", getPackageName());
        LoggerUtil.addImpressionField(this, body, "analytics_window_id", getSessionId());
        LoggerUtil.addImpressionField(this, body, "request_id", getRequestId());
        LoggerUtil.addImpressionField(this, body, "result_id", getResultId());

        if (!TextUtils.isEmpty(bundleSourceId)) {
            LoggerUtil.addImpressionField(this, body, "bundle_source_id", bundleSourceId);
        }

        return body;
    }

    @Override
    public JSONObject getParseJson() {
        // The parse payload is smaller: package and result id only, with no window id, request id
        // or timestamp.
        JSONObject body = new JSONObject();

        LoggerUtil.addParseField(this, body, "package_name", getPackageName());
        LoggerUtil.addParseField(this, body, "result_id", getResultId());

        if (!TextUtils.isEmpty(bundleSourceId)) {
            LoggerUtil.addParseField(this, body, "bundle_source_id", bundleSourceId);
        }

        return body;
    }

    @Override
    public JSONObject getClickJson() {
        // Stamps the wall-clock time of this call, so building the payload twice for one click
        // gives two different timestamps.
        JSONObject body = new JSONObject();

        LoggerUtil.addClickField(this, body, "package_name", getPackageName());
        LoggerUtil.addClickField(this, body, "analytics_window_id", getSessionId());
        LoggerUtil.addClickField(this, body, "request_id", getRequestId());
        LoggerUtil.addClickField(this, body, "timestamp", System.currentTimeMillis());
        LoggerUtil.addClickField(this, body, "result_id", getResultId());

        if (!TextUtils.isEmpty(bundleSourceId)) {
            LoggerUtil.addClickField(this, body, "bundle_source_id", bundleSourceId);
        }

        return body;
    }

    @Override
    public JSONObject getRemovalJson(String reason) {
        // The caller's reason string is sent as given, alongside the package and result id.
        JSONObject body = new JSONObject();

        LoggerUtil.addRemovalField(this, body, "package_name", getPackageName());
        LoggerUtil.addRemovalField(this, body, "result_id", getResultId());
        LoggerUtil.addRemovalField(this, body, "reason", reason);

        if (!TextUtils.isEmpty(bundleSourceId)) {
            LoggerUtil.addRemovalField(this, body, "bundle_source_id", bundleSourceId);
        }

        return body;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Must stay in step with the Parcel constructor's read order. resultType is written
        // through toString, so it must be non-null here.
        dest.writeString(apiName);
        dest.writeString(requestId);
        dest.writeInt(resultId);
        dest.writeString(sessionId);
        dest.writeString(packageName);
        UserHandle.writeToParcel(userHandle, dest);
        dest.writeString(appName);
        dest.writeString(appIconUrl);
        dest.writeString(rankingHint);
        dest.writeFloat(score);
        dest.writeTypedList(links);
        dest.writeString(resultType.toString());
        dest.writeString(bundleSourceId);
    }

    /**
     * @hide
     */
    @RestrictTo(RestrictTo.Scope.LIBRARY)
    @Override
    public UnifiedEntityRow prepareUnifiedEntity() {
        // Builds the row for an app result with a null entity id and a null shortcut id. The user
        // is stored as the UserManager serial number of userHandle rather than the handle itself,
        // and the current time is the row timestamp.
        UserManager um = BranchSearchInternal.getInstance().getContext().getSystemService(UserManager.class);
        return new UnifiedEntityRow(
                requestId,
                resultId,
                null,
                packageName,
                null,
                um.getSerialNumberForUser(userHandle),
                System.currentTimeMillis());
    }
}
