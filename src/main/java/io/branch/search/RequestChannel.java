/*
 * Holds per-channel network settings: call timeout, retry count, queue size, and a flag that
 * enables encryption. Each channel builds its own OkHttp client from a shared base client, with
 * the channel's interceptor chain. Image channels are recognised by a name suffix and get a cache
 * interceptor and connection retries instead of the pass-through interceptor. NOT_A_CHANNEL is the
 * fallback for unknown names and gets no interceptors.
 */
package io.branch.search;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ThreadLocalRandom;
import java.util.concurrent.TimeUnit;

import okhttp3.Interceptor;
import okhttp3.OkHttpClient;

public enum RequestChannel {

    SEARCH (true, 0, 0, 0, true),
    APP_STORE_SEARCH (true, 0, 0, 0, true),
    ZERO_STATE (true, 0, 0, 0, true),
    AUTOSUGGEST (true, 3000, 3, 100, true),
    QUERYHINT (true, 3000, 3, 100, true),
    BRANCH_CLICK_TRACKING (false, 10000, 3, 100, false),
    ANALYTICS (false, 10000, 3, 100, true),
    LOCAL_CONTENT (false, 10000, 0, 500, true),
    IS_SERVICE_ENABLED(false, 5000, 3, 500, false),
    PING_SERVICE(false, 5000, 3, 500, false),

    REMOTE_SEARCH_IMAGE (false, 2000, 0, 0, false),
    LOCAL_SEARCH_AD_IMAGE (false, 2000, 0, 0, false),
    APP_STORE_SEARCH_IMAGE (false, 2000, 0, 0, false),
    LOCAL_SEARCH_LINK_IMAGE (false, 2000, 0, 0, false),
    LOCAL_ZERO_STATE_AD_IMAGE(false, 2000, 0, 0, false),
    LOCAL_ZERO_STATE_LINK_IMAGE(false, 2000, 0, 0, false),
    LOCAL_SEARCH_AD_IMAGE_PRELOAD (false, 2000, 0, 0, false),
    LOCAL_SEARCH_LINK_IMAGE_PRELOAD (false, 2000, 0, 0, false),
    LOCAL_ZERO_STATE_AD_IMAGE_PRELOAD(false, 2000, 0, 0, false),
    LOCAL_ZERO_STATE_LINK_IMAGE_PRELOAD(false, 2000, 0, 0, false),

    NOT_A_CHANNEL(true, 0, 0, 0, false);

    /**
     * Chosen once per process in the range 0 to 14,400,000 ms (four hours) and shared by every
     * channel's NetworkUsageInterceptor through DateWindow.
     */
    public static Long randomOffsetMillis = ThreadLocalRandom.current().nextLong(0, 4 * 60 * 60 * 1000);

    public final boolean retryOnFailure;
    public final boolean followRedirects; // same value as retryOnFailure
    public final int timeoutMillis;
    public final int maxRetries;
    public final int queueSize;

    /**
     * enabled is ignored; the last argument sets both retryOnFailure and followRedirects.
     */
    RequestChannel(Boolean enabled, int timeoutMillis, int maxRetries, int queueSize, boolean defaultExperimentVal) {
        retryOnFailure = defaultExperimentVal;
        followRedirects = defaultExperimentVal;
        this.timeoutMillis = timeoutMillis;
        this.maxRetries = maxRetries;
        this.queueSize = queueSize;
    }

    /**
     * Matching is exact and case-sensitive on the constant name, so "search" yields NOT_A_CHANNEL.
     */
    public static RequestChannel fromName(String name) {
        for (RequestChannel info : RequestChannel.values()) {
            if (info.toString().equals(name)) return info;
        }
        return NOT_A_CHANNEL;
    }

    public final List<Interceptor> buildInterceptors(BranchSearchInternal client) {
        List<Interceptor> interceptors = new ArrayList<>();
        if (this == NOT_A_CHANNEL) return interceptors;
        // OkHttp runs application interceptors in the order they are added, so pass-through runs
        // first, encryption before decryption, and the image cache last.
        if (!isImage()) interceptors.add(new PassThroughInterceptor());
        if (client != null) {
            // Both flags always hold the same value, so the encryption pair is added exactly when
            // the last constructor argument is true, e.g. for SEARCH but not for
            // BRANCH_CLICK_TRACKING.
            if (retryOnFailure || followRedirects) {
                interceptors.add(new EncryptionInterceptor(client, this));
                interceptors.add(new DecryptionInterceptor(client, this));
            }
            interceptors.add(new AnalyticsRetryInterceptor(!isImage(), client, this));
            interceptors.add(new BandwidthLimitInterceptor(client, client.sqliteExecutor, this));
            interceptors.add(new NetworkUsageInterceptor(client, client.sqliteExecutor, this, new DateWindow(randomOffsetMillis)));
        }
        if (isImage()) interceptors.add(new ImageCacheInterceptor());
        return interceptors;
    }

    public boolean isSearchType() {
        return this == SEARCH || this == APP_STORE_SEARCH || this == AUTOSUGGEST
                || this == QUERYHINT || this == ANALYTICS || this == LOCAL_CONTENT
                || this == IS_SERVICE_ENABLED;
    }

    public OkHttpClient buildClient(BranchSearchInternal client) {
        OkHttpClient.Builder builder = SharedOkHttpClient.getInstance().newBuilder();
        // Retry on connection failure is turned on only for image channels.
        builder.retryOnConnectionFailure(isImage());
        List<Interceptor> interceptors = buildInterceptors(client);
        for (Interceptor interceptor : interceptors) builder.addInterceptor(interceptor);
        // In OkHttp a call timeout of 0 means no limit, so SEARCH, APP_STORE_SEARCH and ZERO_STATE
        // calls never time out as a whole.
        builder.callTimeout(timeoutMillis, TimeUnit.MILLISECONDS);
        return builder.build();
    }

    public boolean isImage() {
        // Both suffixes are needed: LOCAL_SEARCH_AD_IMAGE_PRELOAD does not end with "_IMAGE" and
        // matches only the second check.
        return toString().endsWith("_IMAGE") || toString().endsWith("_IMAGE_PRELOAD");
    }

    public boolean isInteractive() {
        return this == SEARCH || this == APP_STORE_SEARCH || this == AUTOSUGGEST || this == QUERYHINT || this == BRANCH_CLICK_TRACKING;
    }
}
