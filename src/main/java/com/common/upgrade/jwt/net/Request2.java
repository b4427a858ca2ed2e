/*
 * Describes an HTTP request as a scheme, authority, method, path segments, query parameters and
 * headers, filled through chaining setters. Subclasses implement build to produce the request that
 * ApiCall hands to HttpConnection. buildUrl assembles the URL string from the stored parts.
 */
package com.common.upgrade.jwt.net;

import android.net.Uri;
import android.text.TextUtils;

import com.common.upgrade.jwt.net.http.HttpConnection;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract class Request2 {

    protected Scheme scheme;

    protected String authority;

    protected HttpMethod method = HttpMethod.GET;

    protected List<String> pathSegments = null;

    protected Map<String, String> queryParams = null;

    protected Map<String, String> headers = null;

    protected String tag = HttpConnection.class.getName();

    public Request2(Scheme scheme, String authority) {
        this.scheme = scheme;
        this.authority = authority;
        pathSegments = new ArrayList<>();
        queryParams = new HashMap<>();
        headers = new HashMap<>();
    }

    /**
     * Leaves scheme and authority null, so buildUrl throws until a subclass sets them.
     */
    public Request2() {
        this(null, null);
    }

    public Request2 setMethod(HttpMethod method) {
        this.method = method;
        return this;
    }

    public Request2 addPathSegment(String segment) {
        pathSegments.add(segment);
        return this;
    }

    public Request2 addQueryParam(String key, String value) {
        // A repeated key replaces the earlier value, since the parameters are kept in a map.
        queryParams.put(key, value);
        return this;
    }

    public List<String> getPathSegments() {
        return pathSegments;
    }

    public void setPathSegments(List<String> pathSegments) {
        this.pathSegments = pathSegments;
    }

    /**
     * Headers are only stored here; buildUrl does not use them.
     */
    public Request2 addHeader(String key, String value) {
        headers.put(key, value);
        return this;
    }

    public Map<String, String> getHeaders() {
        return headers;
    }

    public Map<String, String> getQueryParams() {
        return queryParams;
    }

    public HttpMethod getMethod() {
        return method;
    }

    /**
     * Builds the request.
     *
     * @return the request to be sent
     */
    public abstract Request2 build();

    public enum Scheme {
        HTTP("http"),
        HTTPS("https");

        private String v;

        Scheme(String v) {
            this.v = v;
        }

        public String getValue() {
            return v;
        }
    }

    public enum HttpMethod {
        GET("GET"),
        POST("POST");

        private String v;

        HttpMethod(String v) {
            this.v = v;
        }

        public String getValue() {
            return v;
        }
    }

    public String buildUrl() {
        if (scheme == null) {
            throw new IllegalArgumentException("The SCHEME for this net request is null!!!");
        }

        if (TextUtils.isEmpty(authority)) {
            throw new IllegalArgumentException("The AUTHORITY for this net request is null!!!");
        }

        Uri.Builder builder = new Uri.Builder();
        builder.scheme(scheme.getValue())
                .encodedAuthority(authority);
        // encodePath
        if (pathSegments.size() > 0) {
            for (int i = 0; i < pathSegments.size(); i++) {
                builder.appendEncodedPath(pathSegments.get(i));
            }
        }
        // Query parameters are put into the URL only for GET; for POST, buildUrl leaves them out.
        if (method == HttpMethod.GET) {
            if (queryParams.size() > 0) {
                for (String key : queryParams.keySet()) {
                    builder.appendQueryParameter(key, queryParams.get(key));
                }
            }
        }

        return builder.build().toString();
    }
}
