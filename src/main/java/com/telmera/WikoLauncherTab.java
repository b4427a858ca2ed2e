/*
 * Chooses which app draws the launcher's left page and keeps a client bound to that app's overlay
 * service. The constructor picks the package for the target and creates a LauncherClient only when
 * that package is installed. The client binds on attach, start or resume, unless it is already
 * bound or destroyed, and records the lifecycle state in flags that dump prints. release marks the
 * client destroyed before unbinding, so no later lifecycle call binds it again.
 */
package com.telmera;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.os.IBinder;

import com.android.launcher3.R;

import java.io.PrintWriter;

/**
 * The launcher's side of the left page (-1 screen), an overlay drawn by another app: the smart
 * left page or Google's feed. Without that app installed there is no client.
 */
public class WikoLauncherTab {
    static final String ACTION_OVERLAY = "com.android.launcher3.WINDOW_OVERLAY";
    static final String GOOGLE_NOW_PACKAGE = "com.google.android.googlequicksearchbox";

    /** Which app draws the left page. */
    public enum LauncherClientTarget {
        GOOGLE_NOW,
        SLP
    }

    private LauncherClient mClient;

    public WikoLauncherTab(Activity launcher, LauncherClientTarget target) {
        // SLP takes its package from a resource; the other target uses the Google package.
        String packageName = target == LauncherClientTarget.SLP
                ? launcher.getString(R.string.left_page_package) : GOOGLE_NOW_PACKAGE;
        // Otherwise mClient stays null and every caller of getClient must check for that.
        if (isInstalled(launcher, packageName)) mClient = new LauncherClient(launcher, packageName);
    }

    private static boolean isInstalled(Context context, String packageName) {
        try {
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /** Null when the left page app is not installed. */
    public LauncherClient getClient() {
        return mClient;
    }

    public void release() {
        if (mClient != null) {
            // Setting destroyed first makes connect() refuse, so disconnect leaves the client
            // unbound for good.
            mClient.onDestroy();
            mClient.disconnect();
            // Dropping the client makes a second release do nothing.
            mClient = null;
        }
    }

    /**
     * Keeps the launcher bound to the overlay service of the left page app while the launcher is
     * shown, and follows the launcher's life cycle.
     */
    public static class LauncherClient {
        private final Activity mActivity;
        private final String mPackageName;
        /**
         * Tracks the live service, which can drop and return while the binding stays.
         */
        private final ServiceConnection mConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                mConnected = true;
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                mConnected = false;
            }
        };
        /**
         * True once bindService accepted the binding, which can be before onServiceConnected runs.
         */
        private boolean mBound;
        private boolean mConnected;
        private boolean mResumed;
        private boolean mAttached;
        private boolean mDestroyed;

        LauncherClient(Activity activity, String packageName) {
            mActivity = activity;
            mPackageName = packageName;
        }

        private void connect() {
            // Prevents a second binding while bound, and any binding after onDestroy.
            if (mBound || mDestroyed) return;
            Intent intent = new Intent(ACTION_OVERLAY).setPackage(mPackageName)
                    .setData(android.net.Uri.parse("app://" + mActivity.getPackageName()));
            // False when no matching service exists, so the next attach, start or resume tries
            // again.
            mBound = mActivity.bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
        }

        public void disconnect() {
            if (mBound) {
                mActivity.unbindService(mConnection);
                mBound = false;
                // Cleared by hand because unbindService does not call onServiceDisconnected.
                mConnected = false;
            }
        }

        public boolean isConnected() {
            return mConnected;
        }

        public void onAttachedToWindow() {
            mAttached = true;
            connect();
        }

        public void onDetachedFromWindow() {
            // Detaching, pausing and stopping leave the binding in place; only disconnect unbinds.
            mAttached = false;
        }

        public void onStart() {
            connect();
        }

        public void onResume() {
            mResumed = true;
            connect();
        }

        public void onPause() {
            mResumed = false;
        }

        public void onStop() {
        }

        public void onDestroy() {
            mDestroyed = true;
        }

        public void dump(String prefix, PrintWriter w) {
            // Writes one line, e.g. "LauncherClient pkg bound=true connected=false ...".
            w.println(prefix + "LauncherClient " + mPackageName + " bound=" + mBound + " connected=" + mConnected
                    + " resumed=" + mResumed + " attached=" + mAttached + " destroyed=" + mDestroyed);
        }
    }
}
