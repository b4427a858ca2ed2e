/*
 * Decides, once per process and on a background thread, whether the CGU dialog must be shown and
 * whether statistics and Firebase tracking are enabled. It combines the FIRST_BOOT flags kept in
 * the CGU_GRAPH_STATUS preferences, whether the setup wizard package is installed, whether
 * services were accepted in that wizard, and the CGU_ACCEPTED option saved by the launcher or by
 * an older version. The constructor's worker only records its decision in shouldAskCgu and
 * shouldExplainDrawer. An Activity later calls askCguIfNeeded, which shows the consent dialog
 * first and the drawer explanation after it. switchStats and compareAndFixShareprefs handle later
 * changes made from the settings screen, and every CallBack check runs synchronously on the
 * caller's thread.
 */
package com.telmera;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;

import com.android.launcher3.R;
import com.android.launcher3.Utilities;
import com.telmera.firebase.TrackingFirebase;
import com.telmera.lib_wizard.SettingsWizard;
import com.telmera.notification.NotificationUtils;
import com.telmera.settings.Settings;
import com.telmera.settings.SettingsActivity;
import com.telmera.settings.SettingsAlert;
import com.telmera.utils.LogUtil;
import com.telmera.utils.PackageManagerOptimizer;
import com.telmera.utils.SoftwareUtils;
import com.telmera.variant.VariantManager;
import com.telmera.wikotracking.TrackingUtils;

import java.util.Date;

/**
 * This class includes all the logic to show CGU alert or not.
 * The logic is descripted below :
 * Check if PackageManager is present, if is present get its preferences for CGU,
 * Check if WikoServices is present if is present get its preferences for CGU.
 * Show alert and check Firebase handle and variant manager.
 *
 */
public class CguStatusDependency {

    public static final String TAG = CguStatusDependency.class.getSimpleName();
    /**
     * Created by the first getInstance call; every later call returns this object and ignores its
     * context argument.
     */
    private static CguStatusDependency mInstance;

    private static final String CGU_GRAPH_STATUS = "CGU_GRAPH_STATUS";
    private static final String FIRST_BOOT = "FIRST_BOOT";
    private static final String FIRST_BOOT_DRAWER = "FIRST_BOOT_DRAWER";
    private static final String REDIRECT_LAUNCHER_URL = "https://play.google.com/store/apps/details?id=com.telmera.launcher";
    private static final String REDIRECT_LAUNCHER_URL_GO = "https://play.google.com/store/apps/details?id=com.telmera.launcher.light";


    /**
     * Holds whichever dialog was shown last, the CGU one or the drawer info one, so dismiss()
     * closes only that one.
     */
    public AlertDialog mDialog;

    /**
     * Written by the constructor's worker thread and read by askCguIfNeeded, so the dialog appears
     * only if that call happens after the worker has set this to true.
     */
    private boolean shouldAskCgu = false;
    /**
     * True only after schedulePopUpDrawer ran, which happens below Oreo on the first drawer boot;
     * showExplainDrawerIfNeeeded resets it to false after showing its dialog.
     */
    private boolean shouldExplainDrawer = false;


    /**
     * Any context may be passed, but only the first one reaches the constructor, and its worker
     * thread keeps it.
     */
    public static CguStatusDependency getInstance(Context context) {
        if (mInstance == null) {
            mInstance = new CguStatusDependency(context);
        }
        return mInstance;
    }

    private CguStatusDependency(Context context) {

        // The preference reads, package check and tracking setup run off the caller's thread, and
        // every CallBack below runs on this worker thread too.
        new Thread(new Runnable() {
            @Override
            public void run() {

                LogUtil.d(TAG, "Cgu accepted : " + Settings.isOptionEnabled(context, "CGU_ACCEPTED", false));

                SharedPreferences stats = context.getSharedPreferences(CGU_GRAPH_STATUS, Context.MODE_PRIVATE);
                // Defaults to true, so a missing key, as on a fresh install, counts as the first
                // boot.
                Boolean firstBoot = stats.getBoolean(FIRST_BOOT, true);

                final SharedPreferences.Editor editor = stats.edit();

                Boolean firstBootDrawer = stats.getBoolean(FIRST_BOOT_DRAWER, true);

                // Below Oreo the drawer explanation is scheduled at most once per install, because
                // schedulePopUpDrawer stores FIRST_BOOT_DRAWER as false.
                if(!Utilities.ATLEAST_OREO) {
                    if (firstBootDrawer) {
                        schedulePopUpDrawer(context);
                    }
                }

                LogUtil.d(TAG, "shouldexplainDrawer :" + shouldExplainDrawer);
                LogUtil.d(TAG, "firstBootDrawer :" + firstBootDrawer);
                LogUtil.d(TAG, "cguHasBeenPresentedOldversion :" + Settings.cguHasBeenPresentedOldversion(context));


                //From O on : Disable the Badge number.
                if(firstBoot && Utilities.ATLEAST_OREO){
                    // Writing to Settings.Secure needs a system-level permission; without it the
                    // call throws, the exception is only printed, and the rest of the boot logic
                    // continues.
                    try {
                        android.provider.Settings.Secure.putInt(context.getContentResolver(),"notification_badging",0);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }


                // This branch covers a real first boot with no CGU shown by an older version.
                // FIRST_BOOT is cleared before the checks, so the branch runs once, whatever the
                // callbacks decide.
                if (firstBoot && !Settings.cguHasBeenPresentedOldversion(context)) {
                    checkVariantAppSuggested(context);
                    editor.putBoolean(FIRST_BOOT, false);
                    editor.apply();

                    // If the wizard is installed, the CGU counts as presented and no dialog is
                    // asked for; tracking starts only if services were accepted in the wizard. If
                    // the wizard is absent, the dialog is needed unless the launcher's own
                    // CGU_ACCEPTED is already true.
                    checkPackageManager(context, new CallBack() {
                        @Override
                        public void onTrue() {
                            LogUtil.d(TAG, "Package Manager :true");
                            shouldAskCgu = false;
                            LogUtil.d(TAG, "shouldaskCgu :" + String.valueOf(shouldAskCgu));
                            Settings.setCguHasBeenPresented(context);

                            checkWikoServices(context, new CallBack() {
                                @Override
                                public void onTrue() {
                                    LogUtil.d(TAG, "NimbusServices :true");
                                    Settings.setCguHasAccepted(context, true);
                                    Settings.setStatisticsHasEnabled(context, true);
                                    TrackingFirebase.setEnabled(context, true);
                                    checkIfNeedToShareLastException(context);
                                    sendUserProperties(context);

                                }

                                @Override
                                public void onFalse() {
                                    LogUtil.d(TAG, "NimbusServices :false");
                                    TrackingFirebase.setEnabled(context, false);
                                }
                            });
                        }

                        @Override
                        public void onFalse() {
                            LogUtil.d(TAG, "Package Manager :false");

                            checkWikoLauncherCgu(context, new CallBack() {
                                @Override
                                public void onTrue() {
                                    LogUtil.d(TAG, "No package manager , but Cgu already accepted");
                                    Settings.setStatisticsHasEnabled(context, true);
                                    TrackingFirebase.setEnabled(context, true);
                                    shouldAskCgu = false;
                                    sendUserProperties(context);
                                }
                                @Override
                                public void onFalse() {
                                    LogUtil.d(TAG, "no package manager , no cgu");
                                    shouldAskCgu = true;
                                    LogUtil.d(TAG, "shouldaskCgu :" + String.valueOf(shouldAskCgu));
                                }
                            });

                        }
                    });
                }

                // This is the upgrade path. Both lookups default to true, so when neither the old
                // nor the new store has the key, the condition holds and tracking is enabled.
                if (firstBoot && Settings.cguHasBeenPresentedOldversion(context)) {

                    LogUtil.d(TAG, "first boot with cgu presented oldly");

                    LogUtil.d(TAG, "isOptionEnabledOldVersion :" + Settings.isOptionEnabledOldVersion(context, "CGU_ACCEPTED", true));
                    LogUtil.d(TAG, "isOptionEnabledNewVersion :" + Settings.isOptionEnabled(context, "CGU_ACCEPTED", true));

                    if (Settings.isOptionEnabledOldVersion(context, "CGU_ACCEPTED", true) || Settings.isOptionEnabled(context, "CGU_ACCEPTED", true)) {
                        Settings.setStatisticsHasEnabled(context, true);
                        TrackingFirebase.setEnabled(context, true);
                        sendUserProperties(context);
                    }
                }

                // On later boots the lookups default to false, unlike the upgrade path, so
                // acceptance from any of the three sources must be stored explicitly before
                // tracking is re-enabled.
                if (!firstBoot) {
                    LogUtil.d(TAG, "not first boot");

                    // Seeds the recommendation setting from the variant configuration only while
                    // the key is absent, so a choice the user already made is kept.
                    if( !(Utilities.getPrefs(context).getAll().containsKey("APP_NOTIF_RECOMMENDATION"))){
                        Settings.setAppRecommendationEnabledByUser(context, VariantManager.getInstance(context).getConfiguration().getNotifAvailable());
                    }

                    if (Settings.isOptionEnabledOldVersion(context, "CGU_ACCEPTED", false) || Settings.isOptionEnabled(context, "CGU_ACCEPTED", false) || SettingsWizard.hasAcceptedWikoServices(context)) {
                        Settings.setCguHasAccepted(context,true);
                        LogUtil.d(TAG, "Cgu accepted , not first boot , activate TrackingFirebase)");
                        Settings.setStatisticsHasEnabled(context, true);
                        TrackingFirebase.setEnabled(context, true);
                        checkIfNeedToShareLastException(context);
                        sendUserProperties(context);
                    } else {
                        LogUtil.d(TAG, "Cgu not  accepted , not first boot ,dont  activate TrackingFirebase)");
                    }
                    // Must run before setLastVersion below, because it compares against the
                    // version recorded by the previous run.
                    checkVersion(context);
                }
                // Runs on every path, so the next start's checkVersion sees this run's version.
                Settings.setLastVersion(context);
            }
        }).start();
    }


    /**
     * Posts the update notification when the version recorded by the previous run is below the
     * threshold. It is only reached on boots that are not the first.
     */
    public void checkVersion(Context context) {
        if(Settings.getLastVersionInstalled(context) < 302042){
            NotificationUtils.sendBasicNotificationWithRedirection(context,context.getResources().getString(R.string.wiko_notif_title),context.getResources().getString(R.string.wiko_notif_update_summary),REDIRECT_LAUNCHER_URL_GO);
        }
    }

    /**
     * Makes the launcher's stored acceptance match state and returns whether anything changed. For
     * example, stored false and state true stores acceptance, enables stats and Firebase, sends
     * user properties and returns true; if they already match, nothing is written and it returns
     * false.
     */
    public boolean compareAndFixShareprefs(Context context, boolean state) {
        if (Settings.hasLauncherAcceptedCgu(context) != state) {
            Settings.setCguHasAccepted(context, state, true);
            Settings.setStatisticsHasEnabled(context, state);
            TrackingFirebase.setEnabled(context, state);
            if (state)
                sendUserProperties(context);
            return true;
        }
        return false;
    }


    /**
     * Copies the wizard's profile values into tracking: the birthday only when it is non-null, the
     * gender and age always.
     */
    private void sendUserProperties(Context context) {
        Date date = SettingsWizard.getUserBirthday(context);

        TrackingUtils.getInstance().setUserGender(SettingsWizard.getUserGender(context));

        if (date != null) {
            TrackingUtils.getInstance().setUserBirthday(SettingsWizard.getUserBirthday(context));
        }
        TrackingUtils.getInstance().setUserAge(SettingsWizard.getUserAge(context));

    }



    /**
     * When the Activity call this function,
     * A check is done to verify if you have the right to shown the CGU alert
     * This is usefull if the services preference is to change.
     */
    public void askCguIfNeeded(Activity activity) {
        LogUtil.d(TAG, "askCguIfneed --- shouldaskCgu : " + String.valueOf(shouldAskCgu));
        if (shouldAskCgu) {
            // On result, the response is stored as both acceptance and stats choice, and
            // shouldAskCgu is cleared so the drawer dialog can follow. On dismiss, shouldAskCgu
            // stays true, so showExplainDrawerIfNeeeded shows nothing and the next askCguIfNeeded
            // asks again.
            mDialog = SettingsAlert.build(activity, true, new SettingsAlert.OnResponse() {
                @Override
                public void result(boolean response) {
                    LogUtil.d(TAG, "Settings Alert askCgu");
                    LogUtil.d(TAG, "shouldaskCgu :" + String.valueOf(shouldAskCgu));
                    Settings.setCguHasBeenPresented(activity);
                    Settings.setCguHasAccepted(activity, response);
                    Settings.setStatisticsHasEnabled(activity, response);
                    TrackingFirebase.setEnabled(activity, response);
                    shouldAskCgu = false;
                    if (response) {
                        sendUserProperties(activity);
                    }
                    showExplainDrawerIfNeeeded(activity);
                }

                @Override
                public void dismiss() {
                    LogUtil.d(TAG, "shouldaskCgu :" + String.valueOf(shouldAskCgu));
                    Settings.setCguHasAccepted(activity, false);
                    TrackingFirebase.setEnabled(activity, false);
                    showExplainDrawerIfNeeeded(activity);
                }
            });
            mDialog.show();

        } else {
            // With no CGU question pending, this goes straight to the drawer explanation check.
            showExplainDrawerIfNeeeded(activity);
        }
    }

    /**
     * This function is inserting the Behavior to be done during the acceptance of the CGU :
     * Acceptance of CGU and Stats.
     *
     * @param callbackResult : callback of Result of the CguDialog
     */
    private void askCguInClient(final Context context, final SettingsActivity.CallbackResult callbackResult) {
        // The settings screen shows its own dialog. Both answers write acceptance, stats and
        // Firebase to the same value and then report that value through onTerminate.
        callbackResult.askCgu(new CallBack() {
            @Override
            public void onTrue() {
                Settings.setCguHasAccepted(context, true);
                Settings.setStatisticsHasEnabled(context, true);
                TrackingFirebase.setEnabled(context, true);
                sendUserProperties(context);
                callbackResult.onTerminate(true);
            }

            @Override
            public void onFalse() {
                Settings.setCguHasAccepted(context, false);
                Settings.setStatisticsHasEnabled(context, false);
                TrackingFirebase.setEnabled(context, false);
                callbackResult.onTerminate(false);
            }
        });

    }


    /**
     * Reads the variant's suggested-apps default twice, so the stored setting and the predictive
     * job are both set to that one value.
     */
    private void checkVariantAppSuggested(Context context) {
        Settings.setSuggestedAppEnabled(context, checkVariantSuggestedEnabled(context));
        SettingsActivity.Settingsfragment.tunePredictiveJob(context, checkVariantSuggestedEnabled(context));
    }


    /**
     * Define Notification Recommendation State
     *
     * @param setDefaultState Define if we want to activate Notifications by default or not (pass false in drawer)
     */
    private void checkVariantConfNotif(final Context context, final Boolean setDefaultState) {
        checkVariantConfNotifAvailable(context, new CallBack() {
            @Override
            public void onTrue() {
                LogUtil.d(TAG, "Variant managere say ApprecoAvailable : true");
                if (setDefaultState) {
                    checkVariantConfNotifDefault(context, new CallBack() {
                        @Override
                        public void onTrue() {
                            setNotifEnabled(context, true);
                        }

                        @Override
                        public void onFalse() {
                            setNotifEnabled(context, false);
                        }
                    });
                } else {
                    setNotifEnabled(context, false);
                }
            }

            @Override
            public void onFalse() {
                LogUtil.d(TAG, "Variant managere say ApprecoAvailable : false");
                setNotifEnabled(context, false);
            }
        });
    }


    /**
     * Reads only the launcher's own CGU_ACCEPTED, treating a missing key as not accepted.
     */
    private void checkWikoLauncherCgu(Context context, CallBack callBack) {
        if (Settings.isOptionEnabled(context, "CGU_ACCEPTED", false)) {
            callBack.onTrue();
        } else {
            callBack.onFalse();
        }
    }

    private void setNotifEnabled(Context context, boolean state) {
        Settings.setAppRecommendationEnabledByUser(context, state);
        LogUtil.d(TAG, "setNotiftofalse");
    }


    /**
     * If the variant manager has define notif recommendations or not.
     */
    private void checkVariantConfNotifAvailable(Context context, CallBack callBack) {
        if (VariantManager.getInstance(context).getConfiguration().getNotifAvailable()) {
            callBack.onTrue();
        } else {
            callBack.onFalse();
        }
    }

    private Boolean checkVariantSuggestedEnabled(Context context) {
        return VariantManager.getInstance(context).getConfiguration().getSuggestedAppsDefaultState();
    }

    /**
     * Variant Manager has set notification active by default
     */
    private void checkVariantConfNotifDefault(Context context, CallBack callBack) {
        if (VariantManager.getInstance(context).getConfiguration().getNotifDefaultState()) {
            callBack.onTrue();
        } else {
            callBack.onFalse();
        }
    }

    /**
     * Usage statistics has been accepted.
     */
    private void checkWikoServices(Context context, CallBack callBack) {
        if (SettingsWizard.hasAcceptedWikoServices(context)) {
            callBack.onTrue();
        } else {
            callBack.onFalse();
        }
    }


    /**
     * The stats's activation depends on PackageManager (the setup wizard package being installed).
     */
    private void checkPackageManager(Context context, CallBack callBack) {
        // Only the presence of the setup wizard package is checked, not whether the wizard has
        // completed.
        if (PackageManagerOptimizer.getInstance(context).isPackageInstalled("com.telmera.wikosetupwizard")) {
            callBack.onTrue();
        } else {
            callBack.onFalse();
        }
    }



    /**
     * When the user turns stats on, tracking is enabled directly only if the wizard is installed
     * and its services were accepted; otherwise the CGU dialog decides through askCguInClient.
     * When stats are off, false is reported first and Firebase is then disabled, while the stored
     * acceptance is left as it is.
     */
    public void switchStats(final Context context, final SettingsActivity.CallbackResult callbackResult) {
        if (Settings.statsEnabledByUser(context, false)) {
            checkPackageManager(context, new CallBack() {
                @Override
                public void onTrue() {
                    checkWikoServices(context, new CallBack() {
                        @Override
                        public void onTrue() {
                            Settings.setStatisticsHasEnabled(context, true);
                            TrackingFirebase.setEnabled(context, true);
                            sendUserProperties(context);
                            callbackResult.onTerminate(true);
                        }

                        @Override
                        public void onFalse() {
                            askCguInClient(context, callbackResult);
                        }
                    });

                }

                @Override
                public void onFalse() {
                    askCguInClient(context, callbackResult);
                }
            });

        } else {
            callbackResult.onTerminate(false);
            TrackingFirebase.setEnabled(context, false);
        }
    }

    public void hasSwitched(Context context, boolean result) {
        // The changed-or-not result of compareAndFixShareprefs is discarded here.
        compareAndFixShareprefs(context, result);
    }

    public void dismiss() {
        if (mDialog != null) {
            mDialog.dismiss();
        }
    }

    public interface CallBack {
        void onTrue();

        void onFalse();
    }


    public void showExplainDrawerIfNeeeded(Activity activity) {
        // Shows the drawer explanation only once no CGU question is pending. It replaces mDialog,
        // so dismiss() then targets this dialog instead.
        if (!shouldAskCgu && shouldExplainDrawer) {
            mDialog = SettingsAlert.buildInfo(activity);
            mDialog.show();
            shouldExplainDrawer = false;
        }
    }


    private void schedulePopUpDrawer(Context context) {

        LogUtil.d(TAG, "schedulePopUpDrawer");
        SharedPreferences stats = context.getSharedPreferences(CGU_GRAPH_STATUS, Context.MODE_PRIVATE);
        final SharedPreferences.Editor editor = stats.edit();

        // The flag is saved at scheduling time, so the explanation is planned once per install
        // even if this process never shows it.
        editor.putBoolean(FIRST_BOOT_DRAWER, false);
        editor.apply();
        shouldExplainDrawer = true;
    }

    private final void checkIfNeedToShareLastException(final Context context) {
        // Every caller sets acceptance first, so this gate passes on those paths.
        if (!Settings.isOptionEnabled(context, "CGU_ACCEPTED", false)) {
            return;
        }
        // Waits 2000 ms on the main thread. If a saved message exists under LETS, it is logged as
        // an exception together with a build_version key and, when available, the left-page
        // package version. The key is then removed, so each saved message is reported once.
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                SharedPreferences prefs = Utilities.getPrefs(context);
                String save = prefs.getString("LETS", null);
                if (save == null) {
                    return;
                }
                final String defaultException = "Catch Exception from Nimbus Launcher Application duplicated from crash (more details in crash section) -> " + save;

                String slpVersion = getSlpVersion(context);

                TrackingUtils.getInstance().setCustomKeyValue("build_version", SoftwareUtils.getCustomBuildVersion(context));

                if (slpVersion == null) {
                    TrackingUtils.getInstance().logException(new Exception(defaultException));
                } else {
                    TrackingUtils.getInstance().logExceptionWithVersion(new Exception(defaultException), TrackingUtils.AppVersion.SLP, slpVersion);
                }
                prefs.edit().remove("LETS").apply();
            }
        }, 2000);
    }

    /**
     * Returns versionName followed by versionCode in parentheses, for example 2.1(45), or null
     * when the package is not installed.
     */
    public String getSlpVersion(Context context) {
        String appVersion = null;

        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getString(R.string.left_page_package), 0);
            appVersion = packageInfo.versionName + "(" + packageInfo.versionCode + ")";
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return appVersion;
    }

}
