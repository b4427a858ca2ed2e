/*
 * Checks the upgrade server for a newer version of one package and offers it to the user. A check
 * runs on a private single-thread executor, so checks run one at a time in call order; each chains
 * three requests, whitelist for a uuid, token for a JWT and version with that JWT, and stops at
 * the first failure. The answer is posted to the main thread, where a found upgrade is kept in
 * offered and its version code goes to the listener as the flag. showBackgroundUpgradeDialog only
 * offers that kept upgrade when the flag matches, and accepting it enqueues the download.
 */
package com.common.upgrade.core;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;

import com.android.launcher3.R;
import com.bluelinelabs.logansquare.ParameterizedType;
import com.common.upgrade.bean.UpgradeInfo;
import com.common.upgrade.core.listener.DownloadListener;
import com.common.upgrade.jwt.net.ApiCall;
import com.common.upgrade.jwt.net.Request2;
import com.common.upgrade.jwt.net.UFOResult;
import com.common.upgrade.jwt.token.TokenConfig;
import com.common.upgrade.jwt.token.core.Token;
import com.common.upgrade.jwt.token.core.TokenRequests;
import com.common.upgrade.jwt.token.core.UUID;
import com.common.upgrade.receiver.DownloadCompleteReveiver;
import com.common.upgrade.utils.DownloadHelper;
import com.common.upgrade.utils.UpgradeLog;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Asks the upgrade server whether a newer version of the app exists, offers it in a dialog and
 * downloads it for the receivers to install. A version check is whitelist, then token, then
 * version request.
 */
public class UpgradeManager {
    /**
     * UpgradeLog prefixes it, so lines appear under "Upgrade.UpgradeManager".
     */
    private static final String TAG = "UpgradeManager";

    private final Context context;
    private final String packageName;
    private final String appName;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * Written only on the main thread after a successful check; a failed check returns before this
     * and leaves the last offer in place.
     */
    private volatile UpgradeInfo offered;

    /**
     * Both callbacks only log, e.g. "downloaded com.example 120 -> 121".
     */
    private final DownloadListener downloadListener = new DownloadListener() {
        @Override
        public void onDownloadFinished(boolean failed, String key, long originVersion, long version) {
            UpgradeLog.getInstance().info(TAG, "downloaded " + key + " " + originVersion + " -> " + version + (failed ? " failed" : ""));
        }

        @Override
        public void onInstalled(String key, long originVersion, long version, int result) {
            UpgradeLog.getInstance().info(TAG, "installed " + key + " " + originVersion + " -> " + version + " result " + result);
        }
    };

    private UpgradeManager(Context context, String packageName, String appName) {
        this.context = context;
        this.packageName = packageName;
        this.appName = appName;
    }

    public static UpgradeManager newInstance(Context context, String packageName, String appName) {
        // TokenConfig is one instance per process, so the package given to the latest newInstance
        // is the one the token requests name.
        TokenConfig.getInstance().setApplication(packageName);
        // Keeps the application context, so the manager does not hold on to the calling activity.
        return new UpgradeManager(context.getApplicationContext(), packageName, appName);
    }

    /** Checks for a newer version off the main thread; the listener is told on the main thread. */
    public void askForNewVersionBackgroundDelay(final CheckVersionBackgroundListener listener) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                // Read once on the worker thread, so the request and the comparison below use the
                // same number.
                final long installed = installedVersion();
                final UFOResult<UpgradeInfo> result = checkVersion(installed);
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Any nonzero code, including the -1 and -200 built on this side, goes to
                        // onFail with its message.
                        if (result.getCode() != 0) {
                            listener.onFail(result.getMessage());
                            return;
                        }
                        UpgradeInfo info = result.getData();
                        // With 120 installed, an offered 121 is an upgrade with flag 121; an
                        // offered 120 or 119, or no data, gives false and flag 0.
                        boolean hasUpgrade = info != null && info.getVersion() > installed;
                        offered = hasUpgrade ? info : null;
                        listener.onSuccess(hasUpgrade, hasUpgrade ? info.getVersion() : 0);
                    }
                });
            }
        });
    }

    private UFOResult<UpgradeInfo> checkVersion(long installed) {
        Request2 whitelist = TokenRequests.buildWhitelistRequest();
        // A null whitelist request counts as no configured server and fails with -1 without any
        // network call.
        if (whitelist == null) return new UFOResult<>(-1, "the upgrade server is not configured");
        UFOResult<UUID> uuid = new ApiCall(whitelist).execute(new ParameterizedType<UUID>() {});
        // A step that answers code 0 but no data still fails here; failure() keeps its code from
        // reading as success.
        if (uuid.getCode() != 0 || uuid.getData() == null) return new UFOResult<>(failure(uuid), uuid.getMessage());
        UFOResult<Token> token = new ApiCall(TokenRequests.buildTokenRequest(uuid.getData().getUuid()))
                .execute(new ParameterizedType<Token>() {});
        if (token.getCode() != 0 || token.getData() == null) return new UFOResult<>(failure(token), token.getMessage());
        // The version request carries the JWT from the token step as a Bearer header.
        return new ApiCall(new VersionRequest(packageName, installed, token.getData().getJwt()))
                .execute(new ParameterizedType<UpgradeInfo>() {});
    }

    /**
     * A code of 404 stays 404; code 0, which only arrives here with missing data, becomes -1.
     */
    private static int failure(UFOResult<?> result) {
        return result.getCode() != 0 ? result.getCode() : -1;
    }

    private long installedVersion() {
        try {
            // A missing package gives 0, so any offered version above 0 counts as an upgrade.
            return context.getPackageManager().getPackageInfo(packageName, 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            return 0;
        }
    }

    /**
     * Offers the upgrade the last check found, if flag names it; its download starts when the
     * user accepts. Returns whether the dialog was shown.
     */
    public boolean showBackgroundUpgradeDialog(Activity activity, long flag, int themeResId) {
        final UpgradeInfo info = offered;
        // A flag from an older check no longer matches the kept version, and a finishing activity
        // cannot host a dialog; both return false without showing anything.
        if (info == null || info.getVersion() != flag || activity.isFinishing()) return false;
        new AlertDialog.Builder(activity, themeResId)
                .setTitle(activity.getString(R.string.upgrade_title, appName))
                .setMessage(activity.getString(R.string.upgrade_message, info.getVersionName()))
                .setPositiveButton(R.string.upgrade_now, (dialog, which) -> download(info))
                .setNegativeButton(R.string.upgrade_later, null)
                .show();
        return true;
    }

    private void download(UpgradeInfo info) {
        DownloadCompleteReveiver.setInstallParams(info, downloadListener, false);
        // appName becomes the title of the download notification.
        DownloadHelper.startDownload(context, info.getUrl(), appName);
    }

    /** Asks for the newest version of the package, with the token. */
    private static class VersionRequest extends Request2 {
        VersionRequest(String packageName, long installed, String jwt) {
            addPathSegment("api/version");
            addQueryParam("package", packageName);
            // The installed version code goes as text, e.g. version=120.
            addQueryParam("version", String.valueOf(installed));
            addHeader("Authorization", "Bearer " + jwt);
        }

        @Override
        public Request2 build() {
            // Scheme, host and method are read when the request is built, not when it is created.
            TokenConfig config = TokenConfig.getInstance();
            scheme = config.getScheme();
            authority = config.getAuthority();
            // TokenConfig always answers GET, so HttpConnection sends these parameters in the
            // query, not as a form body.
            method = config.getMethod();
            return this;
        }
    }
}
