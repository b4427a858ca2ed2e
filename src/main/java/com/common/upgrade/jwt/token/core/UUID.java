/*
 * Plain holder for the sessionId and uuid strings that UUID$$JsonObjectMapper reads and writes.
 */
package com.common.upgrade.jwt.token.core;

public class UUID {

    private String sessionId;

    private String uuid;

    public String getSessionId() {
        return sessionId;
    }

    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    public String getUuid() {
        return uuid;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }
}
