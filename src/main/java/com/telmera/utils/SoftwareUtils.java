package com.telmera.utils;

import android.content.Context;
import android.os.Build;

/**
 * Facts about the installed software build, read from system properties.
 */
public class SoftwareUtils {
    private static final String PROP_CARRIER = "ro.carrier";
    private static final String PROP_CUSTOM_BUILD_VERSION = "ro.custom.build.version";
    private static final String UNKNOWN = "unknown";

    /**
     * The carrier the software was built for, "unknown" when the build names none.
     */
    public static String getSoftwareCarrierId(Context context) {
        String carrier = PropertyUtils.getProp(context, PROP_CARRIER);
        return carrier == null ? UNKNOWN : carrier;
    }

    /**
     * The vendor's build version, or the platform's display id when the build has none.
     */
    public static String getCustomBuildVersion(Context context) {
        String version = PropertyUtils.getProp(context, PROP_CUSTOM_BUILD_VERSION);
        return version == null ? Build.DISPLAY : version;
    }
}
