package io.branch.search;

import io.branch.search.internal.sqlite.NetworkSQLiteDB;

import java.io.IOException;

import kotlin.jvm.functions.Function1;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

import org.jetbrains.annotations.NotNull;

/**
 * Interceptor that fails a request with a {@link NetworkLimitException} when the bandwidth usage
 * limit for its channel on the active network has been reached.
 */
public class BandwidthLimitInterceptor implements Interceptor {
    public BranchSearchInternal _config;
    public NetworkDatabase statsProvider;
    public RequestChannel channel;

    /**
     * Construct interceptor with everything needed for determining if bandwidth limit is hit
     * @param config - The SDK state
     * @param statsProvider - The provider for bandwidth statistics
     * @param channel - The channel for documenting impact to bandwidth statistics
     */
    public BandwidthLimitInterceptor(BranchSearchInternal config, NetworkDatabase statsProvider, RequestChannel channel) {
        this._config = config;
        this.statsProvider = statsProvider;
        this.channel = channel;
    }

    @Override
    public Response intercept(@NotNull Chain chain) throws IOException {
        Request request = chain.request();
        // Read once per request, so the lookup below uses the network active when the request
        // started.
        final String networkName = _config.networkState.getActiveNetworkName();
        // The limit check runs before the request is sent, against the remote configuration and
        // this interceptor's channel name.
        final boolean isOverBandwidth = statsProvider.safeCall(false, "isNetworkBandwidthLimitExceeded", new Function1<NetworkSQLiteDB, Boolean>() {
            @Override
            public Boolean invoke(NetworkSQLiteDB networkSQLiteDB) {
                return networkSQLiteDB.getNetworkDao().isCapped(
                        _config.getRemoteConfiguration(),
                        channel.toString(),
                        networkName,
                        new DateWindow(RequestChannel.randomOffsetMillis)
                );
            }
        });
        // Throwing before proceed means nothing is sent; callers receive it as an IOException.
        if (isOverBandwidth) {
            throw new NetworkLimitException("Cannot make network request, bandwidth usage limit rule has been reached");
        }
        return chain.proceed(request);
    }
}
