/*
 * Stand-in for com.ape.networkconfig (the device maker's remote configuration client, which no
 * registry serves): fetches the app's configuration as JSON from the configuration server named by
 * the system property "nwconfigs.url" and hands it, parsed into the caller's class, to the
 * callback on a background thread. Nothing is called back when the fetch or the parse fails.
 */
package com.ape.networkconfig;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

import com.alibaba.fastjson.JSON;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

public final class NWConfigs {
    private static final String TAG = "NWConfigs";
    public static final String URL_PROPERTY = "nwconfigs.url";
    private static final String DEFAULT_URL = "https://config.example/nwconfigs";
    /** The answer came from the network. */
    public static final int TYPE_NETWORK = 1;

    /** Gets the parsed configuration and where it came from. */
    public interface Callback {
        void onResponse(Object response, int type);
    }

    private NWConfigs() {
    }

    public static <T> void getNWConfigs(Context context, Class<T> clazz, Callback callback) {
        String url = Uri.parse(System.getProperty(URL_PROPERTY, DEFAULT_URL)).buildUpon()
                .appendQueryParameter("package", context.getPackageName()).build().toString();
        new Thread(() -> {
            try {
                HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                connection.setConnectTimeout(15000);
                connection.setReadTimeout(15000);
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) return;
                try (InputStream in = connection.getInputStream()) {
                    ByteArrayOutputStream out = new ByteArrayOutputStream();
                    byte[] buffer = new byte[4096];
                    int n;
                    while ((n = in.read(buffer)) > 0) out.write(buffer, 0, n);
                    T config = JSON.parseObject(out.toString(StandardCharsets.UTF_8.name()), clazz);
                    if (config != null) callback.onResponse(config, TYPE_NETWORK);
                }
            } catch (Exception e) {
                Log.w(TAG, "No configuration from " + url, e);
            }
        }, "NWConfigs").start();
    }
}
