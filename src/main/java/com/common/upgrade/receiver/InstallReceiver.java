/*
 * Reports a finished install to the listener. When a package-added broadcast names a package
 * contained in the upgrade key, onInstalled is called with the key and both versions.
 * DownloadCompleteReveiver supplies that key and listener through setInstallParams.
 */
package com.common.upgrade.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.common.upgrade.bean.UpgradeInfo;
import com.common.upgrade.core.listener.DownloadListener;
import com.common.upgrade.utils.StringChecker;

public class InstallReceiver extends BroadcastReceiver {

    private static UpgradeInfo upgradeInfo;
    private static DownloadListener listener;

    public static void setInstallParams(UpgradeInfo info, DownloadListener l) {
        upgradeInfo = info;
        listener = l;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (StringChecker.isEmpty(action)) {
            return;
        }
        if (intent.getData() == null) {
            return;
        }
        // For a package URI such as package:com.example.app, the scheme-specific part is the bare
        // name com.example.app.
        String pkgName = intent.getData().getSchemeSpecificPart();
        if (StringChecker.isEmpty(pkgName)) {
            return;
        }
        if (Intent.ACTION_PACKAGE_ADDED.equals(action)) {
            if (upgradeInfo == null) {
                return;
            }
            if (listener == null) {
                return;
            }
            if (!StringChecker.isEmpty(upgradeInfo.getKey())) {
                // The match is a substring test on the key, so a key equal to the package name, or
                // one containing it, both trigger the callback.
                if (upgradeInfo.getKey().contains(pkgName)) {
                    listener.onInstalled(upgradeInfo.getKey(), upgradeInfo.getOriginVersion(), upgradeInfo.getVersion(), 1);
                }
            }
        }
    }
}
