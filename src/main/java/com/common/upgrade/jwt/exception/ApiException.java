package com.common.upgrade.jwt.exception;

/**
 * A request the server answered with an HTTP error.
 */
public class ApiException extends RuntimeException {
    private final int code;

    public ApiException(int code, String message) {
        super(message);
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
