/*
 * Picks a replacement icon for a component. First it tries a bundled drawable named after the
 * component, used before Oreo or, for one weather package, when a resource flag allows it. If no
 * drawable is found and the developer setting asks for round icons, it falls back to a round icon
 * read from that app's manifest. Any exception is logged and gives null.
 */
package com.telmera.wikoutils;

import android.content.Context;
import android.graphics.drawable.Drawable;

import com.android.launcher3.R;
import com.android.launcher3.Utilities;
import com.telmera.settings.SettingsDevMode;
import com.telmera.utils.LogUtil;

public class IconUtils {

    private static final String TAG = "IconUtils";
    private static final String PACKAGE_NAME_PHONE_ASSIST = "com.ape.myseneschal";
    private static final String PACKAGE_NAME_ONE_CLEAN = "com.ape.oneclean.shortcut.OneCleanShortcut";
    private static final String PACKAGE_NAME_WEATHER3_OLD = "com.ape.weather3.old";

    public static Drawable getOverloadIcon(Context context, String component) {
        Drawable materialIcon = null;
        String path = "";
        int id;
        try {
            if (iconOverloadEnabled() ||
                    (component != null && component.equalsIgnoreCase(PACKAGE_NAME_WEATHER3_OLD) &&
                            context.getResources().getBoolean(R.bool.icon_ape_weather3_overload))) {
                // Builds the drawable name, so "com.ape.weather3.old" becomes
                // "com_ape_weather3_old"; before Oreo a null component throws here, and the catch
                // turns that into null.
                path += component.trim().toLowerCase().replace(".", "_");
                id = context.getResources().getIdentifier(path, "drawable", context.getPackageName());
                if (id != 0) {
                    materialIcon = context.getResources().getDrawable(id, context.getTheme());
                }
            }
            if (materialIcon == null &&
                    SettingsDevMode.getInstance(context.getApplicationContext()).roundIcons()) {
                materialIcon = AndroidXMLDecompress.getRoundIcon(
                    context, component, true);
            }
        } catch (Exception e) {
            LogUtil.e(TAG, e.getMessage());
        }
        return materialIcon;
    }

    public static Drawable getOverloadActivityIcon(Context context, String component, String activity) {
        if (activity != null) {
            LogUtil.d(TAG, activity);
        }
        // A null component returns null with no lookup at all.
        if (component != null) {
            // Overload the phone assist one clean shortcut icon.
            if (activity != null && PACKAGE_NAME_PHONE_ASSIST.equalsIgnoreCase(component) &&
                    PACKAGE_NAME_ONE_CLEAN.equalsIgnoreCase(activity)) {
                // This substitute key resolves to the bundled drawable named "once_clean".
                component = "once_clean";
            }
            return getOverloadIcon(context, component);
        }
        return null;
    }

    private static boolean iconOverloadEnabled() {
        // True only below Oreo.
        return !Utilities.ATLEAST_OREO;
    }
}
