/*
 * Stand-in for the Launcher3 host (com.android.launcher3), which no registry serves: the plain
 * behaviour of the members this project calls, no more.
 */
package com.android.launcher3;

import android.content.Context;

import java.lang.ref.WeakReference;

/** The launcher's process-wide state: its model, icon cache and running activity. */
public class LauncherAppState {
    private static LauncherAppState sInstance;

    private final Context mContext;
    private final IconCache mIconCache;
    private final LauncherModel mModel;
    private WeakReference<Launcher> mLauncher = new WeakReference<>(null);

    private LauncherAppState(Context context) {
        mContext = context;
        mIconCache = new IconCache(context);
        mModel = new LauncherModel(context);
    }

    public static synchronized LauncherAppState getInstance(Context context) {
        if (sInstance == null) sInstance = new LauncherAppState(context.getApplicationContext());
        return sInstance;
    }

    public Context getContext() {
        return mContext;
    }

    public IconCache getIconCache() {
        return mIconCache;
    }

    public LauncherModel getModel() {
        return mModel;
    }

    /** The running launcher activity, or null. */
    public Launcher getLauncher() {
        return mLauncher.get();
    }

    LauncherModel setLauncher(Launcher launcher) {
        mLauncher = new WeakReference<>(launcher);
        mModel.initialize(launcher);
        return mModel;
    }
}
