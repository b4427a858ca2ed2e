package com.common.upgrade.jwt.token;

import android.net.Uri;

import com.common.upgrade.jwt.net.Request2;

/**
 * Where the upgrade server is and how this app is known to it. The server's address is the
 * setting "upgrade.api.url"; the app's key for the whitelist is the setting "upgrade.api.key".
 */
public class TokenConfig {
    private static final TokenConfig INSTANCE = new TokenConfig();

    private String application;

    public static TokenConfig getInstance() {
        return INSTANCE;
    }

    /** The name the app is whitelisted under: its package. */
    public void setApplication(String application) {
        this.application = application;
    }

    public String getApplication() {
        return application;
    }

    public String getKey() {
        return System.getProperty("upgrade.api.key", "");
    }

    private Uri server() {
        return Uri.parse(System.getProperty("upgrade.api.url", "https://upgrade.invalid"));
    }

    public Request2.Scheme getScheme() {
        return "http".equals(server().getScheme()) ? Request2.Scheme.HTTP : Request2.Scheme.HTTPS;
    }

    public String getAuthority() {
        return server().getEncodedAuthority();
    }

    public Request2.HttpMethod getMethod() {
        return Request2.HttpMethod.GET;
    }

    public String getWhitelistPath() {
        return "api/whitelist";
    }

    public String getTokenPath() {
        return "api/token";
    }
}
