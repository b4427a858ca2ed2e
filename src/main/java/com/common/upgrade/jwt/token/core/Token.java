/*
 * Holds the single jwt string read from or written to JSON.
 */
package com.common.upgrade.jwt.token.core;

public class Token {

    private String jwt;

    public String getJwt() {
        return jwt;
    }

    public void setJwt(String jwt) {
        this.jwt = jwt;
    }
}
