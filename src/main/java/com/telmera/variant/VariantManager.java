/*
 * Holds one process-wide VariantConfiguration, built on the first getInstance call and returned
 * unchanged afterward, so later resource or configuration changes do not reach it.
 */
package com.telmera.variant;

import android.content.Context;

/**
 * Gives the configuration of the product variant this build was made for.
 */
public class VariantManager {
    private static VariantManager sInstance;
    private final VariantConfiguration mConfiguration;

    private VariantManager(Context context) {
        mConfiguration = new VariantConfiguration(context.getResources());
    }

    public static synchronized VariantManager getInstance(Context context) {
        if (sInstance == null) sInstance = new VariantManager(context.getApplicationContext());
        return sInstance;
    }

    public VariantConfiguration getConfiguration() {
        return mConfiguration;
    }
}
