/*
 * Performs one built request over HttpURLConnection and hands back the answer as a UTF-8 reader.
 * openReader opens the connection, applies timeouts, method and headers, writes a form body for
 * POST, then requires status 200. The connection is kept in a field so that release can close it
 * after the caller has read the reader. Any I/O failure is rethrown as an ApiException with code
 * -200.
 */
package com.common.upgrade.jwt.net.http;

import com.common.upgrade.jwt.exception.ApiException;
import com.common.upgrade.jwt.net.Request2;
import com.common.upgrade.jwt.net.ResponseBody2;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;

/**
 * Sends a built request over HttpURLConnection: its headers, and for POST its query parameters
 * as a form body. A status other than 200, or no answer at all, is an {@link ApiException}.
 */
public class HttpConnection implements ResponseBody2 {
    /**
     * Applies to the connect and the read phase each.
     */
    private static final int TIMEOUT_MILLIS = 15000;
    private final Request2 request;
    /**
     * Null until openReader runs; release then does nothing.
     */
    private HttpURLConnection connection;

    public HttpConnection(Request2 request) {
        this.request = request;
    }

    @Override
    public Reader openReader() {
        try {
            connection = (HttpURLConnection) new URL(request.buildUrl()).openConnection();
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);
            connection.setRequestMethod(request.getMethod().getValue());
            for (Map.Entry<String, String> header : request.getHeaders().entrySet()) {
                connection.setRequestProperty(header.getKey(), header.getValue());
            }
            if (request.getMethod() == Request2.HttpMethod.POST) {
                // For POST the query parameters become the body, e.g. a=1 and b="x y" give
                // "a=1&b=x+y", since URLEncoder writes a space as '+'.
                StringBuilder form = new StringBuilder();
                for (Map.Entry<String, String> param : request.getQueryParams().entrySet()) {
                    // Puts '&' before every pair but the first.
                    if (form.length() > 0) form.append('&');
                    form.append(URLEncoder.encode(param.getKey(), "UTF-8")).append('=')
                            .append(URLEncoder.encode(param.getValue(), "UTF-8"));
                }
                // Needed before getOutputStream so the connection may send a body.
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                // The stream is closed before getResponseCode reads the answer.
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(form.toString().getBytes(StandardCharsets.UTF_8));
                }
            }
            int code = connection.getResponseCode();
            // Any other status, even another 2xx such as 201, is thrown with its code and message;
            // ApiException is unchecked, so the IOException catch below does not replace that
            // code.
            if (code != HttpURLConnection.HTTP_OK) {
                throw new ApiException(code, connection.getResponseMessage());
            }
            // Decodes as UTF-8 whatever charset the response names.
            return new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            // The interface throws nothing checked, so an unreachable server is reported the way
            // ApiCall reports a timeout.
            throw new ApiException(-200, e.toString());
        }
    }

    @Override
    public void release() {
        // disconnect may also close the reader's stream, so the caller reads everything before
        // calling this.
        if (connection != null) connection.disconnect();
    }
}
