package com.telmera.leftpage;

import android.content.Context;

import com.android.launcher3.R;
import com.telmera.utils.PackageManagerOptimizer;
import com.telmera.variant.VariantManager;

/**
 * Which left pages (-1 screens) the device has, and whether each is on by default.
 */
public class LeftPageUtils {

    /** True when the smart left page app (R.string.left_page_package) is installed. */
    public static boolean hasSmartLeftPage(Context context) {
        return PackageManagerOptimizer.getInstance(context)
                .isPackageInstalled(context.getString(R.string.left_page_package));
    }

    public static boolean isSmartLeftPageDefaultState(Context context) {
        return hasSmartLeftPage(context) && context.getResources().getBoolean(R.bool.left_page_slp_default_state);
    }

    public static boolean isGoogleNowDefaultState(Context context) {
        return VariantManager.getInstance(context).getConfiguration().getGoogleNowAvailable()
                && context.getResources().getBoolean(R.bool.left_page_google_now_default_state);
    }
}
