package io.branch.search;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An error of a request to the search service; it is a JSON object holding its code and message.
 */
public class BranchSearchError extends JSONObject {
    public static final String KEY_CODE = "error_code";
    public static final String KEY_MESSAGE = "error_message";

    /** The kinds of error. */
    public enum ERR_CODE {
        BAD_REQUEST_ERR(400, "The request was not valid."),
        UNAUTHORIZED_ERR(401, "The key is not valid."),
        NOT_FOUND_ERR(404, "The service was not found."),
        REQUEST_TIMED_OUT_ERR(408, "The request timed out."),
        TOO_MANY_REQUESTS_ERR(429, "Too many requests."),
        INTERNAL_SERVER_ERR(500, "The service failed."),
        BRANCH_NO_CONNECTIVITY_ERR(-1, "No network."),
        OPTED_OUT_OF_TRACKING(-2, "The user opted out of this feature."),
        POST_PROCESSING_ERR(-3, "The results could not be processed."),
        ROUTING_ERR_UNABLE_TO_OPEN_APP(-4, "The result could not be opened."),
        UNKNOWN_ERR(-5, "Unknown error.");

        public final int code;
        public final String message;

        ERR_CODE(int code, String message) {
            this.code = code;
            this.message = message;
        }

        /** The error of an HTTP status: its own kind, a server error from 500, else bad request. */
        public static ERR_CODE fromStatusCode(int statusCode) {
            for (ERR_CODE value : values()) {
                if (value.code == statusCode) return value;
            }
            return statusCode >= 500 ? INTERNAL_SERVER_ERR : BAD_REQUEST_ERR;
        }
    }

    private final ERR_CODE errCode;

    public BranchSearchError(ERR_CODE code) {
        errCode = code;
        putSafe(KEY_CODE, code.code);
        putSafe(KEY_MESSAGE, code.message);
    }

    /** An error the service described itself, with "code" and "message". */
    public BranchSearchError(JSONObject json) {
        int code = json.optInt("code", json.optInt(KEY_CODE, UNKNOWN_CODE));
        errCode = ERR_CODE.fromStatusCode(code);
        putSafe(KEY_CODE, code);
        putSafe(KEY_MESSAGE, json.optString("message", json.optString(KEY_MESSAGE, errCode.message)));
    }

    private static final int UNKNOWN_CODE = -5;

    private void putSafe(String key, Object value) {
        try {
            put(key, value);
        } catch (JSONException e) {
            SdkLog.logException("BranchSearchError", e);
        }
    }

    public ERR_CODE getErrorCode() {
        return errCode;
    }

    public String getErrorMsg() {
        return optString(KEY_MESSAGE);
    }
}
