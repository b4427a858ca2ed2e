package io.branch.search;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Response;

import org.jetbrains.annotations.NotNull;

/**
 * The basic implementation of an interceptor that does absolutely nothing, just proceeds.
 */
public class PassThroughInterceptor implements Interceptor {
    @Override
    public Response intercept(@NotNull Chain chain) throws IOException {
        // Forwards the request unchanged; exceptions from later in the chain propagate as they
        // are.
        return chain.proceed(chain.request());
    }
}
