/*
 * A suggested query kept as a QueryTextEntity of type "hint". Its event JSON is the base event
 * JSON plus bundle_source_id, which putOpt leaves out when the id is null, as it always is for
 * hints parsed by BranchQueryHintResult.
 */
package io.branch.search;

import androidx.annotation.NonNull;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One suggested query.
 */
public class BranchQueryHint extends QueryTextEntity {
    public final String hint;
    public final String bundleSourceId;

    public BranchQueryHint(@NonNull String apiName, String hint, String requestId, int resultId, String bundleSourceId) {
        super(apiName, "hint", hint, requestId, resultId);
        this.hint = hint;
        this.bundleSourceId = bundleSourceId;
    }

    @Override
    JSONObject toEventJson() {
        JSONObject body = super.toEventJson();
        try {
            body.putOpt("bundle_source_id", bundleSourceId);
        } catch (JSONException e) {
            SdkLog.logException("BranchQueryHint.toEventJson", e);
        }
        return body;
    }
}
