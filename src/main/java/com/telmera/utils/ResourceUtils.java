package com.telmera.utils;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

/**
 * Reads resources of other installed packages, and turns drawables into bitmaps.
 */
public class ResourceUtils {

    /**
     * Returns null when the package or the string cannot be read.
     */
    public static String getStringFromAddress(Context context, String packageName, int resId) {
        try {
            return getResources(context, packageName).getString(resId);
        } catch (PackageManager.NameNotFoundException | Resources.NotFoundException e) {
            return null;
        }
    }

    /**
     * Returns null when the package or the drawable cannot be read.
     */
    public static Drawable getDrawableFromApplication(Context context, String packageName, int resId) {
        try {
            return getResources(context, packageName).getDrawable(resId, null);
        } catch (PackageManager.NameNotFoundException | Resources.NotFoundException e) {
            return null;
        }
    }

    private static Resources getResources(Context context, String packageName) throws PackageManager.NameNotFoundException {
        return context.getPackageManager().getResourcesForApplication(packageName);
    }

    /**
     * A bitmap drawable gives its own bitmap; any other is drawn at its intrinsic size (1 x 1 when
     * it has none).
     */
    public static Bitmap drawableToBitmap(Drawable drawable) {
        if (drawable instanceof BitmapDrawable && ((BitmapDrawable) drawable).getBitmap() != null) {
            return ((BitmapDrawable) drawable).getBitmap();
        }
        int width = Math.max(1, drawable.getIntrinsicWidth());
        int height = Math.max(1, drawable.getIntrinsicHeight());
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, width, height);
        drawable.draw(canvas);
        return bitmap;
    }
}
