package io.branch.search;

import okhttp3.OkHttpClient;

/**
 * The client every channel's client is built from, so that they share one connection pool and
 * dispatcher.
 */
public class SharedOkHttpClient {
    private static OkHttpClient instance;

    public static synchronized OkHttpClient getInstance() {
        if (instance == null) instance = new OkHttpClient();
        return instance;
    }
}
