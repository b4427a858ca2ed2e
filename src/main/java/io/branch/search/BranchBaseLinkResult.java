/*
 * Base for a single link result inside an app result. It reads its fields and launch handlers from
 * an API JSON object or a Parcel, loads an image for display, launches itself, and builds
 * analytics payloads. The handlers list drives most of this: open tries the handlers in order
 * until one launches, validate asks whether any handler can launch, and the first shortcut handler
 * found in the handler tree supplies both the icon and the shortcut id for the unified entity row.
 * That shortcut search is cached per instance. The owning app result is held in parent and is set
 * from outside through setParent.
 */
package io.branch.search;

import android.content.Context;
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

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * This abstract class is generalized to represent a single result from the Branch Search API.
 */
public abstract class BranchBaseLinkResult
        extends AnalyticsEntity
        implements ResultEntity, Parcelable {

    private static final String TAG = "BranchBaseLinkResult";
    /**
     * Filled by the constructors and never cleared here. List order is the order in which open and
     * validate try handlers, and the depth-first order in which findShortcut searches.
     */
    public final List<BranchLinkHandler> handlers = new ArrayList<>();
    private BranchLinkHandler.ShortcutHandler cachedShortcut = null;
    /**
     * A separate flag is needed because a finished search can find no shortcut and leave
     * cachedShortcut null; checking cachedShortcut alone would redo the search on every call.
     */
    private boolean cachedShortcutSearchDone = false;
    public UserHandle userHandle;
    public String entity_id;
    private String name;
    private String description;
    public String image_url;
    private String app_name;
    public String ranking_hint;
    public String destination_store_id;
    private String click_tracking_url;
    private String bundle_source_id;
    private String impressionUrl;
    private SearchScope resultType;

    public static final String LINK_RESULT_ID_KEY = "result_id";
    private static final String BUNDLE_SOURCE_ID_KEY = "bundle_source_id";
    public static final String LINK_ENTITY_ID_KEY = "entity_id";
    public static final String LINK_NAME_KEY = "name";
    public static final String LINK_DESC_KEY = "description";
    public static final String LINK_IMAGE_URL_KEY = "image_url";
    public static final String LINK_RANKING_HINT_KEY = "ranking_hint";
    public static final String LINK_HANDLERS = "linking";
    public static final String LINK_TRACKING_KEY = "click_tracking_link";

    /**
     * @hide
     */
    @RestrictTo(RestrictTo.Scope.LIBRARY)
    public BranchBaseLinkResult(@NonNull JSONObject json,
                    @NonNull String apiName,
                    @NonNull String requestId,
                    @NonNull Integer resultId,
                    String app_name,
                    String destination_store_id,
                    SearchScope resultType,
                    UserHandle userHandle,
                    String impressionUrl) {
        // The text fields come from json under the LINK_*_KEY names and bundle_source_id. The app
        // name, destination package, scope, user handle and impression URL come from the caller's
        // arguments instead.
        super(apiName, requestId, resultId);
        entity_id = Util.getString(json, LINK_ENTITY_ID_KEY);
        name = Util.getString(json, LINK_NAME_KEY);
        description = Util.getString(json, LINK_DESC_KEY);
        image_url = Util.getString(json, LINK_IMAGE_URL_KEY);

        this.app_name = app_name;
        this.destination_store_id = destination_store_id;
        click_tracking_url = Util.getString(json, LINK_TRACKING_KEY);
        ranking_hint = Util.getString(json, LINK_RANKING_HINT_KEY);

        bundle_source_id = Util.getString(json, BUNDLE_SOURCE_ID_KEY);
        this.impressionUrl = impressionUrl;

        // A null or empty parse result leaves handlers empty. With no handlers, open returns an
        // error and validate records a removal and returns false.
        List<BranchLinkHandler> parsedHandlers = LinkingParser.parseLinkingArray(json.optJSONArray(LINK_HANDLERS));
        if (parsedHandlers != null && !parsedHandlers.isEmpty()) {
            handlers.addAll(parsedHandlers);
        }
        this.resultType = resultType;
        this.userHandle = userHandle;
    }

    public BranchBaseLinkResult(Parcel in) {
        // Reads in the same order writeToParcel writes. Neither the parent app result nor the
        // shortcut cache is in the parcel: BranchBaseAppResult's Parcel constructor restores the
        // parent, and the shortcut search runs again on first use.
        super(in.readString(), in.readString(), in.readInt());
        userHandle = UserHandle.readFromParcel(in);
        entity_id = in.readString();
        name = in.readString();
        description = in.readString();
        image_url = in.readString();
        app_name = in.readString();
        destination_store_id = in.readString();
        click_tracking_url = in.readString();
        ranking_hint = in.readString();
        // Appends into the final handlers list, which is still empty at this point, instead of
        // assigning a new list.
        in.readTypedList(handlers, BranchLinkHandler.CREATOR);
        resultType = SearchScope.valueOf(in.readString());
        bundle_source_id = in.readString();
        impressionUrl = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(getApiName());
        dest.writeString(getRequestId());
        dest.writeInt(getResultId());
        UserHandle.writeToParcel(userHandle, dest);
        dest.writeString(entity_id);
        dest.writeString(name);
        dest.writeString(description);
        dest.writeString(image_url);
        dest.writeString(app_name);
        dest.writeString(destination_store_id);
        dest.writeString(click_tracking_url);
        dest.writeString(ranking_hint);
        dest.writeTypedList(handlers);
        // Written as its toString form and read back with SearchScope.valueOf, so resultType must
        // be non-null when writing.
        dest.writeString(resultType.toString());
        dest.writeString(bundle_source_id);
        dest.writeString(impressionUrl);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Returns the name for the associated link.
     *
     * @return the name for the associated link.
     */
    @Override
    public String getName() {
        // Surrounding whitespace is trimmed on every call. The stored name stays untrimmed, and
        // that untrimmed value is what writeToParcel writes.
        return name.trim();
    }

    /**
     * Returns the description for the associated link.
     *
     * @return the description for the associated link.
     */
    @Nullable
    @Override
    public String getDescription() {
        return description;
    }

    /**
     * Returns the URL of the associated image.
     *
     * @return the URL of the associated image.
     */
    @Nullable
    @Override
    public String getImageUrl() {
        return image_url;
    }

    /**
     * Searches depth-first in list order. A ShortcutHandler at this level is returned at once, and
     * a HandlerGroup is searched fully before its later siblings; other handler types are skipped.
     * Example: [web, group[app, shortcut A], shortcut B] returns A. Returns null if no shortcut is
     * found anywhere.
     */
    private BranchLinkHandler.ShortcutHandler findShortcut(List<BranchLinkHandler> links) {
        for (BranchLinkHandler link : links) {
            if (link instanceof BranchLinkHandler.ShortcutHandler) {
                return (BranchLinkHandler.ShortcutHandler) link;
            } else if (link instanceof BranchLinkHandler.HandlerGroup) {
                BranchLinkHandler.HandlerGroup linkGroup = (BranchLinkHandler.HandlerGroup)link;
                BranchLinkHandler.ShortcutHandler sub = findShortcut(linkGroup.children);
                if (sub != null) return sub;
            }
        }
        return null;
    }

    /**
     * @hide
     */
    @RestrictTo(RestrictTo.Scope.LIBRARY)
    public BranchLinkHandler.ShortcutHandler findShortcut() {
        // Memoized: the tree is walked on the first call only, so handlers added after that call
        // are not seen.
        if (!cachedShortcutSearchDone) {
            cachedShortcut = findShortcut(handlers);
            cachedShortcutSearchDone = true;
        }
        return cachedShortcut;
    }

    /**
     * Loads the associated image into the specified image view.
     *
     * @param view the image view to load the image into
     */
    public void loadImageDrawable(@NonNull ImageView view) {
        // Tries these in order: the shortcut's own icon from AppIconCache; then image_url, with
        // the installed destination-app icon as placeholder and, for a BranchLinkResult, its app
        // icon URL as fallback; then that fallback URL alone; then the installed icon alone. A
        // shortcut whose icon is not cached falls through to the later steps.
        BranchLinkHandler.ShortcutHandler shortcut = findShortcut();
        if (shortcut != null) {
            Drawable d = AppIconCache.getShortcutIcon(getDestinationPackageName(), shortcut.userHandle, shortcut.shortcutId, BranchSearchInternal.getInstance());
            if (d != null) {
                view.setImageDrawable(d);
                return;
            }
        }

        Drawable placeholder = AppIconCache.getIcon(destination_store_id, userHandle, BranchSearchInternal.getInstance());
        // Only BranchLinkResult provides an app icon URL. For other subclasses this is null, and
        // the fallback-URL step is skipped.
        String fallbackIconUrl = this instanceof BranchLinkResult ? ((BranchLinkResult)this).getAppIconUrl() : null;

        if (!TextUtils.isEmpty(image_url)) {
            ImageCache.getInstance().loadInto(
                    new ImageFetchModel(image_url, resultType), view, placeholder, fallbackIconUrl);
            return;
        }

        if (!TextUtils.isEmpty(fallbackIconUrl)) {
            ImageCache.getInstance().loadInto(
                    new ImageFetchModel(fallbackIconUrl, resultType), view, placeholder, null);
            return;
        }

        if (placeholder != null) {
            view.setImageDrawable(placeholder);
            return;
        }

        // Here we leave the image alone, will keep eventual previous content.
        SdkLog.logToBranch("Link.loadImageDrawable", entity_id);
    }

    public <Link extends BranchBaseLinkResult> void loadImageDrawableInternal(@NonNull final BranchDrawableCallback<Link> callback) {
        Drawable d = null;

        // Here a found shortcut ends the search: the callback gets the shortcut icon even when it
        // is null, and image_url is not tried. With no shortcut, image_url is loaded
        // asynchronously; if it is empty, the callback gets null at once. There is no
        // installed-app-icon step on this path.
        BranchLinkHandler.ShortcutHandler shortcut = findShortcut();
        if (shortcut != null) {
            d = AppIconCache.getShortcutIcon(getDestinationPackageName(), shortcut.userHandle, shortcut.shortcutId, BranchSearchInternal.getInstance());
            callback.onLoaded((Link)this, d);
            return;
        }

        if (!TextUtils.isEmpty(image_url)) {
            ImageFetchModel imageFetchModel = new ImageFetchModel(image_url, resultType);
            ImageCache.getInstance().loadDrawable(imageFetchModel, new ImageCache.DrawableCallback() {
                @Override
                public void onDrawableLoaded(Drawable drawable) {
                    callback.onLoaded((Link) BranchBaseLinkResult.this, drawable);
                }
            });
            return;
        }

        SdkLog.logToBranch("Link.loadImageDrawableInternal", entity_id);
        callback.onLoaded((Link)this, null);
    }

    /**
     * Returns the app name.
     *
     * @return the app name
     */
    public String getAppName() {
        return app_name;
    }

    /**
     * Returns the destination package name to which the deeplink leads.
     *
     * @return destination package name
     */
    @Override
    public String getDestinationPackageName() {
        return destination_store_id;
    }

    /**
     * Returns the tracking URL for when the link is clicked.
     *
     * @return the tracking URL for when the link is clicked.
     */
    public String getClickTrackingUrl() {
        return click_tracking_url;
    }

    /**
     * Returns the URL to fire for impression tracking.
     *
     * @return the URL to fire for impression tracking.
     */
    public String getImpressionUrl() {
        return impressionUrl;
    }

    /**
     * Returns the result type.
     *
     * @return the result type
     */
    public SearchScope getResultType() {
        return resultType;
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
     * Returns true if this result is an advertisement.
     *
     * @return true if this result is an advertisement
     */
    public boolean isAd() {
        // Same rule as the app result: false when the hint is null or empty, otherwise a
        // case-insensitive "featured" prefix match.
        return !TextUtils.isEmpty(ranking_hint) && ranking_hint.toLowerCase().startsWith("featured");
    }

    @Override
    public JSONObject getImpressionJson() {
        // entity_id and bundle_source_id are added only when non-empty. Unlike the app result's
        // impression payload, no package name is sent.
        JSONObject body = new JSONObject();

        if (!TextUtils.isEmpty(entity_id)) {
            LoggerUtil.addImpressionField(this, body, LINK_ENTITY_ID_KEY, entity_id);
        }
        LoggerUtil.addImpressionField(this, body, "analytics_window_id", getSessionId());
        LoggerUtil.addImpressionField(this, body, "request_id", getRequestId());
        LoggerUtil.addImpressionField(this, body, "result_id", getResultId());

        if (!TextUtils.isEmpty(bundle_source_id)) {
            LoggerUtil.addImpressionField(this, body, BUNDLE_SOURCE_ID_KEY, bundle_source_id);
        }

        return body;
    }

    @Override
    public JSONObject getParseJson() {
        // The destination package is reported under the same package_name key that the app result
        // uses.
        JSONObject body = new JSONObject();

        if (!TextUtils.isEmpty(entity_id)) {
            LoggerUtil.addParseField(this, body, LINK_ENTITY_ID_KEY, entity_id);
        }
        LoggerUtil.addParseField(this, body, "package_name", getDestinationPackageName());
        LoggerUtil.addParseField(this, body, "result_id", getResultId());

        if (!TextUtils.isEmpty(bundle_source_id)) {
            LoggerUtil.addParseField(this, body, BUNDLE_SOURCE_ID_KEY, bundle_source_id);
        }

        return body;
    }

    @Override
    public JSONObject getClickJson() {
        // timestamp is taken when this payload is built, not when the click happened.
        JSONObject body = new JSONObject();

        if (!TextUtils.isEmpty(entity_id)) {
            LoggerUtil.addClickField(this, body, LINK_ENTITY_ID_KEY, entity_id);
        }
        LoggerUtil.addClickField(this, body, "analytics_window_id", getSessionId());
        LoggerUtil.addClickField(this, body, "request_id", getRequestId());
        LoggerUtil.addClickField(this, body, "timestamp", System.currentTimeMillis());
        LoggerUtil.addClickField(this, body, "result_id", getResultId());

        if (!TextUtils.isEmpty(bundle_source_id)) {
            LoggerUtil.addClickField(this, body, BUNDLE_SOURCE_ID_KEY, bundle_source_id);
        }

        return body;
    }

    @Override
    public JSONObject getRemovalJson(String reason) {
        // The reason string is passed through unchanged; the package field is the destination
        // package.
        JSONObject body = new JSONObject();

        if (!TextUtils.isEmpty(entity_id)) {
            LoggerUtil.addRemovalField(this, body, LINK_ENTITY_ID_KEY, entity_id);
        }
        LoggerUtil.addRemovalField(this, body, "package_name", getDestinationPackageName());
        LoggerUtil.addRemovalField(this, body, "result_id", getResultId());
        LoggerUtil.addRemovalField(this, body, "reason", reason);

        if (!TextUtils.isEmpty(bundle_source_id)) {
            LoggerUtil.addRemovalField(this, body, BUNDLE_SOURCE_ID_KEY, bundle_source_id);
        }

        return body;
    }

    /**
     * Execute the intent object that corresponds to this link. This will navigate the caller to the
     * appropriate app or web browser to view the corresponding content.
     * In the case where no handlers work, an error will be returned indicating so.
     *
     * @param context the context from which you are opening the app
     */
    public BranchSearchError open(@NonNull Context context) {
        // Click tracking and the local filter update happen before any handler is tried, so both
        // are recorded even when every handler fails and an error is returned.
        registerClickEventInternal();

        SearchClickEntry clickEntry = new SearchClickEntry(
                getSessionId(),
                getRequestId(),
                System.currentTimeMillis(),
                getDestinationPackageName(),
                getResultId(),
                entity_id);
        BranchSearchInternal.getInstance().localInterface.updateLocalFilter(clickEntry);

        // Handlers are tried in list order. The first whose launch reports success is logged with
        // its handler type and result data, and a null return tells the caller the open succeeded.
        for (BranchLinkHandler handler : handlers) {
            BranchLinkHandler.LaunchResult result = handler.launch(context, this);
            if (result.success) {
                BranchSearchInternal branch = BranchSearchInternal.getInstance();
                branch.logEntity(this, BranchLinkHandler.getHandlerType(handler), result.data);
                return null;
            }
        }

        SdkLog.logToBranch("LINK_FAILED_TO_OPEN", entity_id);
        return new BranchSearchError(BranchSearchError.ERR_CODE.ROUTING_ERR_UNABLE_TO_OPEN_APP);
    }

    public void registerClickEventInternal() {
        // Fires only when a tracking URL exists and the SDK instance is available. The request is
        // sent asynchronously, so this returns without waiting for it.
        if (!TextUtils.isEmpty(click_tracking_url)
                && BranchSearchInternal.getInstance() != null) {
            ClickTracker.sendAsync(click_tracking_url,
                    null,
                    RequestChannel.BRANCH_CLICK_TRACKING,
                    BranchSearchInternal.getInstance(),
                    null);
        }
    }

    public void registerClickEvent() {}

    /**
     * Not written to the parcel; the owning BranchBaseAppResult sets it through setParent.
     */
    private BranchBaseAppResult<? extends BranchBaseLinkResult> parent;

    public BranchBaseAppResult<? extends BranchBaseLinkResult> getParent() {
        return parent;
    }

    public void setParent(BranchBaseAppResult<? extends BranchBaseLinkResult> parent) {
        this.parent = parent;
    }

    /**
     * This call validates if an app has a handler that can be set up to launch the given result.
     * This validation will fail if all the linking options in the result are not available in the client app.
     * This will return true if any of these handlers reported success.
     *
     * @return true if the app has a handler able to launch the link.
     */
    public boolean validate(VirtualRequest request) {
        // Runs two passes. First, any directly linkable handler returns true without querying the
        // device. Only when no handler is directly linkable is each one asked canLaunch with the
        // SDK context. Example: with handlers [a, b] where only b is directly linkable, the result
        // is true and canLaunch is never called.
        Context context = BranchSearchInternal.getInstance().getContext();
        for (BranchLinkHandler handler : handlers) {
            if (handler.isDirectlyLinkable()) {
                // A directly linkable link is always possible.
                return true;
            }
        }

        // Otherwise check whether any handler can be launched.

        for (BranchLinkHandler handler : handlers) {
            if (handler.canLaunch(context, this)) return true;
        }

        // On failure, the result is recorded as removed on the request when one is given; a null
        // request just gets false back.
        if (request != null) {
            request.addRemoval(this, "Entity failed the linking validation test.");
        }

        return false;
    }

    /**
     * @hide
     */
    @RestrictTo(RestrictTo.Scope.LIBRARY)
    @Override
    public UnifiedEntityRow prepareUnifiedEntity() {
        // shortcutId and userId are both null when no shortcut handler exists. Otherwise userId is
        // the UserManager serial number of the shortcut's user handle, not of this link's
        // userHandle.
        BranchLinkHandler.ShortcutHandler shortcut = findShortcut();
        String shortcutId = shortcut == null ? null : shortcut.shortcutId;
        Long userId = shortcut != null ? BranchSearchInternal.getInstance().getContext().getSystemService(UserManager.class).getSerialNumberForUser(shortcut.userHandle) : null;
        UnifiedEntityRow nextEntity = new UnifiedEntityRow(
                requestId,
                resultId,
                entity_id,
                destination_store_id,
                shortcutId,
                userId,
                System.currentTimeMillis());

        return nextEntity;
    }
}
