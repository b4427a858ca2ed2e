/*
 * Reports whether the app holds a given runtime permission by comparing checkSelfPermission with
 * PERMISSION_GRANTED.
 */
package com.telmera.generalsearch;

import android.content.Context;
import android.content.pm.PackageManager;

public class SearchPermissionUtil {

    public static boolean checkPermission(Context context, String permission) {
        return context.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
    }
}
