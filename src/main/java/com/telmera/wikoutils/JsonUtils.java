package com.telmera.wikoutils;

import com.alibaba.fastjson.JSONObject;

/**
 * Null-safe reads from fastjson objects.
 */
public class JsonUtils {

    /**
     * The value as text, "" when the key is absent or null.
     */
    public static String getStringOrEmpty(JSONObject object, String key) {
        if (object == null) return "";
        String value = object.getString(key);
        return value == null ? "" : value;
    }

    /**
     * The value as an int, 0 when the key is absent, null or not a number.
     */
    public static int getintegerOrZero(JSONObject object, String key) {
        if (object == null) return 0;
        try {
            Integer value = object.getInteger(key);
            return value == null ? 0 : value;
        } catch (RuntimeException e) {
            return 0;
        }
    }
}
