/*
 * Holds the JSON media type with the UTF-8 charset for request bodies.
 */
package io.branch.search;

import okhttp3.MediaType;

public class MediaTypes {
    public static final MediaType JSON_MEDIA_TYPE = MediaType.parse("application/json; charset=utf-8");
}
