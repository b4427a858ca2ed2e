/*
 * Represents an app returned by the search service, together with its link results, and rebuilds
 * one from a Parcel or from a response's JSON. listFromJson draws an index from the virtual
 * request for the app and then for each of its links, registers every one with that request, and
 * keeps in the app only the links that pass validation. The link list handed to the constructor is
 * the same list that is filled afterwards, so the app's links grow after it is built.
 */
package io.branch.search;

import android.os.Parcel;
import android.os.Parcelable;
import android.os.Process;

import androidx.annotation.NonNull;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * An app returned by the search service, with its links.
 */
public class BranchAppResult extends BranchBaseAppResult<BranchLinkResult> {

    public BranchAppResult(@NonNull String apiName, @NonNull String requestId, int resultId, String packageName,
                           String appName, String appIconUrl, String rankingHint, float score,
                           @NonNull List<BranchLinkResult> links, @NonNull SearchScope scope) {
        // The user is always the calling process's own user, and the last argument is passed as
        // null.
        super(apiName, requestId, resultId, packageName, Process.myUserHandle(), appName, appIconUrl,
                rankingHint, score, links, scope, null);
        // When called from listFromJson the list is still empty at this point, which is why that
        // method sets each link's parent itself as it adds it.
        setLinkParents();
    }

    public BranchAppResult(Parcel in) {
        // The superclass reads the fields and uses BranchLinkResult's CREATOR for the links, so
        // the parcel must hold links written as BranchLinkResult.
        super(in, BranchLinkResult.CREATOR);
    }

    /**
     * Reads the "results" array of a search or zero state response: apps with "package_name",
     * "app_name", "app_icon_url", "ranking_hint", "score" and their "links". Each app and link is
     * added to the virtual request, and links that no handler can open are left out.
     */
    static List<BranchAppResult> listFromJson(JSONObject json, VirtualRequest virtualRequest, String linkApi, SearchScope scope) {
        List<BranchAppResult> apps = new ArrayList<>();
        JSONArray results = json.optJSONArray("results");
        // A response without a results array yields an empty list, not null.
        if (results == null) return apps;
        for (int i = 0; i < results.length(); i++) {
            // A JSON error inside one app, such as a missing package_name or a link that is not an
            // object, is logged and drops that app only. If it happens after the app was
            // registered with the request, the app stays registered but is not returned.
            try {
                JSONObject app = results.getJSONObject(i);
                String packageName = app.getString("package_name");
                // Without app_name the package name is used, and that name is also passed to each
                // of the app's links.
                String appName = app.optString("app_name", packageName);
                List<BranchLinkResult> links = new ArrayList<>();
                BranchAppResult result = new BranchAppResult(virtualRequest.pathTag, virtualRequest.requestId,
                        virtualRequest.nextIndex(), packageName, appName, app.optString("app_icon_url", null),
                        app.optString("ranking_hint", ""), (float) app.optDouble("score", 0), links, scope);
                virtualRequest.addResultWithoutExtras(result);
                JSONArray linksJson = app.optJSONArray("links");
                // The null check sits in the loop condition, so an app without a links array is
                // kept with an empty list.
                for (int j = 0; linksJson != null && j < linksJson.length(); j++) {
                    JSONObject linkJson = linksJson.getJSONObject(j);
                    BranchLinkResult link = new BranchLinkResult(linkJson, linkApi, virtualRequest.requestId,
                            virtualRequest.nextIndex(), appName, packageName, scope, Process.myUserHandle(),
                            linkJson.optString("impression_url", null));
                    link.setParent(result);
                    // Every link is registered with the request, even one that then fails
                    // validation and is left out of the app.
                    virtualRequest.addResultWithoutExtras(link);
                    if (link.validate(virtualRequest)) links.add(link);
                }
                apps.add(result);
            } catch (JSONException e) {
                SdkLog.logException("BranchAppResult.listFromJson", e);
            }
        }
        return apps;
    }

    public static final Parcelable.Creator<BranchAppResult> CREATOR = new Parcelable.Creator<BranchAppResult>() {
        @Override
        public BranchAppResult createFromParcel(Parcel in) {
            return new BranchAppResult(in);
        }

        @Override
        public BranchAppResult[] newArray(int size) {
            return new BranchAppResult[size];
        }
    };
}
