/*
 * Stand-in for the Launcher3 host (com.android.launcher3), which no registry serves: the plain
 * behaviour of the members this project calls, no more.
 */
package com.android.launcher3.config;

/** Build-time switches of the launcher. */
public final class FeatureFlags {
    /** No all-apps button in the hotseat; set from the user's setting at start-up. */
    public static boolean NO_ALL_APPS_ICON = false;
    /** App suggestions are part of this launcher flavour. */
    public static boolean FORCE_SUGGESTED_APP_ENABLE = true;

    private FeatureFlags() {
    }
}
