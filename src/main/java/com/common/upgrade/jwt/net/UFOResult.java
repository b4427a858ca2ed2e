/*
 * Response envelope holding a numeric code, a payload of type T and a message; ApiCall fills it
 * from JSON or builds it directly with an error code and message.
 */
package com.common.upgrade.jwt.net;

public class UFOResult<T> {
    private int code;
    private T data;
    private String message;

    public UFOResult() {
    }

    public UFOResult(int statusCode, String error) {
        this.message = error;
        this.code = statusCode;
    }

    public String getMessage() {
        return this.message;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public void setData(T data) {
        this.data = data;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public int getCode() {
        return code;
    }

    public T getData() {
        return data;
    }
}
