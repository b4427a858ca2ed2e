/*
 * Extends the base launcher activity with tracking, app prediction, a swappable left-page client,
 * a general search panel and background server and upgrade checks. onCreate sets up the image
 * loader, the inner callbacks object, the prediction provider, the upgrade manager and the package
 * receiver before it calls super. After super it inflates the search container that the resume,
 * search and permission handlers use. The inner callbacks, which the base launcher invokes on
 * lifecycle events, forward those events to the left-page client, feed hotseat contents to the
 * predictor and can restore an app into the middle hotseat slot. Preferences carry first-launch
 * time, last app-info fetch time and middle-app state across runs.
 */
package com.telmera;

import android.Manifest;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.LauncherActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Process;
import android.os.UserHandle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.app.NotificationManagerCompat;

import com.alibaba.fastjson.JSON;
import com.android.launcher3.AppInfo;
import com.android.launcher3.CellLayout;
import com.android.launcher3.Hotseat;
import com.android.launcher3.InstallShortcutReceiver;
import com.android.launcher3.ItemInfo;
import com.android.launcher3.Launcher;
import com.android.launcher3.LauncherAppState;
import com.android.launcher3.LauncherCallbacks;
import com.android.launcher3.LauncherModel;
import com.android.launcher3.LauncherSettings;
import com.android.launcher3.LauncherState;
import com.android.launcher3.R;
import com.android.launcher3.ShortcutInfo;
import com.android.launcher3.Utilities;
import com.android.launcher3.Workspace;
import com.android.launcher3.allapps.AllAppsContainerView;
import com.android.launcher3.allapps.search.AllAppsSearchBarController;
import com.android.launcher3.allapps.search.AppsSearchContainerLayout;
import com.android.launcher3.compat.LauncherAppsCompat;
import com.android.launcher3.compat.UserManagerCompat;
import com.android.launcher3.config.FeatureFlags;
import com.android.launcher3.util.ComponentKeyMapper;
import com.android.launcher3.util.Themes;
import com.common.upgrade.core.CheckVersionBackgroundListener;
import com.common.upgrade.core.UpgradeManager;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.telmera.firebase.App;
import com.telmera.firebase.CallbackRequestNotification;
import com.telmera.firebase.CommonUtils;
import com.telmera.firebase.DatabaseService;
import com.telmera.firebase.FirebaseEvent;
import com.telmera.firebase.JobScheduleHandler;
import com.telmera.firebase.JourneyNotificationHandler;
import com.telmera.firebase.NotificationContent;
import com.telmera.firebase.TrackingFirebase;
import com.telmera.firebase.WikoPushNetwork;
import com.telmera.generalsearch.SearchPermissionUtil;
import com.telmera.generalsearch.search.BranchEventTrack;
import com.telmera.generalsearch.search.SearchSettings;
import com.telmera.generalsearch.search.view.GeneralSearchContainer;
import com.telmera.leftpage.FlavorSLPandListenerWrapper;
import com.telmera.notification.NotificationUtils;
import com.telmera.settings.Settings;
import com.telmera.settings.SettingsActivity;
import com.telmera.trackinghit.TrackingHitManager;
import com.telmera.utils.LogUtil;
import com.telmera.utils.ResourceUtils;
import com.telmera.wikotracking.TrackingUtils;

import io.branch.search.BranchConfiguration;
import io.branch.search.BranchSearch;

import java.io.FileDescriptor;
import java.io.PrintWriter;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONStringer;

public class WikoLauncherExtension extends Launcher {

    private static final int LOCATION_PERMISSION_REQ_CODE = 2001;
    public static final int BRANCH_PERMISSION_REQUEST_CODE = 2002;
    public static final int NOTIFICATION_UPDATE_SLP_ID = 34235;
    private static final int ACTIVITY_NOTIFICATION_ACCESS_REQUEST_CODE = 131313;
    private boolean hasContract;

    /**
     * One day in milliseconds: 24 × 60 × 60 × 1000 = 86,400,000.
     */
    public static final long GET_DATA_FROM_SERVER_TIME = 86400000l;
    /**
     * Key in the "Launcher" preferences file under which saveFirstLaunchTime stores the epoch
     * millis of the first onCreate; -1 is the "not yet stored" sentinel.
     */
    public static final String FIRST_LAUNCH_TIME_SPF = "firstLaunchTime";
    public static final String TRIGGER_TIME = "TRIGGER_TIME";
    /**
     * Key in the same "Launcher" preferences file that getAppsInfoAtTime reads and rewrites to
     * throttle its server fetch to once per 30 days.
     */
    public static final String GET_APP_INFO_TIME_SPF = "getAppInfoTime";

    /**
     * Built lazily on first use and then reused, so repeated access checks reopen the same dialog
     * instead of stacking new ones.
     */
    private AlertDialog mDialogNotificationDotsAccess;

    /** Offers installed or removed: their tracking hits and the installer's bookkeeping. */
    private final BroadcastReceiver mPackageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The receiver's filter only accepts the "package" data scheme, so getData is a
            // package: URI whose scheme-specific part is the bare package name, e.g.
            // "package:com.example.app" gives "com.example.app".
            String packageName = intent.getData().getSchemeSpecificPart();
            TrackingHitManager tracking = TrackingHitManager.getInstance(getApplicationContext());
            if (Intent.ACTION_PACKAGE_ADDED.equals(intent.getAction())) {
                // EXTRA_REPLACING is true when an installed app is being updated; such updates are
                // skipped so that only a fresh install counts as an install.
                if (!intent.getBooleanExtra(Intent.EXTRA_REPLACING, false)) {
                    tracking.appInstalled(packageName);
                    tracking.broadcastDynamicPreloadPackageAdded(packageName);
                }
            } else if (!intent.getBooleanExtra(Intent.EXTRA_REPLACING, false)) {
                tracking.appUninstall(packageName);
                tracking.broadcastDynamicPreloadPackageRemoved(packageName);
            }
        }
    };
    /**
     * Inflated without a parent after super.onCreate; onResume, openGeneralSearch, onDestroy and
     * the permission result all dereference it, so they rely on onCreate having completed.
     */
    private GeneralSearchContainer mGeneralSearchContainer;
    private boolean mShareNotificationInProgress;
    /**
     * Starts empty and is filled only by the asynchronous success listener in createFcmToken;
     * calcActivationDays starts another fetch while it is still empty.
     */
    public String mFcmToken = "";

    /**
     * Null while no left-page client is active: activateSlp and activateGoogleNow assign it,
     * removeSlp and removeGoogleNow release it and set it back to null, and every forwarding
     * callback null-checks both it and its client.
     */
    private WikoLauncherTab mWikoLauncherTab;
    /**
     * Counts launches per component and serves predictions; it is created in onCreate before
     * super.onCreate, so it exists before any callback can ask for predictions.
     */
    private PredictiveAppsProvider2 predictiveAppsProvider;

    /**
     * Intent action that onNewIntent answers by switching the launcher to the all-apps state.
     */
    private static final String ACTION_OPEN_APPS_LAUNCHER = "com.telmera.slp.OPEN_ALL_APPS";
    /**
     * Launcher preference flag written on every onStop: true only when NO_ALL_APPS_ICON is set and
     * the middle hotseat slot is empty; hasUserRemoveMiddleApp reads it back.
     */
    private static final String USER_REMOVE_MIDDLE_APP = "user_remove_middle_app";
    private static final String SLPHANDLER = "Thread_initProxySlp";
    /**
     * Request code shared by checkSearchPermission, which asks for the permissions, and the
     * callbacks' onRequestPermissionsResult, which applies the answers.
     */
    private static final int REQUEST_PERMISSION_SEARCH = 101;

    private UpgradeManager mUpgradeManager;

    @Override
    public void onCreate(Bundle arg0) {

        // The global ImageLoader is initialised once here; the callbacks' onDestroy destroys it
        // again if it was initialised.
        ImageLoaderConfiguration configuration = ImageLoaderConfiguration.createDefault(this);
        ImageLoader.getInstance().init(configuration);

        // Installed before super.onCreate so the base launcher already holds these callbacks while
        // its own onCreate runs.
        setLauncherCallbacks(new LauncherExtensionCallbacks());
        // The provider receives the suggested-apps setting as it stands at creation; later calls
        // re-read the setting themselves.
        predictiveAppsProvider = new PredictiveAppsProvider2(this, Settings.isSuggestedAppEnabled(this));

        mUpgradeManager = UpgradeManager.newInstance(getApplicationContext(), "com.telmera.launcher.light",getString(R.string.derived_app_name));
        Settings.setFeatureFlag(this);
        // Package broadcasts carry a package: URI, and an intent with data only matches a filter
        // that names its scheme, so without addDataScheme("package") this receiver would get
        // nothing; it is unregistered in the callbacks' onDestroy.
        IntentFilter packages = new IntentFilter(Intent.ACTION_PACKAGE_ADDED);
        packages.addAction(Intent.ACTION_PACKAGE_REMOVED);
        packages.addDataScheme("package");
        registerReceiver(mPackageReceiver, packages);

        // Subscribe to tracking topics and initialise Branch search in the background
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    TrackingFirebase.subscribeTopic(getApplicationContext());
                    // Sleeps ten seconds on this worker thread after the topic subscription, so
                    // Branch starts later without blocking the UI thread; an interruption lands in
                    // the catch below.
                    Thread.sleep(10000);
                    // The tracking status follows the user's Branch policy choice at startup:
                    // opted in only when SearchSettings allows it, otherwise opted out.
                    BranchConfiguration.BranchTrackingStatus trackingStatus = SearchSettings.isAllowBranchPolicy(WikoLauncherExtension.this)
                            ? BranchConfiguration.BranchTrackingStatus.OPTED_IN
                            : BranchConfiguration.BranchTrackingStatus.OPTED_OUT;

                    BranchConfiguration configuration = new BranchConfiguration().trackingStatus(trackingStatus);
                    BranchSearch.init(getApplicationContext(), configuration);
                    BranchEventTrack.customTrack("SDK_INIT", true);

                } catch (Exception e) {
                    // Any failure is only logged; openGeneralSearch then does nothing for as long
                    // as BranchSearch.getInstance() returns null.
                    LogUtil.e("Launcher", e.getMessage());
                }
            }
        }).start();

        super.onCreate(arg0);

        mGeneralSearchContainer = (GeneralSearchContainer) LayoutInflater.from(this).inflate(R.layout.general_search, null);

        // Called for its side effect of creating the shared instance with the application context;
        // onResume, onPause and back presses reuse that same instance.
        CguStatusDependency.getInstance(getApplicationContext());

        // Runs only while the SMS badge preference has never been written: then badges for SMS and
        // calls are switched on if both the call log and SMS permissions are already granted; once
        // the key exists this block leaves it alone.
        if (!Utilities.getPrefs(this).contains(getString(R.string.key_prefIcon_sms))) {
            if (checkSelfPermission(Manifest.permission.READ_CALL_LOG) == PackageManager.PERMISSION_GRANTED &&
                    checkSelfPermission(Manifest.permission.READ_SMS) == PackageManager.PERMISSION_GRANTED) {
                Settings.setShowBadgeSmSCall(this, true);
            }
        }

        hasContract = Settings.hasGoogleContract(this);
        LogUtil.d("Launcher", "has contract :" + hasContract);

        // Startup bookkeeping: first-launch time is stored once, the database singleton is created
        // and the FCM token request is started; the token arrives later through a listener.
        saveFirstLaunchTime();
        DatabaseService.getInstance(getApplicationContext());
        createFcmToken();

        JourneyNotificationHandler.getSearchCmc(this);

    }

    /**
     * Requests the Firebase instance ID asynchronously and stores its token in mFcmToken on
     * success; only a success listener is attached, so on failure the field keeps its previous
     * value.
     */
    private void createFcmToken() {
        try {
            FirebaseInstanceId.getInstance().getInstanceId()
                    .addOnSuccessListener(new OnSuccessListener<InstanceIdResult>() {
                        @Override
                        public void onSuccess(InstanceIdResult instanceIdResult) {
                            mFcmToken = instanceIdResult.getToken();
                        }
                    });
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Lets the base launcher remove the items first, then drops each removed component's launch
     * data from the predictor so it is no longer suggested.
     */
    @Override
    public void bindAppInfosRemoved(ArrayList<AppInfo> infos) {
        super.bindAppInfosRemoved(infos);
        for (AppInfo info:infos) {
            predictiveAppsProvider.deleteDataWhenUninstallApp(info.componentName);
        }
    }

    @Override
    public boolean startActivitySafely(View v, Intent intent, ItemInfo item) {
        if (super.startActivitySafely(v, intent, item)) {
            // Order of side effects: left-page launch registration, then the prediction count
            // (only while suggestions are enabled, with failures logged rather than thrown), then
            // the dynamic-preload broadcast.
            registerAppLaunch(intent);
            if (Settings.isSuggestedAppEnabled(this)) {
                try {
                    predictiveAppsProvider.updateComponentCount(this, intent.getComponent());
                } catch (Exception e) {
                    LogUtil.e("Launcher", e.getMessage());
                    TrackingUtils.getInstance().logException(e);
                }
            }
            TrackingHitManager.getInstance(getApplicationContext()).broadcastLaunchAppDynamicPreload(this, intent);
            // Implicit intents carry no component, so the per-package launch hit and the triggered
            // push job are skipped for them.
            if (intent.getComponent() != null) {
                TrackingHitManager.getInstance(getApplicationContext())
                        .appLaunched(getApplicationContext(), intent.getComponent().getPackageName());
                JobScheduleHandler.startTriggeredPushJob(getApplicationContext(), intent.getComponent().getPackageName());
            }
            return true;
        }
        return false;
    }

    /**
     * Forwards the launch to the left-page wrapper only while that feature is enabled in Settings.
     */
    private void registerAppLaunch(Intent intent) {
        if (Settings.appSlpEnabled(getApplicationContext())) {
            FlavorSLPandListenerWrapper.registerAppLaunch(getApplicationContext(), intent);
        }
    }

    /**
     * Callback object that the base launcher calls for lifecycle, permission and prediction
     * events; it caches the hotseat component list between database changes.
     */
    public class LauncherExtensionCallbacks implements LauncherCallbacks {

        /**
         * Cached hotseat components passed to the predictor; recomputed from the database only
         * when isDataBaseModified is true and may be null after a recompute.
         */
        List<ComponentKeyMapper<AppInfo>> hotseatApps;
        /**
         * Starts true so the first prediction request queries the database;
         * onItemDatabaseIsModified sets it again after every model change.
         */
        private boolean isDataBaseModified = true;
        /**
         * Key in getSharedPrefs() holding the JSON written by stringify for the app that sat in
         * the middle hotseat slot.
         */
        final String LAST_MIDDLE_APP = "LAST_MIDDLE_APP";

        @Override
        public void finishBindingItems() {
            LogUtil.d("Launcher", "finish Binding Items");
            // After binding, the workspace returns to its default screen; the demo-mode flag is
            // one-shot, removed right after the icon is added so the icon is placed only once.
            getWorkspace().moveToDefaultScreen();

            boolean isNoAllAppsIcon = FeatureFlags.NO_ALL_APPS_ICON;
            if(Utilities.getPrefs(getApplicationContext()).getBoolean("SET_DEMO_MODE_ON_WORKSPACE",false)) {
                tryToAddDemoUnitIconOnWorkspace();
                Utilities.getPrefs(getApplicationContext()).edit().remove("SET_DEMO_MODE_ON_WORKSPACE").apply();
            }
        }

        /**
         * Restores the saved middle hotseat app if one was stored; with no saved entry it restores
         * the first launchable activity of the fixed package name below instead.
         */
        private void restoreMiddleApp() {
            String last_middle_app = getSharedPrefs().getString(LAST_MIDDLE_APP, null);
            if (last_middle_app != null) {
                try {
                    // The saved JSON is decoded back into an item; any decode or cast failure is
                    // printed and nothing is restored.
                    ItemInfo lastMiddleApp = (ItemInfo) InstallShortcutReceiver.decode(last_middle_app, getApplicationContext())
                            .getItemInfo().first;
                    restoreMiddleApp(lastMiddleApp);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                restoreMiddleApp(WikoLauncherExtension.this, "com.android.chrome");
            }
        }

        private void restoreMiddleApp(final Context context, String packageName) {
            LauncherAppsCompat launcherCompat = LauncherAppsCompat.getInstance(context);
            final List<LauncherActivityInfo> activities = launcherCompat.getActivityList(packageName, Process
                    .myUserHandle());
            // Nothing to restore when the package has no launchable activity for the current user.
            if (activities == null || activities.size() == 0) {
                return;
            }

            // The work is queued through enqueueAddAppHotSeat rather than run here; the activity
            // list is captured as final for that deferred runnable.
            LauncherModel.enqueueAddAppHotSeat(new Runnable() {
                @Override
                public void run() {
                    UserHandle user = Process.myUserHandle();
                    LauncherActivityInfo item = activities.get(0);
                    AppInfo infoRestored = new AppInfo(context, item,
                            Process.myUserHandle());
                    LauncherAppState instance = LauncherAppState.getInstance(context);
                    // Title and icon start as an empty string and the default icon, then
                    // getTitleAndIcon fills the shortcut from the icon cache for the chosen
                    // activity.
                    infoRestored.title = "";
                    infoRestored.iconBitmap = instance.getIconCache().getDefaultIcon(user).icon;
                    ShortcutInfo si = infoRestored.makeShortcut();
                    instance.getIconCache().getTitleAndIcon(si, item, false);
                    try {
                        // Written as a hotseat item with screen id 2 and cell (2, 0), the middle
                        // slot that getHotSeatMiddleApp and hasHotSeatFilledInTheMiddle look for;
                        // the loader is then reset so the new row is loaded.
                        getModelWriter().addItemToDatabase(si, LauncherSettings.Favorites.CONTAINER_HOTSEAT, 2, 2, 0);
                        resetLoaderState();
                    } catch (Exception e) {
                        // On failure the build-workspace flag is cleared, the same state the
                        // successful path reaches through resetLoaderState.
                        Settings.setBuildWorkspace(WikoLauncherExtension.this, false);
                        e.printStackTrace();
                    }
                }
            });

        }

        /**
         * Same deferred hotseat insert as above, but for an item already decoded from saved JSON,
         * so no icon or title lookup is needed.
         */
        private void restoreMiddleApp(final ItemInfo infoRestored) {
            LauncherModel.enqueueAddAppHotSeat(new Runnable() {
                @Override
                public void run() {

                    try {
                        getModelWriter().addItemToDatabase(infoRestored, LauncherSettings.Favorites.CONTAINER_HOTSEAT, 2, 2, 0);
                        resetLoaderState();
                    } catch (Exception e) {
                        Settings.setBuildWorkspace(WikoLauncherExtension.this, false);
                        e.printStackTrace();
                    }

                }
            });

        }

        @Override
        public boolean startSearch(String initialQuery, boolean selectInitialQuery, Bundle appSearchData) {
            // Returning false means this callback does not take over the search request.
            return false;
        }

        @Override
        public void bindAllApplications(ArrayList<AppInfo> apps) {
        }

        /**
         * Logs the system's recents component name, looked up by resource name in the android
         * package, then dismisses any shown CGU prompt.
         */
        public void onBackPressed() {
            LogUtil.d("Launcher", "onBackPressed");
            int resourceId_recentsComponentName = Resources.getSystem().getIdentifier
                    ("config_recentsComponentName", "string", "android");

            LogUtil.d("Launcher", "config_recentsComponentName = " + getString(resourceId_recentsComponentName));

            CguStatusDependency.getInstance(getApplicationContext()).dismiss();
        }

        @Override
        public void onResume() {
            // onResume order: optional workspace rebuild, client resume, CGU prompt, throttled
            // app-info fetch, search refresh and notification, activation-day check and upgrade
            // check.
            manageLeftPage();

            // Before a forced rebuild, the current middle hotseat app is saved as JSON so the
            // restore logic can put it back after the reload.
            if (Settings.isOptionEnabled(WikoLauncherExtension.this, "need_reload_workspace", false)) {
                ShortcutInfo hotSeatMiddleApp = getHotSeatMiddleApp();
                if (hotSeatMiddleApp != null && hotSeatMiddleApp.getTargetComponent() != null) {
                    try {
                        getSharedPrefs().edit().putString(LAST_MIDDLE_APP, stringify(hotSeatMiddleApp)).apply();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                // The rebuild ends in resetLoaderState, which posts a full model reload to the UI
                // thread.
                buildNewWorkspace(true);
            }
            if (mWikoLauncherTab != null && mWikoLauncherTab.getClient() != null) {
                mWikoLauncherTab.getClient().onResume();
            }

            CguStatusDependency.getInstance(getApplicationContext()).askCguIfNeeded(WikoLauncherExtension.this);
            getAppsInfoAtTime();

            if (Settings.isGeneralSearchEnable(WikoLauncherExtension.this)) {
                mGeneralSearchContainer.updateResultWhenSettingsChanged();
                // The search notification is sent only while general search is enabled and the
                // SearchSettings 30-day check passes.
                if (SearchSettings.isMoreThan30days(WikoLauncherExtension.this)) {
                    NotificationUtils.sendSearchNotification(WikoLauncherExtension.this,
                            getString(R.string.general_search_notification_title),
                            getString(R.string.general_search_notification_body));
                }
            }

            calcActivationDays();
            // checkUpgrade marks the activity as in front; onPause clears that mark, so an upgrade
            // result arriving after pause shows no dialog.
            checkUpgrade();
        }

        /**
         * Serialises the shortcut as a JSON object with its launch intent as a URI string, a fixed
         * isAppShortcut true and the user's serial number; restoreMiddleApp later passes this
         * string to InstallShortcutReceiver.decode.
         */
        private String stringify(ShortcutInfo info) throws JSONException {
            return new JSONStringer().object()
                    .key("intent.launch").value(info.intent.toUri(0))
                    .key("isAppShortcut").value(true)
                    .key("userHandle").value(UserManagerCompat.getInstance(WikoLauncherExtension.this)
                            .getSerialNumberForUser(info.user))
                    .endObject().toString();
        }

        /**
         * Runs only on Android M through N (at least Marshmallow, below Oreo) and only while the
         * launcher's own pref_icon_badging_M is on; if this package is not an enabled notification
         * listener, the access dialog is shown.
         */
        public void checkNotificationAccess() {
            ActivityManager manager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
            if (Utilities.ATLEAST_MARSHMALLOW && !Utilities.ATLEAST_OREO && WikoLauncherExtension.this
                    .getSharedPreferences("com.android.launcher3.prefs", 0).getBoolean("pref_icon_badging_M", false)) {
                boolean isEnabled = false;
                // The OR-accumulation sets the flag once any enabled listener matches this
                // package; an empty list leaves it false and triggers the dialog.
                for (String enabledPackage : NotificationManagerCompat.getEnabledListenerPackages(WikoLauncherExtension.this)) {
                    isEnabled |= enabledPackage.equals(getApplicationContext().getPackageName());
                }
                if (!isEnabled) {
                    displayDialogNotificationDotsAccess();
                }
            }
        }

        @Override
        public void onStart() {
            LogUtil.d("Launcher", "onSTART !!!");
            // onStart checks notification access first, then refreshes predictions, then forwards
            // onStart to the left-page client.
            checkNotificationAccess();
            tryAndUpdatePredictedApps();
            if (mWikoLauncherTab != null && mWikoLauncherTab.getClient() != null) {
                mWikoLauncherTab.getClient().onStart();
            }
        }

        @Override
        public void onStop() {
            // The flag is written on every stop, so it always reflects the last time the launcher
            // left the foreground.
            if (!hasHotSeatFilledInTheMiddle() && FeatureFlags.NO_ALL_APPS_ICON) {
                Utilities.getPrefs(WikoLauncherExtension.this).edit().putBoolean(USER_REMOVE_MIDDLE_APP, true).apply();
            } else {
                Utilities.getPrefs(WikoLauncherExtension.this).edit().putBoolean(USER_REMOVE_MIDDLE_APP, false).apply();
            }
            if (mWikoLauncherTab != null && mWikoLauncherTab.getClient() != null) {
                mWikoLauncherTab.getClient().onStop();
            }


        }

        @Override
        public void onPause() {
            if (mWikoLauncherTab != null && mWikoLauncherTab.getClient() != null) {
                mWikoLauncherTab.getClient().onPause();
            }
            // Clearing this mark stops a pending upgrade check from showing its dialog while the
            // activity is not in front.
            isCurActivityFront = false;

            CguStatusDependency.getInstance(getApplicationContext()).dismiss();
        }

        @Override
        public void dump(String prefix, FileDescriptor fd, PrintWriter w, String[] args) {
            if (mWikoLauncherTab != null && mWikoLauncherTab.getClient() != null) {
                mWikoLauncherTab.getClient().dump(prefix, w);
            }
        }

        @Override
        public void onDestroy() {
            LogUtil.d("Launcher", "onDestroy ()");
            // The client is destroyed and then disconnected; the tab field itself stays set until
            // removeSlp or removeGoogleNow runs.
            if (mWikoLauncherTab != null && mWikoLauncherTab.getClient() != null) {
                mWikoLauncherTab.getClient().onDestroy();
                mWikoLauncherTab.getClient().disconnect();

            }
            // The ImageLoader is destroyed only if it was initialised, matching the init in
            // onCreate.
            if (ImageLoader.getInstance().isInited()) {
                ImageLoader.getInstance().destroy();
            }

            getGeneralSearchContainer().getGlobalSearchManager().onDestroy();
            // Pairs with registerReceiver in onCreate.
            unregisterReceiver(mPackageReceiver);

        }


        @Override
        public void onActivityResult(int requestCode, int resultCode, Intent data) {
            switch (requestCode) {
                // A result code of 1 (the value of Activity.RESULT_FIRST_USER) removes the Branch
                // permission entry from the apps list; the search layout is refreshed for any
                // result on this code.
                case BRANCH_PERMISSION_REQUEST_CODE:
                    if (getAppsView() != null) {
                        if (resultCode == 1) {
                            getAppsView().getApps().removeBranchPermission();
                        }
                    }
                    if (getAppSearchContainerLayout() != null && getAppSearchContainerLayout() instanceof AppsSearchContainerLayout) {
                        ((AppsSearchContainerLayout) getAppSearchContainerLayout()).onAppsUpdated();
                    }
                    break;
            }

        }

        /**
         * Expects an active tab: it releases the tab and clears the field, so it must only be
         * called after an activate call.
         */
        @Override
        public void removeSlp() {
            LogUtil.d("Launcher", "removeSlp");
            mWikoLauncherTab.release();
            mWikoLauncherTab = null;
        }

        @Override
        public void removeGoogleNow() {
            LogUtil.d("Launcher", "removeGoogleNow");
            mWikoLauncherTab.release();
            mWikoLauncherTab = null;
        }

        /**
         * Creates a new tab for the given target and stores it; the forwarding lifecycle methods
         * then reach that tab's client.
         */
        @Override
        public void activateGoogleNow() {
            mWikoLauncherTab = new WikoLauncherTab(WikoLauncherExtension.this, WikoLauncherTab.LauncherClientTarget.GOOGLE_NOW);
        }

        @Override
        public void activateSlp() {
            mWikoLauncherTab = new WikoLauncherTab(WikoLauncherExtension.this, WikoLauncherTab.LauncherClientTarget.SLP);
        }

        @Override
        public void onAttachedToWindow() {
            if (mWikoLauncherTab != null && mWikoLauncherTab.getClient() != null) {
                mWikoLauncherTab.getClient().onAttachedToWindow();
            }

        }

        @Override
        public void onDetachedFromWindow() {
            if (mWikoLauncherTab != null && mWikoLauncherTab.getClient() != null) {
                mWikoLauncherTab.getClient().onDetachedFromWindow();
            }

        }

        @Override
        public AllAppsSearchBarController getAllAppsSearchBarController() {
            return null;
        }

        @Override
        public int getSearchBarHeight() {
            return 0;
        }

        /**
         * Reports that the launcher has a settings screen.
         */
        @Override
        public boolean hasSettings() {
            return true;
        }

        @Override
        public void onCreate(Bundle arg0) {

        }

        @Override
        public void onSaveInstanceState(Bundle arg0) {

        }

        @Override
        public void onHomeIntent(boolean internalStateHandled) {

        }

        @Override
        public boolean handleBackPressed() {
            return false;
        }

        @Override
        public void onTrimMemory(int level) {

        }

        @Override
        public void onLauncherProviderChange() {

        }

        /**
         * Marks the cached hotseat list stale so the next prediction request re-reads it from the
         * database.
         */
        @Override
        public void onItemDatabaseIsModified() {
            this.isDataBaseModified = true;
        }

        @Override
        public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
            // Maps each permission answer onto search switches: contacts drives both "key_con" and
            // "key_fre_con", SMS drives "key_sms" and storage drives "key_file"; denied sets
            // false, anything else sets true, and other permissions are ignored.
            if(requestCode == REQUEST_PERMISSION_SEARCH) {
                // Example: permissions [READ_CONTACTS, READ_EXTERNAL_STORAGE] with results
                // [GRANTED, DENIED] set key_con and key_fre_con to true and key_file to false. An
                // empty result array changes no switch but still triggers the reload below.
                for(int i = 0; i< grantResults.length; i++) {
                    if(grantResults[i]  == PackageManager.PERMISSION_DENIED) {
                        if(Manifest.permission.READ_CONTACTS.equals(permissions[i])) {
                            SearchSettings.setSwitchValue(WikoLauncherExtension.this, "key_con", false);
                            SearchSettings.setSwitchValue(WikoLauncherExtension.this, "key_fre_con", false);
                        }
                        else if(Manifest.permission.READ_SMS.equals(permissions[i])) {
                            SearchSettings.setSwitchValue(WikoLauncherExtension.this, "key_sms", false);
                        }
                        else if(Manifest.permission.READ_EXTERNAL_STORAGE.equals(permissions[i])) {
                            SearchSettings.setSwitchValue(WikoLauncherExtension.this, "key_file", false);
                        }
                    } else {
                        if(Manifest.permission.READ_CONTACTS.equals(permissions[i])) {
                            SearchSettings.setSwitchValue(WikoLauncherExtension.this, "key_con", true);
                            SearchSettings.setSwitchValue(WikoLauncherExtension.this, "key_fre_con", true);
                        }
                        else if(Manifest.permission.READ_SMS.equals(permissions[i])) {
                            SearchSettings.setSwitchValue(WikoLauncherExtension.this, "key_sms", true);
                        }
                        else if(Manifest.permission.READ_EXTERNAL_STORAGE.equals(permissions[i])) {
                            SearchSettings.setSwitchValue(WikoLauncherExtension.this, "key_file", true);
                        }
                    }
                }
                // Default search data is reloaded only after all switches are updated, so the
                // reload sees the new values.
                mGeneralSearchContainer.startLoadDefaultData(200);
            }
        }

        private void manageLeftPage() {
        }


        /**
         * Same as getPredictedApps(false).
         */
        @Override
        public List<ComponentKeyMapper<AppInfo>> getPredictedApps() {
            return getPredictedApps(false);
        }

        @Override
        public List<ComponentKeyMapper<AppInfo>> getPredictedApps(boolean wasAppsLoaded) {

            // With suggestions disabled an empty list is returned rather than null.
            if (!Settings.isSuggestedAppEnabled(WikoLauncherExtension.this)) {
                return new ArrayList<>();
            }
            if (isDataBaseModified) {
                hotseatApps = getHotSeatApp();
                isDataBaseModified = false;
            }
            // hotseatApps is passed as is and may be null when the last database read found no
            // usable hotseat entry.
            return predictiveAppsProvider.getPredictions(wasAppsLoaded, hotseatApps);

        }

        /**
         * Reads the intent column of every favourites row in the hotseat container and turns each
         * "component=pkg/cls;" part into a component key. It returns null when the cursor is null,
         * when any row has a null or empty intent (which stops the whole scan), when no row
         * matches, or on an exception.
         */
        private List<ComponentKeyMapper<AppInfo>> getHotSeatApp() {

            hotseatApps = new ArrayList<>();
            String[] projection = {
                    LauncherSettings.Favorites.INTENT};
            String selection = LauncherSettings.Favorites.CONTAINER + " = ? ";
            String[] selectionArgs = {Integer.toString(LauncherSettings.Favorites.CONTAINER_HOTSEAT)};
            // Group 1 captures everything between "component=" and the next ";", for example
            // "com.example/.MainActivity".
            String packageComponent = ".*component=(.*?);.*";
            Pattern patternIntent = Pattern.compile(packageComponent);
            // Matches a component whose class is written relative to its package with "/.",
            // splitting it into the package and the short class name.
            String packageMatcherRegex = "(.*)/\\.(.*)";
            Pattern patternPackage = Pattern.compile(packageMatcherRegex);
            Cursor cursor = null;
            try {
                cursor = getContentResolver().query(LauncherSettings.Favorites.CONTENT_URI, projection, selection, selectionArgs, null);
                if (cursor == null) {
                    return null;
                }
                while (cursor.moveToNext()) {
                    String intentString = cursor.getString(0);
                    if (intentString == null) {
                        return null;
                    } else if (!intentString.isEmpty()) {
                        Matcher matcher = patternIntent.matcher(intentString);
                        if (matcher.matches()) {
                            String Component = matcher.group(1);
                            Matcher matcherPackage = patternPackage.matcher(Component);
                            if (matcherPackage.matches()) {
                                // Example: "com.example/.MainActivity" gives groups "com.example"
                                // and "MainActivity", so the key string is "com.example
                                // com.example.MainActivity", package and full class name separated
                                // by a space.
                                hotseatApps.add(new ComponentKeyMapper<>(PredictiveAppsProvider2.buildComponentKey(matcherPackage.group(1) + " " + matcherPackage.group(1) + "." + matcherPackage.group(2))));
                            } else {
                                // Fully qualified form: "com.example/com.example.Main" has no "/."
                                // and is split on "/" into "com.example com.example.Main".
                                hotseatApps.add(new ComponentKeyMapper<>(PredictiveAppsProvider2.buildComponentKey(Component.split("/", 0)[0] + " " + Component.split("/", 0)[1])));
                            }
                        }
                    } else {
                        return null;
                    }
                }
                if (hotseatApps.size() > 0) {
                    return hotseatApps;
                } else {
                    return null;
                }

            } catch (Exception e) {
                e.printStackTrace();
                TrackingUtils.getInstance().logException(e);
            } finally {
                // The cursor is closed on every path, including the early null returns inside the
                // try.
                if (cursor != null) {
                    cursor.close();
                }
            }
            return null;
        }

        /**
         * Posts to the UI thread a step that clears the build-workspace flag and forces the
         * launcher model to reload everything; any throwable from posting is rethrown wrapped in
         * IllegalArgumentException.
         */
        protected void resetLoaderState() {
            try {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Settings.setBuildWorkspace(WikoLauncherExtension.this, false);
                        LauncherAppState.getInstance(WikoLauncherExtension.this).getModel().forceReload();
                    }
                });
            } catch (Throwable e) {
                throw new IllegalArgumentException(e);
            }
        }

        /**
         * Errors from buildHomescreen are printed and not rethrown, so onResume continues with its
         * remaining steps.
         */
        private void buildNewWorkspace(Boolean forcebuild) {
            try {
                buildHomescreen();
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }

        public void buildHomescreen() throws Throwable {
            LogUtil.d("Launcher", "WikoLauncherExtension buildHomescreen");
            resetLoaderState();
        }

        /**
         * Scans the hotseat's child views and returns the first one tagged with a ShortcutInfo at
         * cellX 2; folders and other item types are passed over, and null means the middle slot
         * holds no plain shortcut.
         */
        public ShortcutInfo getHotSeatMiddleApp() {
            ViewGroup info = ((Hotseat) findViewById(R.id.hotseat)).getLayout().getShortcutsAndWidgets();
            for (int i = 0; i < info.getChildCount(); i++) {
                Object tag = info.getChildAt(i).getTag();
                if (tag != null && tag instanceof ShortcutInfo) {
                    ShortcutInfo shortcutInfo = (ShortcutInfo) tag;
                    if (shortcutInfo.cellX == 2) {
                        return shortcutInfo;
                    }
                }
            }
            return null;
        }

        /**
         * True when any tagged hotseat child sits at cellX 2 or has screen id 2, the two
         * coordinates the restore code writes for the middle slot. Every tag is cast to ItemInfo,
         * so hotseat children are expected to carry ItemInfo tags.
         */
        public boolean hasHotSeatFilledInTheMiddle() {
            ViewGroup info = ((Hotseat) findViewById(R.id.hotseat)).getLayout().getShortcutsAndWidgets();
            for (int i = 0; i < info.getChildCount(); i++) {
                Object tag = info.getChildAt(i).getTag();
                if (tag != null) {
                    ItemInfo itemInfo = (ItemInfo) tag;
                    if (itemInfo.cellX == 2) {
                        return true;
                    }
                    if (itemInfo.screenId == 2) {
                        return true;
                    }
                }
            }
            return false;
        }

    }

    /**
     * Reads the flag written in onStop; it defaults to false before the first stop.
     */
    private boolean hasUserRemoveMiddleApp() {
        return Utilities.getPrefs(this).getBoolean(USER_REMOVE_MIDDLE_APP, false);
    }

    /**
     * Sends a broadcast with the HIT action carrying the given URI as data; send failures are
     * logged to tracking rather than thrown.
     */
    private final void broadcastSmartIntentToDynamicPreload(Uri uri) {
        try {
            Intent intent = new Intent("com.telmera.intent.action.HIT");
            intent.setData(uri);
            sendBroadcast(intent);
            LogUtil.i("Launcher", "Broadcast: " + intent.toString());
        } catch (Exception e) {
            TrackingUtils.getInstance().logException(e);
        }
    }

    /**
     * Opens this package's own application-preferences screen; FLAG_ACTIVITY_NEW_TASK starts it in
     * its own task.
     */
    public final void openSettings() {
        Intent intent = new Intent(Intent.ACTION_APPLICATION_PREFERENCES).setPackage(getPackageName());
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }

    public final void displayDialogNotificationDotsAccess() {
        if (mDialogNotificationDotsAccess == null) {
            // Positive opens the system notification-listener settings for a result that
            // onActivityResult handles; any other button turns badging off, through the secure
            // setting on Oreo and later and through the launcher preference before that.
            DialogInterface.OnClickListener listenerButton = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (which == DialogInterface.BUTTON_POSITIVE) {
                        startActivityForResult(new Intent(android.provider.Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS), ACTIVITY_NOTIFICATION_ACCESS_REQUEST_CODE);
                    } else {
                        if (Utilities.ATLEAST_OREO) {
                            try {
                                // Writing a secure setting needs a permission the app may lack, so
                                // a SecurityException is caught and printed and badging stays as
                                // it was.
                                android.provider.Settings.Secure.putInt(getContentResolver(), "notification_badging", 0);
                            } catch (SecurityException e) {
                                e.printStackTrace();
                            }
                        } else {
                            disableNotificationDotsAccessForAndroidM();
                        }
                    }
                }
            };
            String packageApp = null;
            try {
                // The title is taken from the system Settings app's string resource when it can be
                // read; a missing package or string falls back to the launcher's own notifications
                // header.
                packageApp = Settings.getStringFromExternalApp(this, "com.android.settings", "manage_notification_access_title", null);
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
            String titleAppAsk = (packageApp != null ? packageApp : getString(R.string.notifications_header));

            // Not cancellable, so the dialog closes only through one of its two buttons, both
            // handled by the listener above.
            mDialogNotificationDotsAccess = new AlertDialog.Builder(this)
                    .setTitle(titleAppAsk)
                    .setMessage(R.string.dialog_notification_access_msg)
                    .setCancelable(false)
                    .setPositiveButton(R.string.dialog_notification_access_button_positive, listenerButton)
                    .setNegativeButton(R.string.dialog_notification_access_button_negative, listenerButton)
                    .create();

        }

        // Shows the cached dialog only when it is not already on screen.
        if (!mDialogNotificationDotsAccess.isShowing()) {
            mDialogNotificationDotsAccess.show();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // super runs first, so the base handling of the result happens before the
        // notification-access check below.
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == ACTIVITY_NOTIFICATION_ACCESS_REQUEST_CODE) {
            // User comeback from Notification access screen, let's reattribute the badge preference
            boolean isEnable = false;
            String packageName = getApplicationContext().getPackageName();
            for (String enabledPackage : NotificationManagerCompat.getEnabledListenerPackages(this)) {
                isEnable |= enabledPackage.equals(packageName);
            }
            if (!isEnable) {
                // Notification access is still not granted, so turn the badge preference off
                if (Utilities.ATLEAST_OREO) {
                    try {
                        android.provider.Settings.Secure.putInt(getContentResolver(), "notification_badging", 0);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    disableNotificationDotsAccessForAndroidM();
                }
            }
        }
    }

    /**
     * When the settings fragment is added, the change is handed to it; otherwise
     * pref_icon_badging_M, the key checkNotificationAccess reads, is written as false directly.
     */
    private final void disableNotificationDotsAccessForAndroidM() {
        if (SettingsActivity.Settingsfragment.fragmentIsAdded()) {
            SettingsActivity.Settingsfragment.disableNotificationDotsMFromLauncher();
        } else {
            getSharedPreferences("com.android.launcher3.prefs", 0)
                    .edit()
                    .putBoolean("pref_icon_badging_M", false)
                    .apply();
        }
    }

    /**
     * Posts the open to the UI thread and re-checks the search setting when the runnable runs,
     * since it may have changed in between.
     */
    public void openGeneralSearchOnUITHread() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (Settings.isGeneralSearchEnable(WikoLauncherExtension.this)) {
                    openGeneralSearch();
                }
            }
        });

    }

    public void openGeneralSearch() {
        // Enabled search opens only once BranchSearch has an instance; it records the open time
        // and logs event 1 with the current Branch switch state. While Branch is not ready,
        // nothing happens.
        if (Settings.isGeneralSearchEnable(this)) {
            if (BranchSearch.getInstance() != null) {
                SearchSettings.setLastOpenSearch(WikoLauncherExtension.this);
                mGeneralSearchContainer.handleOpen();
                Bundle bundle = new Bundle();
                bundle.putBoolean("branch_switch", SearchSettings.isBranchSwitchState(WikoLauncherExtension.this));
                FirebaseEvent.logCustomEvent(1, this, bundle);
            }
        } else {
            // With general search disabled, the notification shade is expanded instead, through a
            // reflective call to StatusBarManager.expandNotificationsPanel on the "statusbar"
            // service; any reflection failure is only printed.
            try {
                Class<?> statusbarManager = Class.forName("android.app.StatusBarManager");
                Method expandMethod = statusbarManager.getMethod("expandNotificationsPanel");

                expandMethod.invoke(getSystemService("statusbar"));
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    }

    public GeneralSearchContainer getGeneralSearchContainer() {
        return mGeneralSearchContainer;
    }

    /**
     * If either contacts or storage access is missing, both are requested together and false is
     * returned; the answers arrive in the callbacks' onRequestPermissionsResult under
     * REQUEST_PERMISSION_SEARCH.
     */
    public boolean checkSearchPermission() {
        boolean contactPermission = SearchPermissionUtil.checkPermission(this,Manifest.permission.READ_CONTACTS);
        boolean readExternalStorage = SearchPermissionUtil.checkPermission(this,Manifest.permission.READ_EXTERNAL_STORAGE);
        if (!contactPermission
                || !readExternalStorage) {
            this.requestPermissions(new String[]{
                    Manifest.permission.READ_CONTACTS,
                    Manifest.permission.READ_EXTERNAL_STORAGE}, REQUEST_PERMISSION_SEARCH);
            return false;
        }
        return true;
    }


    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        updateQSBMode();
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // The open-all-apps action first moves the workspace to its default screen and then
        // switches the launcher state to ALL_APPS.
        if (ACTION_OPEN_APPS_LAUNCHER.equals(intent.getAction())) {
            getWorkspace().moveToDefaultScreen();
            getStateManager().goToState(LauncherState.ALL_APPS);
        }
    }


    private void updateQSBMode() {
    }

    /**
     * Refreshes the all-apps search view, the gradient and the current state, then re-notifies the
     * active list adapter; the search view is cast to QSBWiko.
     */
    private void updateQsbAppsView() {
        View appsView = findViewById(R.id.apps_view);
        if (appsView != null) {
            AllAppsContainerView qsbContainer = (AllAppsContainerView) appsView;
            if (qsbContainer != null && qsbContainer.getSearchView() != null) {
                ((QSBWiko) qsbContainer.getSearchView()).updateDisplay();
                qsbContainer.updateAllAppsGradient();
                getAllAppsController().setState(getStateManager().getState());
                if (qsbContainer.getActiveRecyclerView() != null && qsbContainer.getActiveRecyclerView().getAdapter() != null) {
                    qsbContainer.getActiveRecyclerView().getAdapter().notifyDataSetChanged();
                }
            }
        }
    }

    @Override
    public void onMultiWindowModeChanged(boolean isInMultiWindowMode, Configuration newConfig) {
        super.onMultiWindowModeChanged(isInMultiWindowMode, newConfig);
        updateQSBMode();
    }

    /**
     * Looks up the first launchable activity of the fixed package below; with none installed it
     * returns without changes.
     */
    private void tryToAddDemoUnitIconOnWorkspace() {
        List<LauncherActivityInfo> activityList = LauncherAppsCompat.getInstance(getApplicationContext()).getActivityList("com.ape.retailmode", Process.myUserHandle());
        if(activityList == null || activityList.size() == 0)
            return;

        // The runnable is run at once on the calling thread. It takes label and icon from the
        // PackageManager, finds a free cell, writes a desktop shortcut to the database and binds
        // it; any exception is swallowed and no icon is added.
        Runnable r = () -> {
            try{
                LauncherActivityInfo info = activityList.get(0);
                ApplicationInfo applicationInfo = getApplicationContext().getPackageManager().getApplicationInfo("com.ape.retailmode", 0);
                AppInfo appInfo = new AppInfo(getApplicationContext(), info, Process.myUserHandle());
                appInfo.title = getApplicationContext().getPackageManager().getApplicationLabel(applicationInfo);
                appInfo.iconBitmap = ResourceUtils.drawableToBitmap((getApplicationContext().getPackageManager().getApplicationIcon(applicationInfo)));
                int[] result = new int[2];
                long screenId = findSpaceOnWorkspace(appInfo, result);
                ItemInfo shortcut = appInfo.makeShortcut();
                getModelWriter().addItemToDatabase(shortcut, LauncherSettings.Favorites.CONTAINER_DESKTOP, screenId, result[0], result[1]);
                ArrayList<ItemInfo> items = new ArrayList<>();
                items.add(shortcut);
                bindItems(items, true);
            }catch (Exception e){

            }
        };
        r.run();
    }

    /**
     * Fills result with the free cell's x and y and returns the screen id. It tries the current
     * page first, then every page from 0 upward, and finally commits a new empty screen.
     */
    private long findSpaceOnWorkspace(ItemInfo info, int[] result) {
        Workspace workspace = getWorkspace();
        ArrayList<Long> workspaceScreens = workspace.getScreenOrder();
        int currentScreen = workspace.getCurrentPage();
        long screenId = workspaceScreens.get(currentScreen);
        CellLayout currentLayout = (CellLayout) workspace.getPageAt(currentScreen);
        // Example: if page 1 is current and full but page 0 has room, the loop stops on page 0 and
        // returns that page's screen id.
        boolean found = currentLayout.findCellForSpan(result, info.spanX, info.spanY);

        for (int screen = 0; !found && screen < workspaceScreens.size(); screen++) {
            screenId = workspaceScreens.get(screen);
            currentLayout = (CellLayout) workspace.getPageAt(screen);
            found = currentLayout.findCellForSpan(result, info.spanX, info.spanY);
        }

        if (!found) {
            workspace.addExtraEmptyScreen();
            // commitExtraEmptyScreen returns the id of the newly committed screen, which becomes
            // the target screen.
            long index = workspace.commitExtraEmptyScreen();
            screenId = index;
            currentLayout = workspace.getScreenWithId(screenId);
            found = currentLayout.findCellForSpan(result, info.spanX, info.spanY);
            if (!found) {
                // This shouldn't happen, as we allocated enough extra space
                Log.wtf("Launcher", "Not enough space on an empty screen");
            }
        }

        return screenId;
    }

    private void saveFirstLaunchTime() {
        SharedPreferences sharedPreferences = getSharedPreferences("Launcher", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();


        // Only the first call stores a time: -1 marks a missing value, and commit writes
        // synchronously so the value is on disk before startup continues.
        if (sharedPreferences.getLong(FIRST_LAUNCH_TIME_SPF, -1) == -1) {
            editor.putLong(FIRST_LAUNCH_TIME_SPF, System.currentTimeMillis());
            editor.commit();
        }

    }


    private void calcActivationDays() {
        // The token fetch is asynchronous, so this call still passes the current empty value;
        // later resumes pass the real token once the listener has set it.
        if (TextUtils.isEmpty(mFcmToken)) {
            createFcmToken();
        }
        JourneyNotificationHandler.getServerTime(this, mFcmToken);
    }

    /**
     * True from checkUpgrade in onResume until onPause; the upgrade listener reads it to decide
     * whether a dialog may still be shown.
     */
    private boolean isCurActivityFront = false;

    private void checkUpgrade() {
        isCurActivityFront = true;

        // The result is delivered to the listener; a dialog appears only when an upgrade exists
        // and the activity is still in front, with the Material alert style on dark themes and
        // style 0 otherwise.
        mUpgradeManager.askForNewVersionBackgroundDelay(new CheckVersionBackgroundListener() {
            @Override
            public void onSuccess(boolean hasUpgrade, long flag) {
                Log.i("Launcher", "checkUpdate.success hasUpgrade=" + hasUpgrade + ", flag=" + flag + ", isCurActivityFront=" + isCurActivityFront);
                if (hasUpgrade && isCurActivityFront) {
                    boolean isDark = Themes.getAttrBoolean(WikoLauncherExtension.this, R.attr.isMainColorDark);
                    int alertStyle = isDark ? android.R.style.Theme_Material_Dialog_Alert : 0;
                    boolean ret = mUpgradeManager.showBackgroundUpgradeDialog(WikoLauncherExtension.this, flag, alertStyle);
                    Log.i("Launcher", "checkUpdate.onSuccess: hasUpgrade:" + hasUpgrade + ", flag:" + flag + "; ret = " + ret);
                }
            }

            @Override
            public void onFail(String s) {
                LogUtil.i("Launcher", "checkUpdate.onFail s=" + s);
            }
        });
    }

    private void getAppsInfoAtTime() {


        SharedPreferences sharedPreferences = getSharedPreferences("Launcher", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();

        // Runs only when a fetch time is already stored and is more than 30 days old
        // (2,592,000,000 ms). Example: stored t0 and now t0 + 31 days gives 2,678,400,000 >
        // 2,592,000,000, so it runs; with no stored time (-1) it never runs.
        if (sharedPreferences.getLong(GET_APP_INFO_TIME_SPF, -1l) != -1l &&
                System.currentTimeMillis() - sharedPreferences.getLong(GET_APP_INFO_TIME_SPF, -1l) > 2592000000l) { //30days
            {
                LogUtil.i("Launcher", "==getAppsInfoAtTime==");
                // The new time is committed before the worker starts, so a second resume within 30
                // days does not start another fetch.
                editor.putLong(GET_APP_INFO_TIME_SPF, System.currentTimeMillis());
                editor.commit();
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // The request sends the last stored app id so the server can answer
                        // relative to it; results come back through the callback.
                        String appLastId = DatabaseService.getInstance(getApplicationContext()).getAppTypeLastId();
                        Log.d("Launcher", "request app id=" + appLastId);
                        WikoPushNetwork.getInstance().requestApps(getApplicationContext(), new CallbackRequestNotification() {
                            @Override
                            public void requestCallback(boolean success, String response) {
                                if(success) {
                                    // The response is parsed as a JSON array of App; a null list
                                    // stops here, otherwise every entry is inserted into the
                                    // database.
                                    List<App> appList = (List<App>) JSON.parseArray(response, App.class);
                                    if(appList == null)
                                        return;
                                    Log.d("Launcher", "===appList size===" + appList.size());
                                    DatabaseService.getInstance(getApplicationContext()).insertApps(appList);
                                }
                            }
                        }, appLastId);
                        // Independent of the request above, stored pushes whose end date is
                        // already in the past are removed by their notification id.
                        List<NotificationContent> getPushList = DatabaseService.getInstance(getApplicationContext()).getPushList();
                        if (getPushList != null && getPushList.size() > 0) {
                            for (int i = 0; i < getPushList.size(); i++) {
                                long endTimeMil = CommonUtils.DateToMills(getPushList.get(i).getEndDate());
                                // A negative difference means the end date is before now, so that
                                // push has expired.
                                if (endTimeMil - System.currentTimeMillis() < 0) {
                                    int notificationId = getPushList.get(i).getNotificationId();
                                    DatabaseService.getInstance(getApplicationContext()).removePushById(notificationId);

                                }
                            }
                        }

                    }
                }).start();

            }

        }
    }

}
