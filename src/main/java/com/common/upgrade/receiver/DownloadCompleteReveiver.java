/*
 * Reacts to the system download manager's broadcasts for the upgrade download recorded by
 * DownloadHelper. On completion it reads the file's local URI, reports the finish to the listener
 * and stores the version and path. It then passes the same upgrade info to InstallReceiver and
 * starts either the silent-install service or the system installer. Upgrade info, listener and the
 * silent flag are static, so they reach whichever receiver instance gets the broadcast;
 * setInstallParams must fill them beforehand. A notification click on that download opens the
 * system downloads list.
 */
package com.common.upgrade.receiver;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;

import androidx.core.content.FileProvider;

import com.common.upgrade.bean.UpgradeInfo;
import com.common.upgrade.core.listener.DownloadListener;
import com.common.upgrade.utils.DownloadHelper;
import com.common.upgrade.utils.UpgradeLog;

import java.io.File;

public class DownloadCompleteReveiver extends BroadcastReceiver {
    private DownloadManager downloadManager;
    /**
     * Shared across receiver instances; a null listener or null info skips the finish callback and
     * the saved version, but not the install.
     */
    private static DownloadListener listener;
    private static UpgradeInfo upgradeInfo;

    private static boolean silentInstall;

    private void installApk(Context context, String path) {

        UpgradeLog.getInstance().info("DownloadComplete", "[systemInstall]");

        Intent install = new Intent();
        install.setAction(Intent.ACTION_VIEW);
        Uri downloadFileUri = Uri.parse(path);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            try {
                install.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS | Intent.FLAG_GRANT_READ_URI_PERMISSION);
                Uri contentUri = FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", new File(downloadFileUri.getPath()));
                install.setDataAndType(contentUri, "application/vnd.android.package-archive");
            } catch (Exception e) {
                e.printStackTrace();
                install.setDataAndType(downloadFileUri, "application/vnd.android.package-archive");
                install.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
            }
        } else {
            install.setDataAndType(downloadFileUri, "application/vnd.android.package-archive");
            install.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
        }
        try {
            context.startActivity(install);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Must be called before the download finishes; the info and listener are handed on to
     * InstallReceiver at completion.
     */
    public static void setInstallParams(UpgradeInfo info, DownloadListener l, boolean isSilentInstall) {
        upgradeInfo = info;
        listener = l;
        silentInstall = isSilentInstall;
    }

    public static void setSilentInstall(boolean isSilentInstall) {
        silentInstall = isSilentInstall;
    }

    /**
     * Returns true only when the package named below is installed, detected by getApplicationInfo
     * not throwing NameNotFoundException.
     */
    private boolean isSilentInstallAvailable(Context context) {
        boolean isAvailable = false;
        try {
            context.getPackageManager().getApplicationInfo("com.ape.silentinstall", PackageManager.GET_UNINSTALLED_PACKAGES);
            isAvailable = true;
        } catch (PackageManager.NameNotFoundException e) {
            isAvailable = false;
        } catch (Throwable t) {
            throw t;
        }
        return isAvailable;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (action.equals(DownloadManager.ACTION_DOWNLOAD_COMPLETE)) {
            // Broadcasts for other downloads, or ones missing the id extra (read as 0), are
            // ignored unless they match the id DownloadHelper saved.
            long downloadId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0);
            if (downloadId != DownloadHelper.getDownloadId(context)) {
                return;
            }
            DownloadManager.Query query = new DownloadManager.Query();
            query.setFilterById(downloadId);
            downloadManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
            if (downloadManager == null) {
                return;
            }
            Cursor cur = downloadManager.query(query);
            if (cur == null) {
                return;
            }
            int st = cur.getColumnCount();
            String path = null;
            // The local_uri column is looked up by name on each row returned for this id; if it is
            // absent, path stays null and nothing further happens.
            while (cur.moveToNext()) {
                for (int i = 0; i < st; i++) {
                    String columnName = cur.getColumnName(i);
                    if ("local_uri".equals(columnName)) {
                        path = cur.getString(i);
                    }
                }

            }
            cur.close();
            if (path != null) {

                // The listener is told the download finished, then the upgraded version is saved;
                // both steps are skipped when either static is missing.
                if (listener != null && upgradeInfo != null) {
                    listener.onDownloadFinished(false, upgradeInfo.getKey(), upgradeInfo.getOriginVersion(), upgradeInfo.getVersion());
                    DownloadHelper.saveUpgradeVersion(context, upgradeInfo.getKey(), upgradeInfo.getOriginVersion(), upgradeInfo.getVersion());
                }
                InstallReceiver.setInstallParams(upgradeInfo, listener);
                // The path is kept, and -1 is stored in place of the finished download id, before
                // any install attempt.
                DownloadHelper.savePath(context, path);
                DownloadHelper.saveDownloadId(context, -1);
                // Silent install goes through an external service given the file path. The method
                // returns only when startService succeeds, so a missing package or a failed start
                // both fall through to installApk.
                if (silentInstall) {
                    if (isSilentInstallAvailable(context)) {
                        UpgradeLog.getInstance().info("DownloadComplete", "[silent install app exist]");
                        Intent silentInstallIntent = new Intent();
                        silentInstallIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        silentInstallIntent.setAction("com.ape.silentinstall.SILENT_INSTALL");
                        silentInstallIntent.setPackage("com.ape.silentinstall");
                        UpgradeLog.getInstance().info("DownloadComplete", "[silent install path = ]" + Uri.parse(path).getEncodedPath());
                        silentInstallIntent.putExtra("path", Uri.parse(path).getEncodedPath());
                        try {
                            context.startService(silentInstallIntent);
                            return;
                        } catch (Exception e) {
                            UpgradeLog.getInstance().error("DownloadComplete", "[silent install exception : ]" + e.getMessage());
                            e.printStackTrace();
                        }
                    } else {
                        UpgradeLog.getInstance().info("DownloadComplete", "[silent install app not exist]");
                    }
                }
                installApk(context, path);
            }
        } else if (action.equals(DownloadManager.ACTION_NOTIFICATION_CLICKED)) {
            // Only the first clicked id is compared; on a match the system downloads list is
            // opened.
            long[] refrence = intent.getLongArrayExtra(DownloadManager.EXTRA_NOTIFICATION_CLICK_DOWNLOAD_IDS);
            if (refrence.length > 0 && refrence[0] == DownloadHelper.getDownloadId(context)) {
                Intent viewDownloadIntent = new Intent();
                viewDownloadIntent.setAction(DownloadManager.ACTION_VIEW_DOWNLOADS);
                viewDownloadIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
                try {
                    context.startActivity(viewDownloadIntent);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
