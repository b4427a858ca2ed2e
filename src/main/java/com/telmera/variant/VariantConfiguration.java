/*
 * Reads five boolean resources once, when built: availability and default state for notifications
 * and suggested apps, and availability alone for Google Now. The values are fixed for the object's
 * life.
 */
package com.telmera.variant;

import android.content.res.Resources;

import com.android.launcher3.R;

/**
 * The features a product variant offers, and their default states, from the variant's resources.
 */
public class VariantConfiguration {
    private final boolean mNotifAvailable;
    /**
     * Each default state is read apart from its availability flag, so the resources can pair them
     * in any combination.
     */
    private final boolean mNotifDefaultState;
    private final boolean mSuggestedAppsAvailable;
    private final boolean mSuggestedAppsDefaultState;
    private final boolean mGoogleNowAvailable;

    /**
     * Package-private, so only this package builds one; VariantManager does so once, from the
     * application context's resources.
     */
    VariantConfiguration(Resources res) {
        mNotifAvailable = res.getBoolean(R.bool.variant_notif_available);
        mNotifDefaultState = res.getBoolean(R.bool.variant_notif_default_state);
        mSuggestedAppsAvailable = res.getBoolean(R.bool.variant_suggested_apps_available);
        mSuggestedAppsDefaultState = res.getBoolean(R.bool.variant_suggested_apps_default_state);
        mGoogleNowAvailable = res.getBoolean(R.bool.variant_google_now_available);
    }

    public boolean getNotifAvailable() {
        return mNotifAvailable;
    }

    public boolean getNotifDefaultState() {
        return mNotifDefaultState;
    }

    public boolean getSuggestedAppsAvailable() {
        return mSuggestedAppsAvailable;
    }

    public boolean getSuggestedAppsDefaultState() {
        return mSuggestedAppsDefaultState;
    }

    public boolean getGoogleNowAvailable() {
        return mGoogleNowAvailable;
    }
}
