package io.branch.search;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Response;

/**
 * Lets image responses be cached for a day whatever cache headers the image host sends, since
 * result images are loaded again and again.
 */
public class ImageCacheInterceptor implements Interceptor {
    @Override
    public Response intercept(Chain chain) throws IOException {
        Response response = chain.proceed(chain.request());
        return response.newBuilder()
                .removeHeader("Pragma")
                .header("Cache-Control", "public, max-age=86400")
                .build();
    }
}
