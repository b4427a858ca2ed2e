package com.telmera.firebase;

/**
 * Answer of a request to the push server: success, and the response text.
 */
public interface CallbackRequestNotification {
    void requestCallback(boolean isSuccess, String result);
}
