package com.telmera.leftpage;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;

import com.android.launcher3.R;

/**
 * What this flavour adds around the smart left page: the drawer explanation view, and the app
 * launches the left page is told of.
 */
public class FlavorSLPandListenerWrapper {
    public static final String ACTION_APP_LAUNCHED = "com.telmera.slp.APP_LAUNCHED";

    /** The view that explains the app drawer. */
    public static View getInflateLottie(LayoutInflater inflater) {
        return inflater.inflate(R.layout.drawer_explanation, null);
    }

    /** Tells the installed smart left page which app was launched; nothing when it is absent. */
    public static void registerAppLaunch(Context context, Intent launched) {
        if (!LeftPageUtils.hasSmartLeftPage(context)) return;
        Intent intent = new Intent(ACTION_APP_LAUNCHED)
                .setPackage(context.getString(R.string.left_page_package))
                .putExtra(Intent.EXTRA_INTENT, launched);
        context.sendBroadcast(intent);
    }
}
