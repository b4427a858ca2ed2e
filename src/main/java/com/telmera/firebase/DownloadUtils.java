/*
 * Downloads an APK through the system DownloadManager into the app's external files directory and
 * hands the finished file to the package installer. downloadAPK fills the fields, enqueues the
 * request, stamps the new download id on the matching DownloadListManager entries and registers
 * the completion receiver. The receiver removes the matching list entry, then checkStatus reads
 * the download's status: success goes to installAPK, failure removes the entry, shows a toast and
 * unregisters. downloadAPK must run before any broadcast arrives, because checkStatus and
 * installAPK rely on downloadManager, downloadId and file set there, and a second call overwrites
 * them.
 */
package com.telmera.firebase;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.android.launcher3.R;
import com.telmera.utils.LogUtil;

import java.io.File;
import java.util.List;

public class DownloadUtils {

    private static final String TAG = DownloadUtils.class.getSimpleName();

    private Context mContext;

    private DownloadManager downloadManager;

    private long downloadId;

    private String mPackageName;

    private String mVersionCode;

    private File file;

    public DownloadUtils(Context context) {
        mContext = context;
    }

    public void downloadAPK(String version, String title, String packageName, String versionCode) {

        mPackageName = packageName;
        mVersionCode = versionCode;
        // The name joins title and version code, so title "Foo" with versionCode "12" gives
        // "Foo-12.apk" in the app-specific external directory; installAPK later shares this same
        // File.
        file = new File(mContext.getExternalFilesDir(null), title + "-" + versionCode + ".apk");

        // The parameter named version is used as the download URL.
        Uri uri = Uri.parse(version);
        DownloadManager.Request request = new DownloadManager.Request(uri);

        request.setAllowedOverRoaming(false);
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE);
        request.setTitle(title);
        request.setVisibleInDownloadsUi(true);
        // The destination is a file URI for the same File that installAPK wraps in a FileProvider
        // URI on newer releases.
        request.setDestinationUri(Uri.fromFile(file));
        downloadManager = (DownloadManager) mContext.getSystemService(Context.DOWNLOAD_SERVICE);
        downloadId = downloadManager.enqueue(request);

        //update downloadId
        List<DownloadItem> list = DownloadListManager.getInstance().getDownloadList();
        // Every entry with the same package name and version code gets the new id, so the
        // receiver's later getDownloadItemById(downloadId) lookup can find the entry.
        for (int i = 0; i < list.size(); i++) {
            DownloadItem item = list.get(i);
            if (packageName.equals(item.getPackageName()) && versionCode.equals(item.getVersionCode())) {
                item.setDownloadId(downloadId);
            }

        }

        // ACTION_DOWNLOAD_COMPLETE is sent for any finished download, so the receiver compares ids
        // itself.
        mContext.registerReceiver(receiver, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
    }

    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null && intent.getAction() != null) {
                // When the broadcast carries no download id, -1 is used.
                long downId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);

                // The list entry is only removed for broadcasts about this instance's own
                // download.
                if (downloadId == downId) {
                    DownloadItem item = DownloadListManager.getInstance().getDownloadItemById(downloadId);
                    LogUtil.d(TAG, "download receiver,action:" + intent.getAction());
                    if (DownloadManager.ACTION_DOWNLOAD_COMPLETE.equals(intent.getAction())) {
                        LogUtil.d(TAG, "remove download item,packageName:" + item.getPackageName());
                        DownloadListManager.getInstance().removeDownloadItem(item.getPackageName(), item.getVersionCode());
                    }

                }
            }

            // checkStatus runs after every broadcast the receiver gets, whether or not the id
            // matched, and always queries this instance's downloadId.
            checkStatus();
        }
    };

    /**
     * An empty cursor, or a status other than successful or failed (pending, running, paused),
     * leaves everything unchanged and keeps the receiver registered.
     */
    private void checkStatus() {
        DownloadManager.Query query = new DownloadManager.Query();
        query.setFilterById(downloadId);
        Cursor cursor = downloadManager.query(query);
        if (cursor.moveToFirst()) {
            int status = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS));
            switch (status) {
                case DownloadManager.STATUS_SUCCESSFUL:
                    installAPK();
                    break;
                case DownloadManager.STATUS_FAILED:
                    LogUtil.i(TAG, "==checkStatus failed==");
                    DownloadListManager.getInstance().removeDownloadItem(mPackageName, mVersionCode);
                    Toast.makeText(mContext, R.string.notification_download_failed, Toast.LENGTH_SHORT).show();
                    mContext.unregisterReceiver(receiver);
                    break;
                default:
                    break;
            }
        }
        // The cursor is closed on both the empty path and the found path.
        cursor.close();
    }

    private void installAPK() {
        // The manager's URI is only checked for null here; on N and above it is replaced by a
        // FileProvider URI for the stored file.
        Uri downloadFileUri = downloadManager.getUriForDownloadedFile(downloadId);
        LogUtil.d(TAG, "==downloadFileUri==" + downloadFileUri);

        if (downloadFileUri != null) {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                downloadFileUri = FileProvider.getUriForFile(mContext, mContext.getPackageName() + ".provider", file);
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                intent.setDataAndType(downloadFileUri, "application/vnd.android.package-archive");
            } else {
                intent.setDataAndType(downloadFileUri, "application/vnd.android.package-archive");
            }

            mContext.startActivity(intent);
        }
        // The receiver is unregistered even when no URI was found and no install screen opened.
        mContext.unregisterReceiver(receiver);
    }
}
