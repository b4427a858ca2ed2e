package io.branch.search;

import java.io.IOException;

/**
 * Exception that indicates that the bandwidth usage limit has been reached and further
 * requests should not continue. It is thrown when the network call is initiated.
 */
public class NetworkLimitException extends IOException {
    /**
     * Extends IOException so it travels through OkHttp interceptor chains like any other network
     * failure.
     */
    public NetworkLimitException(String message) {
        super(message);
    }
}
