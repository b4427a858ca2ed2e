/*
 * OkHttp interceptor that estimates the bytes of one request and its response. It counts the URL
 * length, header bytes and declared body lengths on both sides. The total is recorded in the
 * network database, keyed by the remote configuration, the channel name, the active network name
 * and a date window. The response is returned with the total in the X-Branch-API-Call-Size header.
 */
package io.branch.search;

import io.branch.search.internal.sqlite.NetworkSQLiteDB;

import java.io.IOException;

import kotlin.jvm.functions.Function1;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Interceptor responsible for tracking HTTP usage
 */
public class NetworkUsageInterceptor implements Interceptor {

    public BranchSearchInternal internal;
    public NetworkDatabase analytics;
    public RequestChannel requestType;
    public final DateWindow userKey;

    public NetworkUsageInterceptor(BranchSearchInternal internal,
                                   NetworkDatabase analytics,
                                   RequestChannel requestType,
                                   DateWindow dbRequestType) {
        this.internal = internal;
        this.analytics = analytics;
        this.requestType = requestType;
        this.userKey = dbRequestType;
    }

    @Override
    public Response intercept(Chain chain) throws IOException {
        Request request = chain.request();

        // Compute request size
        // TLS handshake and socket overhead are not counted
        long size = 0;
        // The URL is counted by character count, not by encoded byte count.
        size += request.url() != null ? request.url().toString().length() : 0;
        size += request.headers() != null ? request.headers().byteCount() : 0;
        // contentLength is the declared length. OkHttp reports -1 when the length is unknown, and
        // that value is added as is.
        size += request.body() != null ? request.body().contentLength() : 0;

        SdkLog.logDebug("DULI got request for " + requestType);

        // Perform request
        Response response = chain.proceed(request);

        // Compute response size
        size += response.headers() != null ? response.headers().byteCount() : 0;
        // The response body is not read here, only its declared length.
        size += response.body() != null ? response.body().contentLength() : 0;

        // Update
        final Long rx = size;
        // The network name is captured now, before the database work that runs inside safeCall.
        final String networkName = internal.networkState.getActiveNetworkName();

        analytics.safeCall(null, "updateNetworkChannelUsage", new Function1<NetworkSQLiteDB, Object>() {
            @Override
            public Object invoke(NetworkSQLiteDB input) {
                // The anonymous callback reads the outer fields through the static accessors
                // below.
                input.getNetworkDao().recordUsage(NetworkUsageInterceptor.getInternal(NetworkUsageInterceptor.this).getRemoteConfiguration(), NetworkUsageInterceptor.getRequestType(NetworkUsageInterceptor.this).toString(), rx, networkName, NetworkUsageInterceptor.getUserKey(NetworkUsageInterceptor.this));
                return null;
            }
        });

        // Store in extra header
        return response.newBuilder().header("X-Branch-API-Call-Size", String.valueOf(size)).build();
    }

    /**
     * Static accessors used by the callback in intercept.
     */
    public static BranchSearchInternal getInternal(NetworkUsageInterceptor obj) {
        return obj.internal;
    }

    public static RequestChannel getRequestType(NetworkUsageInterceptor obj) {
        return obj.requestType;
    }

    public static DateWindow getUserKey(NetworkUsageInterceptor obj) { return obj.userKey; }
}
