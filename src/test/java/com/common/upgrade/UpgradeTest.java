/*
 * Exercises the self-upgrade flow under Robolectric, with DeviceDownloads registered as a shadow
 * for the download service. prepare() whitelists the package in StandIns.upgrade before any check.
 * check() runs the background version check and blocks until a callback has filled in an answer.
 * The tests then cover four cases: an offered version that reaches the dialog and the download
 * request, an equal version that is refused, a server that cannot be reached, and the completion
 * broadcast through to the package-added receivers. The last case uses the static state that
 * DownloadCompleteReveiver.setInstallParams and DownloadHelper's stored download id hold between
 * calls.
 */
package com.common.upgrade;

import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import com.common.upgrade.bean.UpgradeInfo;
import com.common.upgrade.core.CheckVersionBackgroundListener;
import com.common.upgrade.core.UpgradeManager;
import com.common.upgrade.core.listener.DownloadListener;
import com.common.upgrade.receiver.DownloadCompleteReveiver;
import com.common.upgrade.receiver.InstallReceiver;
import com.common.upgrade.utils.DownloadHelper;
import com.telmera.WikoLauncherExtension;
import com.telmera.start.AppHost;
import com.telmera.start.DeviceDownloads;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.concurrent.atomic.AtomicReference;

import standin.StandIns;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The app upgrade: the check against the upgrade stand-in, the dialog, the download and install. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = DeviceDownloads.class)
public class UpgradeTest {
    /**
     * Serves both as the upgrade key and as the installed package whose versionCode the tests
     * read, so each offer is compared against the real installed version.
     */
    static final String PACKAGE = "com.telmera.launcher.light";

    /**
     * AppHost.prepare runs first, and only then is PACKAGE registered with UPGRADE_KEY, so every
     * test starts from a prepared host with the package whitelisted.
     */
    static Context prepare() throws Exception {
        Context context = AppHost.prepare();
        StandIns.upgrade.whitelist(PACKAGE, StandIns.UPGRADE_KEY);
        return context;
    }

    static String check(UpgradeManager manager) throws Exception {
        // Folds the two callbacks into one string: "upgrade <flag>", "none" or "fail <message>".
        // Tests can then use assertEquals or startsWith on it. Null means that no callback has
        // fired yet.
        AtomicReference<String> answer = new AtomicReference<>();
        manager.askForNewVersionBackgroundDelay(new CheckVersionBackgroundListener() {
            @Override
            public void onSuccess(boolean hasUpgrade, long flag) {
                answer.set(hasUpgrade ? "upgrade " + flag : "none");
            }

            @Override
            public void onFail(String message) {
                answer.set("fail " + message);
            }
        });
        // Fails the test if neither onSuccess nor onFail runs within ten seconds.
        assertTrue(AppHost.waitFor(() -> answer.get() != null, 10000));
        return answer.get();
    }

    @Test
    public void launcherResumeOffersANewerVersionAndDownloadsIt() throws Exception {
        Context context = prepare();
        long installed = context.getPackageManager().getPackageInfo(PACKAGE, 0).versionCode;
        // Offering installed + 1 makes the offer strictly newer. For example, installed 5 gives
        // offer 6, and the request URI must then end in "com.telmera.launcher.light-6.apk".
        StandIns.upgrade.offer(PACKAGE, installed + 1, "2.0");
        // No check is started by hand here; building the launcher is what leads to the dialog,
        // which is polled for because it appears asynchronously.
        WikoLauncherExtension launcher = Robolectric.buildActivity(WikoLauncherExtension.class).setup().get();
        assertTrue(AppHost.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()).contains("2.0"), 10000));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());

        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The result of this wait is not asserted. The id read after it is checked through the URI
        // of its request instead.
        AppHost.waitFor(() -> DownloadHelper.getDownloadId(launcher) != -1, 5000);
        DownloadManager downloads = launcher.getSystemService(DownloadManager.class);
        long id = DownloadHelper.getDownloadId(launcher);
        assertTrue(((org.robolectric.shadows.ShadowDownloadManager.ShadowRequest) org.robolectric.shadow.api.Shadow.extract(
                shadowOf(downloads).getRequest(id))).getUri().toString().endsWith(PACKAGE + "-" + (installed + 1) + ".apk"));
    }

    @Test
    public void theInstalledVersionIsNotOffered() throws Exception {
        Context context = prepare();
        long installed = context.getPackageManager().getPackageInfo(PACKAGE, 0).versionCode;
        // Offering exactly the installed versionCode must produce "none", so an equal version does
        // not count as an upgrade.
        StandIns.upgrade.offer(PACKAGE, installed, "1.0");
        assertEquals("none", check(UpgradeManager.newInstance(context, PACKAGE, "Launcher")));
    }

    @Test
    public void anUnreachableServerFailsTheCheck() throws Exception {
        Context context = prepare();
        String server = System.getProperty("upgrade.api.url");
        // Port 1 on loopback makes the connection fail. The finally block puts the saved URL back
        // so that later tests reach the server again.
        System.setProperty("upgrade.api.url", "http://127.0.0.1:1");
        try {
            assertTrue(check(UpgradeManager.newInstance(context, PACKAGE, "Launcher")).startsWith("fail"));
        } finally {
            System.setProperty("upgrade.api.url", server);
        }
    }

    @Test
    public void aCompletedDownloadIsInstalledAndTheInstallReported() throws Exception {
        Context context = prepare();
        // Built by hand rather than from a check: key PACKAGE, moving from version 1 to version 2.
        UpgradeInfo info = new UpgradeInfo();
        info.setKey(PACKAGE);
        info.setOriginVersion(1);
        info.setVersion(2);
        AtomicReference<String> told = new AtomicReference<>();
        DownloadListener listener = new DownloadListener() {
            @Override
            public void onDownloadFinished(boolean failed, String key, long originVersion, long version) {
                told.set("downloaded " + version);
            }

            @Override
            public void onInstalled(String key, long originVersion, long version, int result) {
                told.set("installed " + version);
            }
        };
        // The info and listener are registered on the receiver before the completion broadcast,
        // which has no other way to reach them.
        DownloadCompleteReveiver.setInstallParams(info, listener, false);
        // The returned id is the one the completion broadcast below must carry.
        long id = DownloadHelper.startDownload(context, "http://updates.test/" + PACKAGE + "-2.apk", "Launcher");

        context.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
        AppHost.waitFor(() -> told.get() != null, 5000);
        // After completion the listener reports "downloaded 2", an APK install screen is started
        // through the ".fileprovider" authority, and the stored download id is reset to -1.
        assertEquals("downloaded 2", told.get());
        Intent install = shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertNotNull(install);
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertEquals(PACKAGE + ".fileprovider", install.getData().getAuthority());
        assertEquals(-1, DownloadHelper.getDownloadId(context));

        // The system hands the package-added broadcast to the receivers the manifest declares for it.
        Intent added = new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:" + PACKAGE));
        // Each manifest receiver is called directly with the app context. The install callback
        // overwrites told, so "installed 2" shows that the install was reported.
        for (android.content.BroadcastReceiver receiver
                : shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).getReceiversForIntent(added)) {
            receiver.onReceive(context, added);
        }
        assertEquals("installed 2", told.get());
    }
}
