/*
 * Turns a query-hints response into hint objects and records them for analytics. fromJson opens
 * one VirtualRequest tagged with the remote hints API and builds each hint with that request's
 * path tag and id. It adds each hint to the request and sends the request once, after the loop.
 */
package io.branch.search;

import androidx.annotation.NonNull;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The query hints of one request.
 */
public class BranchQueryHintResult {
    public final List<BranchQueryHint> hints;
    public final String requestId;

    public BranchQueryHintResult(@NonNull List<BranchQueryHint> hints, String requestId) {
        this.hints = hints;
        this.requestId = requestId;
    }

    public List<BranchQueryHint> getHints() {
        return hints;
    }

    /**
     * Reads the "results" array of a hints response, each entry with its "query"; entries without
     * one are skipped. The parsed hints are sent as one virtual request.
     */
    public static BranchQueryHintResult fromJson(@NonNull BranchQueryHintRequest request, @NonNull JSONObject json) {
        VirtualRequest virtualRequest = new VirtualRequest(request, AnalyticsEntity.REMOTE_HINTS_API,
                AnalyticsEntity.REMOTE_HINTS_RESULT, json.optString("request_id"), VirtualRequest.createCounter());
        List<BranchQueryHint> hints = new ArrayList<>();
        // A missing or non-array "results" gives an empty hint list, and the virtual request is
        // still sent.
        JSONArray results = json.optJSONArray("results");
        if (results != null) {
            for (int i = 0; i < results.length(); i++) {
                try {
                    // An entry that is not an object or lacks "query" throws JSONException; it is
                    // logged and skipped, and later entries still parse.
                    JSONObject result = results.getJSONObject(i);
                    // result_id falls back to the array index, so the entry at index 2 with no
                    // result_id gets id 2.
                    BranchQueryHint hint = new BranchQueryHint(virtualRequest.pathTag, result.getString("query"),
                            virtualRequest.requestId, result.optInt("result_id", i), null);
                    virtualRequest.addResultWithoutExtras(hint);
                    hints.add(hint);
                } catch (JSONException e) {
                    SdkLog.logException("BranchQueryHintResult.fromJson", e);
                }
            }
        }
        virtualRequest.send();
        return new BranchQueryHintResult(hints, virtualRequest.requestId);
    }
}
