/*
 * Stand-in for the Launcher3 host (com.android.launcher3), which no registry serves: the plain
 * behaviour of the members this project calls, no more.
 */
package com.android.launcher3;

import android.content.Context;
import android.content.pm.LauncherActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.os.UserHandle;
import android.util.DisplayMetrics;

import com.android.launcher3.graphics.BitmapInfo;

import java.util.HashMap;
import java.util.Map;

/** Icons and titles of activities, drawn once at the launcher's icon size and kept. */
public class IconCache {
    private final Context mContext;
    private final int mIconSize;
    private final Map<String, Bitmap> mIcons = new HashMap<>();

    public IconCache(Context context) {
        mContext = context;
        mIconSize = (int) (48 * context.getResources().getDisplayMetrics().density);
    }

    public synchronized BitmapInfo getDefaultIcon(UserHandle user) {
        Drawable d = mContext.getPackageManager().getDefaultActivityIcon();
        return new BitmapInfo(toBitmap(d));
    }

    /**
     * The useLowRes argument is ignored in this stub, which always draws a full-size icon and
     * caches it only in memory; Launcher3 can return a low-resolution icon when it is set.
     */
    public synchronized void getTitleAndIcon(ItemInfoWithIcon info, LauncherActivityInfo activityInfo, boolean useLowRes) {
        String key = activityInfo.getComponentName().flattenToString() + "#" + activityInfo.getUser().hashCode();
        Bitmap icon = mIcons.get(key);
        if (icon == null) {
            icon = toBitmap(activityInfo.getIcon(DisplayMetrics.DENSITY_DEFAULT));
            mIcons.put(key, icon);
        }
        info.iconBitmap = icon;
        info.title = activityInfo.getLabel();
    }

    private Bitmap toBitmap(Drawable d) {
        Bitmap bitmap = Bitmap.createBitmap(mIconSize, mIconSize, Bitmap.Config.ARGB_8888);
        if (d != null) {
            d.setBounds(0, 0, mIconSize, mIconSize);
            d.draw(new Canvas(bitmap));
        }
        return bitmap;
    }
}
