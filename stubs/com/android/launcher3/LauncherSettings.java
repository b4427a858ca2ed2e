/*
 * Stand-in for the Launcher3 host (com.android.launcher3), which no registry serves: the plain
 * behaviour of the members this project calls, no more.
 */
package com.android.launcher3;

import android.content.ContentResolver;
import android.net.Uri;
import android.os.Bundle;

/** The contract of the launcher's provider. */
public final class LauncherSettings {
    private LauncherSettings() {
    }

    /** The items placed on the workspace and the hotseat. */
    public static final class Favorites {
        public static final String TABLE_NAME = "favorites";
        public static final Uri CONTENT_URI = Uri.parse("content://" + LauncherProvider.AUTHORITY + "/" + TABLE_NAME);

        public static final String _ID = "_id";
        public static final String TITLE = "title";
        public static final String INTENT = "intent";
        public static final String CONTAINER = "container";
        public static final String SCREEN = "screen";
        public static final String CELLX = "cellX";
        public static final String CELLY = "cellY";
        public static final String SPANX = "spanX";
        public static final String SPANY = "spanY";
        public static final String ITEM_TYPE = "itemType";
        public static final String PROFILE_ID = "profileId";

        public static final int CONTAINER_DESKTOP = -100;
        public static final int CONTAINER_HOTSEAT = -101;

        private Favorites() {
        }
    }

    /** Methods of the launcher's provider, called through {@link ContentResolver#call}. */
    public static final class Settings {
        public static final Uri CONTENT_URI = Uri.parse("content://" + LauncherProvider.AUTHORITY + "/settings");

        private Settings() {
        }

        public static Bundle call(ContentResolver cr, String method) {
            return cr.call(CONTENT_URI, method, null, null);
        }
    }
}
