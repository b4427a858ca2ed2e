/*
 * Represents an app found in the app store as a link result. The store figures are kept in their
 * own fields, while the shared link fields are packed into a JSON object in the shape the base
 * link result reads, always under the app store API and scope and for the process's own user.
 */
package io.branch.search;

import android.os.Process;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * An app offered by the app store for a query, with its store details.
 */
public class BranchAppStoreLinkResult extends BranchBaseLinkResult {
    public final Float averageRating;
    public final Long ratingCount;
    public final String downloadsCount;
    public final String size;

    public BranchAppStoreLinkResult(String entityId, String requestId, int index, String packageName, String name,
                                    String appName, String rankingHint, String imageUrl, String description,
                                    String impressionUrl, String clickTrackingLink, Float averageRating,
                                    Long ratingCount, String downloadsCount, String size, String linking) {
        // The JSON is built by a static helper because no instance code may run before the
        // superclass constructor.
        super(toJson(entityId, name, description, imageUrl, rankingHint, clickTrackingLink, linking),
                AnalyticsEntity.APP_STORE_API, requestId, index, appName, packageName,
                SearchScope.APP_STORE_SEARCH, Process.myUserHandle(), impressionUrl);
        this.averageRating = averageRating;
        this.ratingCount = ratingCount;
        this.downloadsCount = downloadsCount;
        this.size = size;
    }

    private static JSONObject toJson(String entityId, String name, String description, String imageUrl,
                                     String rankingHint, String clickTrackingLink, String linking) {
        JSONObject json = new JSONObject();
        try {
            // Android's JSONObject.put with a null value removes the key, so any field passed as
            // null is simply absent from the object.
            json.put(LINK_ENTITY_ID_KEY, entityId);
            json.put(LINK_NAME_KEY, name);
            json.put(LINK_DESC_KEY, description);
            json.put(LINK_IMAGE_URL_KEY, imageUrl);
            json.put(LINK_RANKING_HINT_KEY, rankingHint);
            json.put(LINK_TRACKING_KEY, clickTrackingLink);
            // linking must be the text of a JSON array; null or empty leaves the handlers key out,
            // and unparsable text throws into the catch below.
            if (linking != null && !linking.isEmpty()) json.put(LINK_HANDLERS, new JSONArray(linking));
        } catch (JSONException e) {
            SdkLog.logException("BranchAppStoreLinkResult.toJson", e);
        }
        return json;
    }
}
