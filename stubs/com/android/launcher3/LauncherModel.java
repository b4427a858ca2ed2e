/*
 * Stand-in for the Launcher3 host (com.android.launcher3), which no registry serves: the plain
 * behaviour of the members this project calls, no more.
 */
package com.android.launcher3;

import android.content.Context;
import android.content.Intent;
import android.content.pm.LauncherActivityInfo;
import android.content.pm.LauncherApps;
import android.database.Cursor;
import android.os.Handler;
import android.os.Looper;
import android.os.Process;
import android.os.UserHandle;

import com.android.launcher3.LauncherSettings.Favorites;

import java.lang.ref.WeakReference;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Loads the apps from LauncherApps and the placed items from the launcher's database, and binds
 * them to the launcher; follows packages being added and removed.
 */
public class LauncherModel extends LauncherApps.Callback {
    private static final ExecutorService sWorker = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "launcher-loader");
        t.setDaemon(true);
        return t;
    });

    private final Context mContext;
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    private WeakReference<Launcher> mCallbacks = new WeakReference<>(null);
    private boolean mRegistered;

    LauncherModel(Context context) {
        mContext = context;
    }

    /** Runs the task on the model's worker thread, after the tasks already queued. */
    public static void enqueueAddAppHotSeat(Runnable task) {
        sWorker.execute(task);
    }

    void initialize(Launcher launcher) {
        mCallbacks = new WeakReference<>(launcher);
        if (!mRegistered) {
            mContext.getSystemService(LauncherApps.class).registerCallback(this, mMainHandler);
            mRegistered = true;
        }
    }

    /** Drops what is bound and loads everything again. */
    public void forceReload() {
        startLoader();
    }

    /** Loads and binds on the calling (main) thread. */
    public void startLoader() {
        Launcher launcher = mCallbacks.get();
        if (launcher == null) return;
        launcher.bindAllApplications(loadAllApps());
        launcher.clearItems();
        launcher.bindItems(loadWorkspace(), false);
        launcher.finishBindingItems();
    }

    ArrayList<AppInfo> loadAllApps() {
        ArrayList<AppInfo> apps = new ArrayList<>();
        UserHandle user = Process.myUserHandle();
        List<LauncherActivityInfo> activities =
                mContext.getSystemService(LauncherApps.class).getActivityList(null, user);
        for (LauncherActivityInfo info : activities) {
            apps.add(new AppInfo(mContext, info, user));
        }
        return apps;
    }

    List<ItemInfo> loadWorkspace() {
        List<ItemInfo> items = new ArrayList<>();
        try (Cursor c = mContext.getContentResolver().query(Favorites.CONTENT_URI, null, null, null, null)) {
            if (c == null) return items;
            while (c.moveToNext()) {
                ShortcutInfo info = new ShortcutInfo();
                String intent = c.getString(c.getColumnIndexOrThrow(Favorites.INTENT));
                try {
                    info.intent = intent == null ? null : Intent.parseUri(intent, 0);
                } catch (URISyntaxException e) {
                    continue;
                }
                info.id = c.getLong(c.getColumnIndexOrThrow(Favorites._ID));
                info.title = c.getString(c.getColumnIndexOrThrow(Favorites.TITLE));
                info.container = c.getLong(c.getColumnIndexOrThrow(Favorites.CONTAINER));
                info.screenId = c.getLong(c.getColumnIndexOrThrow(Favorites.SCREEN));
                info.cellX = c.getInt(c.getColumnIndexOrThrow(Favorites.CELLX));
                info.cellY = c.getInt(c.getColumnIndexOrThrow(Favorites.CELLY));
                info.spanX = c.getInt(c.getColumnIndexOrThrow(Favorites.SPANX));
                info.spanY = c.getInt(c.getColumnIndexOrThrow(Favorites.SPANY));
                info.itemType = c.getInt(c.getColumnIndexOrThrow(Favorites.ITEM_TYPE));
                items.add(info);
            }
        }
        return items;
    }

    @Override
    public void onPackageRemoved(String packageName, UserHandle user) {
        Launcher launcher = mCallbacks.get();
        if (launcher == null) return;
        ArrayList<AppInfo> removed = new ArrayList<>();
        for (AppInfo app : launcher.getAppsView().getApps().getApps()) {
            if (app.componentName.getPackageName().equals(packageName) && app.user.equals(user)) {
                removed.add(app);
            }
        }
        if (!removed.isEmpty()) launcher.bindAppInfosRemoved(removed);
    }

    @Override
    public void onPackageAdded(String packageName, UserHandle user) {
        Launcher launcher = mCallbacks.get();
        if (launcher != null) launcher.bindAllApplications(loadAllApps());
    }

    @Override
    public void onPackageChanged(String packageName, UserHandle user) {
        onPackageAdded(packageName, user);
    }

    /**
     * Empty in this stub, so packages becoming available or unavailable change nothing; Launcher3
     * updates its apps and items for these events.
     */
    @Override
    public void onPackagesAvailable(String[] packageNames, UserHandle user, boolean replacing) {
    }

    @Override
    public void onPackagesUnavailable(String[] packageNames, UserHandle user, boolean replacing) {
    }
}
