/*
 * Builds the two token-service requests, whitelist and token fetch, from the shared TokenConfig
 * singleton. Each returns null and logs the offending values when a required one is empty. The
 * private builder fills scheme, authority and method from the same config when build() is called
 * on it.
 */
package com.common.upgrade.jwt.token.core;

import android.text.TextUtils;

import com.common.upgrade.jwt.JwtLog;
import com.common.upgrade.jwt.util.Digest;
import com.common.upgrade.jwt.net.Request2;
import com.common.upgrade.jwt.token.TokenConfig;

import java.util.Locale;

public class TokenRequests {

    private static final String TAG = TokenRequests.class.getName();
    private static TokenConfig tokenConfig = TokenConfig.getInstance();

    /**
     * 构建白名单请求
     */
    public static Request2 buildWhitelistRequest() {
        String path = tokenConfig.getWhitelistPath();
        String application = tokenConfig.getApplication();
        String key = tokenConfig.getKey();
        if (TextUtils.isEmpty(path) || TextUtils.isEmpty(application) || TextUtils.isEmpty(key)) {
            JwtLog.error(TAG, String.format(Locale.ENGLISH, "Build whitelist option error, Parameter can not be empty! " +
                    "[path: %s, application: %s, key: %s]", path, application, key));
            return null;
        }

        // The uuid query value is Digest.digest applied to application followed directly by key;
        // for example "app" and "k1" give digest("appk1").
        return new OptionsBuilder()
                .addPathSegment(path)
                .addQueryParam("uuid", Digest.digest(application + key));
    }


    /**
     * 构建拉取Token请求
     */
    public static Request2 buildTokenRequest(String uuid) {
        String path = tokenConfig.getTokenPath();
        if (TextUtils.isEmpty(path) || TextUtils.isEmpty(uuid)) {
            JwtLog.error(TAG, String.format(Locale.ENGLISH, "Build token option error, Parameter can not be empty! " +
                    "[path: %s, uuid: %s]", path, uuid));
            return null;
        }

        // Unlike the whitelist request, the uuid here is sent unchanged rather than digested.
        return new OptionsBuilder()
                .addPathSegment(path)
                .addQueryParam("uuid", uuid);
    }

    private static class OptionsBuilder extends Request2 {

        @Override
        public Request2 build() {

            // Connection fields are read when build() runs, not when the builder is created, so
            // config changes made in between still apply.
            scheme = tokenConfig.getScheme();
            authority = tokenConfig.getAuthority();
            method = tokenConfig.getMethod();

            return this;
        }
    }
}
