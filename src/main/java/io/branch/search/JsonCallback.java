package io.branch.search;

import org.json.JSONObject;

/**
 * Callback that receives a JSON object.
 */
public interface JsonCallback {
    void accept(JSONObject json);
}
