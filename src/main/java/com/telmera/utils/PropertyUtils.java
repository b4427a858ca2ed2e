package com.telmera.utils;

import android.content.Context;
import android.text.TextUtils;

import java.lang.reflect.Method;

/**
 * Reads Android system properties (android.os.SystemProperties, hidden, reached by reflection).
 */
public class PropertyUtils {

    /**
     * Returns null when the property is unset or cannot be read.
     */
    public static String getProp(Context context, String key) {
        try {
            Class<?> systemProperties = Class.forName("android.os.SystemProperties");
            Method get = systemProperties.getMethod("get", String.class);
            String value = (String) get.invoke(null, key);
            return TextUtils.isEmpty(value) ? null : value;
        } catch (Exception e) {
            LogUtil.e("PropertyUtils", "Cannot read " + key, e);
            return null;
        }
    }
}
