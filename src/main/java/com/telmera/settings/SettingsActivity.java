/*
 * Hosts the launcher's settings screen. The activity picks a light or dark theme from the
 * wallpaper colours, shows one shared preference fragment, and pushes About or developer-mode
 * fragments onto a back stack. The fragment inflates its entries from XML bound to the launcher's
 * preferences file, then removes or adds entries by OS level, variant configuration, installed
 * packages and low-RAM status. Each onStart rebuilds the left-page choice and snapshots the
 * tracked values; on stop, or before a forced restart, it compares live values against that
 * snapshot and sends one user event per changed setting. Saved changes reach
 * onSharedPreferenceChanged, which forwards them to the settings, statistics-consent and
 * prediction helpers.
 */
package com.telmera.settings;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;
import android.preference.SwitchPreference;
import android.view.MenuItem;
import android.widget.Toast;

import androidx.core.app.NotificationManagerCompat;

import com.android.launcher3.BaseActivity;
import com.android.launcher3.R;
import com.android.launcher3.Utilities;
import com.android.launcher3.graphics.IconShapeOverride;
import com.android.launcher3.logging.LoggerUtils;
import com.android.launcher3.uioverrides.WallpaperColorInfo;
import com.android.launcher3.userevent.nano.LauncherLogProto;
import com.android.launcher3.util.SystemUiController;
import com.telmera.CguStatusDependency;
import com.telmera.PredictiveAppsProvider2;
import com.telmera.leftpage.LeftPageUtils;
import com.telmera.security.Security;
import com.telmera.utils.LogUtil;
import com.telmera.utils.PackageManagerOptimizer;
import com.telmera.variant.VariantManager;
import com.telmera.wikotracking.TrackingUtils;
import com.telmera.wikoutils.ConfigUtils;

import java.util.HashMap;

/**
 * Listens for wallpaper colour changes so the screen can be recreated when the light or dark theme
 * it started with no longer matches.
 */
public class SettingsActivity extends BaseActivity implements WallpaperColorInfo.OnChangeListener {
    public static final String
            TAG = "SettingsActivity",
            ICON_BADGING_PREFERENCE_KEY_M = "pref_icon_badging_M",
            KEY_LEFTPAGECHOICE_LIST = "choice_list_key";

    /**
     * Chooses how the About entry opens; see aboutPreferenceSelected for both paths.
     */
    private static final Boolean
            TERMS_CONDITION_EXTERNAL_WEBVIEW = false;

    public static final String
            NOTIFICATION_BADGING_SMS = "key_pref_icon_SMS";

    private static final String
            KEY_LEFTPAGECHOICE_SWITCH = "choice_switch_key",
            ICON_BADGING_PREFERENCE_KEY = "pref_icon_badging",
            WIKO_SERVICES_PACKAGE_NAME = "com.telmera.services",
            WIKO_SERVICES_ACTIVITY = WIKO_SERVICES_PACKAGE_NAME + ".WebPopUpActivity";

    public static final String
            SHOW_BADGE_NUMBER = "pref_show_badge_number",
    SWIPE_UP_STATE_CHANGE = "swipe_up_to_switch_apps",
    NOTIFICATION_BADGING = "notification_badging";

    private static final int
            REQUEST_LOG_SMS_MMS = 123456;

    private static final String
            SETTINGS_FRAGMENT_TAG = "settings_fragment_tag";

    /**
     * Left-page labels loaded by updateLeftPagePreference. Indexes 0, 1 and 2 line up with the
     * list entry values "0", "1" and "2". Both getRightAppText overloads read it, so it must be
     * loaded before either summary is computed.
     */
    static String[] choiceArray;

    /**
     * The shared instance from Settingsfragment.getFragment; it is released in onDestroy so the
     * next activity instance builds a new fragment.
     */
    Settingsfragment myFragment;
    /**
     * Static counter set to zero in onCreate, whenever the fragment pauses, and when the
     * search-bar or icon-shape setting changes.
     */
    private static int nbClick;
    private WallpaperColorInfo wallpaperColorInfo;
    private final String TAG_ABOUT = "tag_about";
    /**
     * Static so the activity's onDestroy can close the statistics consent dialog that the
     * fragment's listener builds and shows.
     */
    private static AlertDialog mAlertDialog;
    /**
     * Style chosen in onCreate; onExtractedColorsChanged compares a freshly chosen style against
     * it.
     */
    private int mThemeRes = 0;
    private boolean mIsDark;

    /**
     * Returns the dark style for dark wallpaper colours and the light one otherwise. As a side
     * effect it stores the result in mIsDark, which onCreate then uses to set the system bar
     * appearance.
     */
    protected int getThemeRes(WallpaperColorInfo colorInfo) {
        mIsDark = colorInfo.isDark();
        return colorInfo.isDark() ? R.style.SearchSettingsTheme_Dark : R.style.SearchSettingsTheme;
    }

    @Override
    public void onExtractedColorsChanged(WallpaperColorInfo wallpaperColorInfo) {
        // Only a change of style triggers recreate, so colour updates that keep the same light or
        // dark choice leave the screen alone; the recreated activity reads the colours again in
        // onCreate.
        if (mThemeRes != getThemeRes(wallpaperColorInfo)) {
            recreate();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme is set before super.onCreate and setContentView so the inflated layout and the
        // preference fragment pick it up. The listener added here is removed in onDestroy.
        wallpaperColorInfo = WallpaperColorInfo.getInstance(this);
        wallpaperColorInfo.addOnChangeListener(this);
        mThemeRes = getThemeRes(wallpaperColorInfo);
        setTheme(mThemeRes);
        SystemUiController suiController = new SystemUiController(getWindow());
        // Passing !mIsDark requests light system bars on the light theme and dark bars on the dark
        // theme.
        suiController.updateUiState(SystemUiController.UI_STATE_BASE_WINDOW, !mIsDark);

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
        myFragment = Settingsfragment.getFragment();
        try {
            Context context = getApplicationContext();
            // Hashes the signing keystore certificate of this package with MD5 and passes the hash
            // to Security.checkSignature. A mismatch only shows a long toast; any exception is
            // printed and the screen still opens.
            byte[] cert = Security.getKeystoreHash(context, context.getPackageName());
            byte[] md5Hash = Security.digestMD5(cert);
            if (!Security.checkSignature(context, md5Hash)) {
                Toast.makeText(this.getApplicationContext(), "The App Signature is wrong!", Toast.LENGTH_LONG).show();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            FragmentManager fragmentMgr = getFragmentManager();

            // The fragment is a static singleton and may already be attached, so it is placed into
            // the content view only when not yet added. executePendingTransactions runs the commit
            // at once, so the preferences exist before onCreate returns. Failures are only logged.
            if (!myFragment.isAdded()) {
                fragmentMgr.beginTransaction().replace(android.R.id.content, myFragment, SETTINGS_FRAGMENT_TAG).commit();
                fragmentMgr.executePendingTransactions();
            }
            nbClick = 0;
        } catch (Exception e) {
            LogUtil.e(TAG, e.getMessage());
        }
    }

    /**
     * Removes the shared fragment synchronously with commitNow. The following
     * executePendingTransactions flushes any other queued transactions, and errors are only
     * logged.
     */
    private void removeFragment()
    {
        try {
            //get the fragment manager
            FragmentManager fm = getFragmentManager();
            fm.beginTransaction().remove(myFragment).commitNow();
            fm.executePendingTransactions();
        }catch (Exception e) {
            LogUtil.e(TAG, e.getMessage());
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Unregistering the listener keeps later wallpaper updates from calling recreate on a
        // destroyed activity.
        if (wallpaperColorInfo != null) {
            wallpaperColorInfo.removeOnChangeListener(this);
            wallpaperColorInfo = null;
        }

        // The dialog field is static, so it is dismissed and cleared here rather than left
        // pointing at a window of this activity.
        if (mAlertDialog != null) {
            if (mAlertDialog.isShowing()) mAlertDialog.dismiss();
            mAlertDialog = null;
        }

        // Clearing the singleton makes the next getFragment call build a fresh fragment instead of
        // reusing the one tied to this activity.
        if (myFragment != null){
            myFragment.releaseInstance();
            myFragment = null;
        }

    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        // Up first unwinds the About or developer-mode fragment that was pushed with
        // addToBackStack; with an empty back stack it closes the activity. During a monkey test
        // run the pop is skipped, but the event is still consumed.
        if (itemId == android.R.id.home) {
            final FragmentManager fm = getFragmentManager();
            if (fm.getBackStackEntryCount() > 0) {
                if (!ActivityManager.isUserAMonkey()) {
                    fm.popBackStack();
                }
            } else {
                finish();
            }
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    public void aboutPreferenceSelected() {

        Context context = getApplicationContext();

        try {
            // When the flag is false, the About fragment is shown in-app. Only when the flag is
            // true and the services package is installed does the about URL open in that package's
            // pop-up activity. Exceptions from either path are logged to tracking instead of
            // propagating.
            if (!TERMS_CONDITION_EXTERNAL_WEBVIEW || !PackageManagerOptimizer.isPackageInstalled(context, WIKO_SERVICES_PACKAGE_NAME)) {
                FragmentManager fm = getFragmentManager();
                FragmentTransaction fTrans = fm.beginTransaction();
                AboutFragment fragmentAbout = new AboutFragment();
                // Replacing the content and adding to the back stack lets Up or Back return to the
                // settings list.
                fTrans.replace(android.R.id.content, fragmentAbout, TAG_ABOUT);
                fTrans.addToBackStack(null);
                fTrans.commit();

            } else {

                // Open the about page in the services web pop-up
                Uri uri = Uri.parse(Settings.getAboutURL(context));
                // Setting the component targets the pop-up activity directly instead of any viewer
                // of the URL. The extra gives the pop-up its title, and NEW_TASK is set because
                // the activity belongs to another package.
                Intent webIntent = new Intent(Intent.ACTION_VIEW, uri);
                webIntent.setComponent(new ComponentName(WIKO_SERVICES_PACKAGE_NAME, WIKO_SERVICES_ACTIVITY));
                webIntent.putExtra("EXTRA_POPUP_TITLE", getString(R.string.cgu_title));
                webIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(webIntent);
            }
        }catch(Exception e){
            TrackingUtils.getInstance().logException(e);
        }
    }

    public void devModeSelected() {
        // Pushes the developer-mode screen the same way as About, so Up pops back to the list. The
        // entry that calls this is present only while dev mode is enabled.
        DevModeFragment devModeFragment = new DevModeFragment();
        FragmentManager fm = getFragmentManager();
        FragmentTransaction transaction = fm.beginTransaction();
        transaction.replace(android.R.id.content, devModeFragment);
        transaction.addToBackStack(null);
        transaction.commit();
    }

    /**
     * Preference list shared through a static instance. It also registers itself on its own
     * preferences file, so it can apply each change as soon as it is saved.
     */
    public static class Settingsfragment extends PreferenceFragment
            implements SharedPreferences.OnSharedPreferenceChangeListener {
        private static final String TAG = "Settingsfragment";

        private final static String KEY_SLP = "APP_SLP";
        private SwitchPreference smartLefPagePreference;
        private SwitchPreference generalSearchPreference;
        private SwitchPreference notificationPreference;
        private Preference versionCodePreference;
        private Preference smartLefPageVersionCode;
        private Preference devModePreference;
        private Preference aboutPreference;

        private SwitchPreference statisticsPreference;
        /**
         * IconBadging Preference
         */
        private Preference iconBadgingPref;
        /**
         * In-app badging switch, used only before Oreo; from Oreo on it is removed from the
         * screen.
         */
        private SwitchPreference iconBadgingPref_M;
        /**
         * Badge-number switch, enabled or disabled to follow the current notification-dot state.
         */
        private SwitchPreference mShowBadgeNumberPreference;

        private SwitchPreference allAppsIconInHotseat;
        private PreferenceCategory preferenceCategoryInfo;
        private PreferenceCategory preferenceCategoryDisplay;
        private PreferenceCategory preferenceCategoryBadges;
        private ListPreference listPreference;
        private SwitchPreference switchPreference;
        /**
         * Taps on the version entry since the last dev-mode toggle; see enableDevMode.
         */
        private int mCounterClick;
        private SwitchPreference suggestedPreference;
        private Context mContext;
        private ContentResolver resolver;

        /**
         * Single shared instance of the fragment.
         */
        private static Settingsfragment instance = null;
        /**
         * Created only on Oreo and later when the badging resource flag is on. It is registered in
         * onCreate and unregistered in onDestroy.
         */
        private IconBadgingObserver mIconBadgingObserver;

        /**
         * Values of the tracked preferences taken in onStart, keyed by preference key;
         * checkTrackingFirebase compares against it. Values are Booleans, except the icon-shape
         * and left-page list entries, which are Strings.
         */
        private HashMap<String, Object> mPreferenceStatus;

        /**
         * When set, exactly one preference-change callback is skipped; see
         * onSharedPreferenceChanged.
         */
        private boolean mIgnorePreferenceListener = false;

        @Override
        public void onPause() {
            storeAllAppsButton();
            super.onPause();
        }


        private void storeAllAppsButton() {
            nbClick = 0;
        }

        /**
         * Lazily creates the single shared fragment with a plain check-then-create; it is called
         * from the activity's onCreate.
         */
        private static final Settingsfragment getFragment() {
            if (instance == null) instance = new Settingsfragment();
            return instance;
        }

        public void releaseInstance() {
            instance = null;
        }

        /**
         * True only when the shared instance exists, is attached to an activity and is not
         * detached; false while no activity holds it.
         */
        public final static boolean fragmentIsAdded() {
            return ((instance != null) && (instance.isAdded()) && ((!instance.isDetached())) ? true : false);
        }

        /**
         * Static entry point for code outside the fragment to turn off the in-app badging switch;
         * it does nothing when no instance exists.
         */
        public final static void disableNotificationDotsMFromLauncher() {
            if (instance != null) instance.disableNotificationDotsAndroidM();
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            // The hosting activity serves as context for the dialogs, the alarm service and the
            // resource reads below.
            mContext = getActivity();

            // Change preference backlink to launcher3 so we can still access icon badging preference.

            getPreferenceManager().setSharedPreferencesName("com.android.launcher3.prefs");
            // The file name has to be set before addPreferencesFromResource, because inflation
            // binds each preference to the manager's current file and loads its stored value from
            // there.
            addPreferencesFromResource(R.xml.preferences);

            // Kept for registering and querying the notification-dot secure setting.
            resolver  = getActivity().getContentResolver();

            // Each of these keys must exist in R.xml.preferences, because the results are used
            // below without null checks.
            allAppsIconInHotseat = (SwitchPreference) findPreference(getString(R.string.key_pref_hotseat_allapps));
            smartLefPagePreference = (SwitchPreference) findPreference(getString(R.string.key_pref_slp));
            generalSearchPreference = (SwitchPreference) findPreference(getString(R.string.key_pref_general_search));
            notificationPreference =(SwitchPreference) findPreference(getString(R.string.key_pref_notification_reco));

            suggestedPreference = (SwitchPreference) findPreference(getString(R.string.key_pref_show_predictions));
            preferenceCategoryInfo = (PreferenceCategory) findPreference(getString(R.string.settings_key_pref_category_info));
            preferenceCategoryDisplay = (PreferenceCategory) findPreference(getString(R.string.settings_key_pref_category_display));
            preferenceCategoryBadges = (PreferenceCategory) findPreference(getString(R.string.settings_key_pref_category_badges));

            devModePreference = (Preference) findPreference(getString(R.string.key_pref_dev_mode));
            versionCodePreference = (Preference) findPreference(getString(R.string.key_pref_vers_code));
            smartLefPageVersionCode = (Preference) findPreference(getString(R.string.key_pref_slp_ver_code));
            aboutPreference = (Preference) findPreference(getString(R.string.key_pref_about));


            iconBadgingPref = (Preference) findPreference(ICON_BADGING_PREFERENCE_KEY);
            iconBadgingPref_M = (SwitchPreference) findPreference(ICON_BADGING_PREFERENCE_KEY_M);
            mShowBadgeNumberPreference = (SwitchPreference) findPreference(SHOW_BADGE_NUMBER);

            // The summary shows this package's own version, as formatted by
            // Settings.getGenericAppVersionCode.
            versionCodePreference.setSummary(Settings.getGenericAppVersionCode(mContext.getApplicationContext(), mContext.getPackageName()));

            // By default is not necessary to add the badging preferences
            preferenceCategoryDisplay.removePreference(suggestedPreference);
            // The hotseat all-apps switch and the whole badges category are detached from the
            // screen here. The badges category object stays in its field and is still edited
            // further down.
            preferenceCategoryDisplay.removePreference(allAppsIconInHotseat);
            getPreferenceScreen().removePreference(preferenceCategoryBadges);

            Preference qsbDisplay = (Preference) findPreference(getString(R.string.settings_key_pref_qsb_display));
            // Turning the search bar on or off requires the home screen to be rebuilt, so this
            // listener saves the new value and then restarts the process.
            qsbDisplay.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                         @Override
                         public boolean onPreferenceChange(Preference preference, Object newValue) {

                             // Saves through Settings first, because the framework persists the
                             // value only after this listener returns, and the process is killed
                             // soon after.
                             Settings.setShowQSB(getContext(), (Boolean) newValue);
                             storeAllAppsButton();
                             // A non-cancelable, indeterminate dialog stays on screen while the
                             // process winds down.
                             ProgressDialog progressDialog = ProgressDialog.show(mContext, null,
                                     mContext.getString(R.string.settings_loading_qsb), true, false);

                             /*Restart launcher to show changes on the home screen*/

                             Intent selector = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME)
                                     .setPackage(mContext.getPackageName()).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                             // Schedules this package's home activity to start 50 ms from now with
                             // an exact ELAPSED_REALTIME alarm. The alarm service holds the
                             // pending intent, so the alarm still fires after this process is
                             // killed. CANCEL_CURRENT replaces any earlier intent with request
                             // code 42, and ONE_SHOT lets it fire once.
                             PendingIntent pendingIntent = PendingIntent.getActivity(mContext, 42, selector,
                                     PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_CANCEL_CURRENT);
                             AlarmManager alarmManager = mContext.getSystemService(AlarmManager.class);
                             alarmManager.setExact(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime() + 50L,
                                         pendingIntent);
                             ((SwitchPreference) preference).setChecked((Boolean) newValue);
                             // The switch was set to the new value just above, so this comparison
                             // sees the change. Tracking runs here because the process is killed
                             // before onStop could report it.
                             checkTrackingFirebase();
                             // kill the process after a short delay to give time
                             // for the progress-bar dialog to appear
                             new Handler().postDelayed(new Runnable() {
                                 public void run() {
                                     // Ends this process 1500 ms later, after the dialog has had
                                     // time to appear; the alarm set above brings the home screen
                                     // back.
                                     android.os.Process.killProcess(android.os.Process.myPid());
                                 }
                             }, 1500);

                             return true;
                         }
                    });

            // The statistics switch is built in code and appended to the display category only
            // when the setup-wizard package is absent; otherwise statisticsPreference stays null.
            if (!PackageManagerOptimizer.getInstance(mContext.getApplicationContext()).isPackageInstalled("com.telmera.wikosetupwizard")) {
                statisticsPreference = new SwitchPreference(mContext);
                statisticsPreference.setKey(mContext.getResources().getString(R.string.key_pref_statistics));
                statisticsPreference.setSummary(R.string.settings_statistics_subtitle);
                statisticsPreference.setTitle(R.string.settings_statistics);
                preferenceCategoryDisplay.addPreference(statisticsPreference);
            }

            // The variant configuration can hide the suggested-apps switch and the
            // notification-recommendation switch. The latter is also disabled before it is
            // removed.
            if (!(VariantManager.getInstance(getContext().getApplicationContext()).getConfiguration().getSuggestedAppsAvailable())) {
                preferenceCategoryDisplay.removePreference(suggestedPreference);
            }

            if (!(VariantManager.getInstance(getContext().getApplicationContext()).getConfiguration().getNotifAvailable())) {
                notificationPreference.setEnabled(false);
                preferenceCategoryDisplay.removePreference(notificationPreference);
            }

            // The summary uses the on/off badging description text for the switch's current state.
            notificationPreference.setSummary(parseBooleanToString(notificationPreference.isChecked()));

            // Before Oreo there is no system notification-dot setting, so the in-app badging
            // switch is kept, and the add-icon-to-home and system badging entries are removed.
            // From Oreo on, the in-app switch is removed instead.
            if (!Utilities.ATLEAST_OREO) {
                preferenceCategoryDisplay.removePreference(findPreference("pref_add_icon_to_home"));
                preferenceCategoryBadges.removePreference(iconBadgingPref);
                iconBadgingPref_M.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

                    @Override
                    public boolean onPreferenceChange(Preference preference, Object newValue) {
                        // Only turning the switch on needs a check; turning it off is accepted as
                        // is.
                        boolean enableBadging = (Boolean) newValue;

                        if (enableBadging){

                            LogUtil.d("Settingsfragment", "onPreferenceChange : " + newValue);
                            String packageNameForNotification = getActivity().getApplicationContext().getPackageName();
                            String listener = packageNameForNotification;
                            LogUtil.d("Settingsfragment", "packageNameToFind : " + packageNameForNotification);

                            boolean isnotificationListenerServicesEnabled = false;
                            // Scans the packages with enabled notification listeners for this
                            // package's name; the OR keeps the flag true once any entry matches.
                            // For example, the list [a, this package, b] gives true at the second
                            // entry.
                            for (String pkgName : NotificationManagerCompat.getEnabledListenerPackages(mContext)) {
                                isnotificationListenerServicesEnabled |= pkgName.equals(listener);
                            }

                            if (!isnotificationListenerServicesEnabled){
                                // The positive button opens the system notification-access screen,
                                // and onActivityResult checks the outcome. The negative button
                                // turns the switch back off.
                                DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                        if (i == AlertDialog.BUTTON_POSITIVE) {
                                            Intent intent = new Intent(android.provider.Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS);
                                            startActivityForResult(intent, ACTIVITY_NOTIFICATION_ACCESS_REQUEST_CODE);
                                        } else {
                                            disableNotificationDotsAndroidM();
                                        }
                                    }

                                };


                                String title_external_project=null;
                                try {
                                    // Tries to reuse the system settings app's own title for its
                                    // access screen. If that package or string cannot be read, the
                                    // title falls back to the app's notifications header.
                                    title_external_project = Settings.getStringFromExternalApp(getContext(),"com.android.settings" , "manage_notification_access_title" , null);
                                } catch (PackageManager.NameNotFoundException e) {
                                    e.printStackTrace();
                                }


                                // The dialog is not cancelable, so the user has to press a button
                                // and one of the two paths above always runs.
                                AlertDialog notificationListenerDialog = new AlertDialog.Builder(mContext)
                                        .setTitle((title_external_project ==null) ? getContext().getString(R.string.notifications_header): title_external_project)
                                        .setMessage(R.string.dialog_notification_access_msg)
                                        .setCancelable(false)
                                        .setPositiveButton(R.string.dialog_notification_access_button_positive, onClickListener)
                                        .setNegativeButton(R.string.dialog_notification_access_button_negative, onClickListener)
                                        .create();
                                notificationListenerDialog.show();
                            }
                        }
                        // Returns true even when access is missing, so the switch turns on at once
                        // and is turned off later if access is not granted.
                        return true;
                    }

                });

                // With the switch off, the badge-number option starts out disabled.
                if (!iconBadgingPref_M.isChecked()){
                    mShowBadgeNumberPreference.setEnabled(false);
                }

            } else {
                preferenceCategoryBadges.removePreference(iconBadgingPref_M);
                // A resource flag decides whether the system badging entry is shown and watched at
                // all.
                if (mContext.getResources().getBoolean(R.bool.notification_badging_enabled)) {

                    // The observer refreshes the summary from its constructor. On later changes it
                    // enables the badge-number switch only while system dots are on.
                    mIconBadgingObserver = new IconBadgingObserver(iconBadgingPref, resolver,  new OnNotificationBadgeChange() {
                        @Override
                        public void onChange(boolean notificationDotsEnbaled) {
                            if (notificationDotsEnbaled){
                                mShowBadgeNumberPreference.setEnabled(true);
                            }else {
                                mShowBadgeNumberPreference.setEnabled(false);
                            }
                        }
                    });
                    // Only the exact URI of the secure notification-dot setting is watched, since
                    // descendants are not included.
                    resolver.registerContentObserver(
                            android.provider.Settings.Secure.getUriFor(NOTIFICATION_BADGING), false,
                            mIconBadgingObserver);
                }else {
                    preferenceCategoryBadges.removePreference(iconBadgingPref);
                }
            }

            Preference iconShapOverride = findPreference("pref_override_icon_shape");
            if (iconShapOverride != null) {
                // When supported, IconShapeOverride wires up the list, and its callback resets the
                // counter and runs the tracking check at once; otherwise the entry is removed.
                if (IconShapeOverride.isSupported(getActivity())) {
                    IconShapeOverride.handlePreferenceUi((ListPreference) iconShapOverride,new IconShapeOverride.IconShapePreferenceChangeCallback() {
                            @Override
                            public void iconShapePreferenceChanged(String shapeName) {
                                storeAllAppsButton();
                                checkTrackingFirebase();
                            }
                        });

                } else {
                    preferenceCategoryDisplay.removePreference(iconShapOverride);
                }

                // This preference is hidden on low-RAM devices
                ActivityManager activityManager = (ActivityManager)mContext.getSystemService(Context.ACTIVITY_SERVICE);
                // On low-RAM devices the entry is removed even when supported; removePreference on
                // an entry that is already gone simply finds nothing.
                if(activityManager.isLowRamDevice()){
                    preferenceCategoryDisplay.removePreference(iconShapOverride);
                }
            }



            String versionCodeTitle = getString(R.string.derived_app_name);
            String versionCodeTitleParent = getString(R.string.settings_version_code);

            // The title reads "<version label> - <app name>".
            versionCodePreference.setTitle(versionCodeTitleParent+ " - "+ versionCodeTitle);

            // The left-page version entry is kept only when a smart left page exists. Its title
            // uses the application label of SLP_PKG, and its summary shows the version of the
            // left_page_package package.
            if (!LeftPageUtils.hasSmartLeftPage(mContext.getApplicationContext()))
            {
                preferenceCategoryInfo.removePreference(smartLefPageVersionCode);
            }else{
                final PackageManagerOptimizer pmo = PackageManagerOptimizer.getInstance(mContext.getApplicationContext());
                final String slpname = (String) pmo.getApplicationLabel(getString(R.string.SLP_PKG));

                smartLefPageVersionCode.setTitle(versionCodeTitleParent+ " - "+ slpname);
                String slpPkg = getActivity().getApplicationContext().getResources().getString(R.string.left_page_package);
                smartLefPageVersionCode.setSummary( Settings.getGenericAppVersionCode(mContext, slpPkg)); }
            // The developer entry appears only while dev mode is on; enableDevMode can add it back
            // later.
            if (!SettingsDevMode.getInstance(mContext.getApplicationContext()).isEnabled()) {
                preferenceCategoryInfo.removePreference(devModePreference);
            }

            // Listeners, including the shared-preferences listener, are attached last, after every
            // entry has been looked up and pruned.
            initListener();

        }

        /**
         * Turning predictions on enables the provider, checks the default apps and starts the
         * daily update. Turning them off only stops the daily update.
         */
        public static void tunePredictiveJob(Context context, boolean enable) {
            if (enable) {
                ConfigUtils.enablePredictiveAppProvider(context);
                PredictiveAppsProvider2.checkDefaultApps(context.getContentResolver());
                PredictiveAppsProvider2.startDailyUpdate(context);
            }
            else {
                PredictiveAppsProvider2.stopDailyUpdate(context);
            }

        }

        /**
         * Request code that ties the notification-access screen, opened from the badging dialog,
         * to onActivityResult.
         */
        private static final int ACTIVITY_NOTIFICATION_ACCESS_REQUEST_CODE = 131313;

        @Override
        public void onActivityResult(int requestCode, int resultCode, Intent intent){
            super.onActivityResult(requestCode, resultCode, intent);
            // The access screen returns no usable result, so access is checked again directly. If
            // this package is still not an enabled listener, the badging switch is turned off.
            if (requestCode == ACTIVITY_NOTIFICATION_ACCESS_REQUEST_CODE ){
                String packageNameForNotification = getActivity().getApplicationContext().getPackageName();
                boolean isnotificationListenerServicesEnabled = false;
                for (String pkgName : NotificationManagerCompat.getEnabledListenerPackages(mContext)) {
                    isnotificationListenerServicesEnabled |= pkgName.equals(packageNameForNotification);
                }

                if (!isnotificationListenerServicesEnabled){
                    disableNotificationDotsAndroidM();
                }
            }
        }

        public final void disableNotificationDotsAndroidM(){
            // Writes false to the preferences file and unticks the switch so the two agree. When
            // the stored value actually changes, the write also reaches onSharedPreferenceChanged,
            // which then updates the badge-number switch.
            getPreferenceManager().getSharedPreferences().edit().putBoolean(ICON_BADGING_PREFERENCE_KEY_M,false).apply();
            iconBadgingPref_M.setChecked(false);
        }

        /* ##########################################
         *        Left Page availability
        *   ########################################## */
        public void updateLeftPagePreference() {

            // Rebuilds the left-page entry from scratch on each call. It removes the old switch or
            // list, then adds a switch when only one page is available or a list when both are.
            // Example: SLP_AVAILABLE gives a switch titled choiceArray[2], checked when SLP is
            // enabled.
            LogUtil.d(TAG, "updateLeftPage Preferences");

            choiceArray = getResources().getStringArray(R.array.left_page);

            preferenceCategoryDisplay = (PreferenceCategory) findPreference(getString(R.string.settings_key_pref_category_display));

            // Get available LeftPage in order to define settings left behaviour
            Settings.StateLeftPage stateLeftPage = Settings.getLeftPageAvailableState(getContext().getApplicationContext());
            LogUtil.d(TAG, "stateLeftPage : " + stateLeftPage);

            // Removing the old entries first keeps repeated onStart calls from stacking
            // duplicates.
            if (listPreference != null) preferenceCategoryDisplay.removePreference(listPreference);
            if (switchPreference != null) preferenceCategoryDisplay.removePreference(switchPreference);

            // If no Left Page app is available we don't add anything to settings
            if (stateLeftPage == Settings.StateLeftPage.NONE) {
                // With NONE, no left-page entry is added, so tracking finds neither the list key
                // nor the switch key.
                return;
            }

            // Relies on the numeric order of the states: any state below BOTH_AVAILABLE means a
            // single page, so a plain switch is enough.
            if (stateLeftPage.getState() < Settings.StateLeftPage.BOTH_AVAILABLE.getState()) {
                // If there is no choice between pages we add a switch
                switchPreference = new SwitchPreference(getContext());
                // The title is choiceArray[2] for SLP and choiceArray[1] otherwise, and the
                // checked state follows whichever page that is.
                switchPreference.setKey(KEY_LEFTPAGECHOICE_SWITCH);
                switchPreference.setTitle(stateLeftPage == Settings.StateLeftPage.SLP_AVAILABLE ? choiceArray[2] : choiceArray[1]);
                preferenceCategoryDisplay.addPreference(switchPreference);

                // set initial state of the switch
                switchPreference.setChecked(stateLeftPage == Settings.StateLeftPage.SLP_AVAILABLE ? Settings.appSlpEnabled(getContext()) : Settings.appGoogleEnabled(getContext()));

            } else {
                listPreference = new ListPreference(getContext());
                listPreference.setKey(KEY_LEFTPAGECHOICE_LIST);
                listPreference.setEntries(choiceArray);
                // Entry values are indexes into choiceArray, so a stored "1" shows choiceArray[1]
                // as the summary.
                listPreference.setEntryValues(new String[]{"0", "1", "2"});
                listPreference.setTitle(mContext.getResources().getString(R.string.settings_left_page_choice));

                // set summary text
                listPreference.setSummary(getRightAppText());

                preferenceCategoryDisplay.addPreference(listPreference);

                // set initial state of the listpreference
                String slpPref = Settings.appSlpEnabled(getContext()) ? "2" : Settings.appGoogleEnabled(getContext()) ? "1" : "0";
                // The initial value is "2" if SLP is enabled, else "1" if the other page is
                // enabled, else "0". For example, with both disabled the value is "0" and the
                // summary is choiceArray[0].
                listPreference.setValue(slpPref);

                // This listener only updates the summary. The page itself is switched in
                // onSharedPreferenceChanged once the value is saved.
                listPreference.setOnPreferenceChangeListener((Preference.OnPreferenceChangeListener) (pref, value) -> {
                    // set summary text
                    listPreference.setSummary(getRightAppText((String) value));
                    return true;
                });
            }
        }

        public void updateReco(){
            // Re-reads the recommendation setting, with true as the default, so changes made
            // elsewhere show when the screen returns.
            notificationPreference.setChecked(Settings.notificationEnabledByUser(getContext(),true) ? true : false );
        }

        public void updateBadgingPreference(){
            if (Utilities.ATLEAST_OREO){
            };
        }

        // Set ListPreference summary to the right app name in reference to current preference state
        private String getRightAppText() {
            // Uses the same priority as the stored list value: SLP first, then the other page,
            // else the first entry.
            return Settings.appSlpEnabled(getContext()) ? choiceArray[2] : Settings.appGoogleEnabled(getContext()) ? choiceArray[1] : choiceArray[0];
        }

        private String getRightAppText(String value) {
            // Parses the list value as an index into choiceArray; the list only offers "0" to "2".
            return choiceArray[Integer.valueOf(value)];
        }

        @Override
        public void onStart() {
            // Refresh runs first, so the dynamic left page preference exists before the snapshot.
            // A fresh map replaces the old one each time, and it is filled before onStart returns.
            super.onStart();

            LogUtil.d(TAG, "onStart()");

            updateHomeButtonPreference();
            updateLeftPagePreference();
            updateBadgingPreference();
            updateReco();

            mPreferenceStatus = new HashMap<>();
            initTrackingValue();
        }

        /**
         * Records the current value of each tracked preference that the screen contains now; an
         * entry that is absent is simply not stored. The icon shape is read from the device prefs
         * with "" as the default, and the left-page list stores its string value.
         */
        private final void initTrackingValue() {

            String firebase_pref_allapps_hotseat = getString(R.string.key_pref_hotseat_allapps);
            Preference prefAllappsHotSeat = findPreference(firebase_pref_allapps_hotseat);
            if (prefAllappsHotSeat != null) mPreferenceStatus.put(firebase_pref_allapps_hotseat, ((SwitchPreference) prefAllappsHotSeat).isChecked());
            String firebase_pref_suggest = getString(R.string.key_pref_show_predictions);
            Preference prefSuggest = findPreference(firebase_pref_suggest);
            if (prefSuggest != null) mPreferenceStatus.put(firebase_pref_suggest, ((SwitchPreference) prefSuggest).isChecked());

            String firebase_pref_add_icon_to_home = "pref_add_icon_to_home";
            Preference prefAddIconToHome = findPreference(firebase_pref_add_icon_to_home);
            if (prefAddIconToHome != null) mPreferenceStatus.put(firebase_pref_add_icon_to_home, ((SwitchPreference) prefAddIconToHome).isChecked());

            String firebase_pref_iconstyle = "pref_override_icon_shape";
            Preference prefIconStyle = findPreference(firebase_pref_iconstyle);

            if (prefIconStyle != null) mPreferenceStatus.put(firebase_pref_iconstyle,Utilities.getDevicePrefs(mContext).getString("pref_override_icon_shape", ""));

            String firebase_statistics = getString(R.string.key_pref_statistics);
            Preference prefStatistics = findPreference(firebase_statistics);
            if (prefStatistics != null) mPreferenceStatus.put(firebase_statistics, ((SwitchPreference) prefStatistics).isChecked());

            String firebase_pref_badge = getString(R.string.key_pref_badge);
            Preference prefBadge = findPreference(firebase_pref_badge);
            if (prefBadge != null) mPreferenceStatus.put(firebase_pref_badge, ((SwitchPreference) prefBadge).isChecked());

            String firebase_pref_reco = getString(R.string.key_pref_notification_reco);
            Preference prefReco = findPreference(firebase_pref_reco);
            if (prefReco != null) mPreferenceStatus.put(firebase_pref_reco, ((SwitchPreference) prefReco).isChecked());

            Preference prefBadge_M = findPreference(ICON_BADGING_PREFERENCE_KEY_M);
            if (prefBadge_M != null) mPreferenceStatus.put(ICON_BADGING_PREFERENCE_KEY_M, ((SwitchPreference) prefBadge_M).isChecked());

            Preference prefList = findPreference(KEY_LEFTPAGECHOICE_LIST);
            if (prefList != null) mPreferenceStatus.put(KEY_LEFTPAGECHOICE_LIST, ((ListPreference) prefList).getValue());

            Preference prefSwitch = findPreference(KEY_LEFTPAGECHOICE_SWITCH);
            if (prefSwitch != null) mPreferenceStatus.put(KEY_LEFTPAGECHOICE_SWITCH, ((SwitchPreference) prefSwitch).isChecked());

            Preference prefBadgeNumber = findPreference(SHOW_BADGE_NUMBER);
            if (prefBadgeNumber != null) mPreferenceStatus.put(SHOW_BADGE_NUMBER, ((SwitchPreference) prefBadgeNumber).isChecked());

            String firebase_qsb_display = getString(R.string.settings_key_pref_qsb_display);
            Preference prefQsb = findPreference(firebase_qsb_display);
            if (prefQsb != null) mPreferenceStatus.put(firebase_qsb_display, ((SwitchPreference) prefQsb).isChecked());

            LogUtil.d(TAG, "mPreferenceStatus = " + mPreferenceStatus);
        }

        private final void trackToFirebase(Intent log, int trackItem) {
            // Builds the event target with fixed container and action codes and tags it with the
            // per-setting item type. It then sends the target, with the intent's extras, through
            // the activity's user event dispatcher, so the fragment must be attached to a
            // SettingsActivity.
            LauncherLogProto.Target itemTarget = LoggerUtils.newContainerTarget(16);
            itemTarget.itemType = trackItem;

            ((SettingsActivity) getActivity()).getUserEventDispatcher().dispatchMyUserEvent(
                    LoggerUtils.newMyLauncherEvent(
                            LoggerUtils.newCommandAction(5),
                            itemTarget), log
            );
        }

        /**
         * Sends one event for each tracked setting whose live value differs from the onStart
         * snapshot; unchanged settings send nothing. It returns early when the fragment is
         * detached or no snapshot exists yet. Each key found now must have been stored by
         * initTrackingValue, because the stored value is unboxed without a check.
         */
        private final void checkTrackingFirebase() {
            if (!isAdded()) return;
            if (mPreferenceStatus == null) return;

            String firebase_pref_allapps_hotseat = getString(R.string.key_pref_hotseat_allapps);
            Preference prefAllappsHotSeat = findPreference(firebase_pref_allapps_hotseat);
            if (prefAllappsHotSeat != null) {

                // Example: a snapshot of false and a switch that is now on give init false and end
                // true, so one event with item type 2 carries true.
                boolean init = (boolean) mPreferenceStatus.get(firebase_pref_allapps_hotseat);
                boolean end = ((SwitchPreference) prefAllappsHotSeat).isChecked();

                if (init != end) {
                    Intent intent = new Intent();
                    intent.putExtra(firebase_pref_allapps_hotseat, end);
                    trackToFirebase(intent, 2);
                }
            }

            String firebase_pref_suggest = getString(R.string.key_pref_show_predictions);
            Preference prefSuggest = findPreference(firebase_pref_suggest);
            if (prefSuggest != null) {

                boolean init = (boolean) mPreferenceStatus.get(firebase_pref_suggest);
                boolean end = ((SwitchPreference) prefSuggest).isChecked();
                if (init != end) {
                    Intent intent = new Intent();
                    intent.putExtra(firebase_pref_suggest, end);
                    trackToFirebase(intent, 7);
                }
            }

            String firebase_pref_add_icon_to_home = "pref_add_icon_to_home";
            Preference prefAddIconToHome = findPreference(firebase_pref_add_icon_to_home);
            if (prefAddIconToHome != null) {

                boolean init = (boolean) mPreferenceStatus.get(firebase_pref_add_icon_to_home);
                boolean end = ((SwitchPreference) prefAddIconToHome).isChecked();
                if (init != end) {
                    Intent intent = new Intent();
                    intent.putExtra(firebase_pref_add_icon_to_home, end);
                    trackToFirebase(intent, 6);
                }
            }


            String firebase_pref_iconstyle = "pref_override_icon_shape";
            Preference preficonstyle = findPreference(firebase_pref_iconstyle);
            if (preficonstyle != null) {

                // The icon shape is compared as strings read from the device prefs rather than
                // from the list widget, with "" as the default on both sides.
                String init = mPreferenceStatus.get(firebase_pref_iconstyle).toString();
                String end = Utilities.getDevicePrefs(mContext).getString(firebase_pref_iconstyle, "");

                if (!init.equals(end)) {
                    Intent intent = new Intent();
                    intent.putExtra(firebase_pref_iconstyle, end);
                    trackToFirebase(intent, 5);
                }
            }

            String firebase_statistics = getString(R.string.key_pref_statistics);
            Preference prefStatistics = findPreference(firebase_statistics);
            if (prefStatistics != null) {

                boolean init = (boolean) mPreferenceStatus.get(firebase_statistics);
                boolean end = ((SwitchPreference) prefStatistics).isChecked();

                if (init != end) {
                    Intent intent = new Intent();
                    intent.putExtra(firebase_statistics, end);
                    trackToFirebase(intent, 1);
                }
            }

            String firebase_pref_badge = getString(R.string.key_pref_badge);
            Preference prefBadge = findPreference(firebase_pref_badge);
            if (prefBadge != null) {

                boolean init = (boolean) mPreferenceStatus.get(firebase_pref_badge);
                boolean end = ((SwitchPreference) prefBadge).isChecked();
                if (init != end) {
                    Intent intent = new Intent();
                    intent.putExtra(firebase_pref_badge, end);
                    trackToFirebase(intent, 8);
                }
            }

            String firebase_pref_reco = getString(R.string.key_pref_notification_reco);
            Preference prefReco = findPreference(firebase_pref_reco);
            if (prefReco != null) {

                boolean init = (boolean) mPreferenceStatus.get(firebase_pref_reco);
                boolean end = ((SwitchPreference) prefReco).isChecked();

                if (init != end) {
                    Intent intent = new Intent();
                    intent.putExtra(firebase_pref_reco, end);
                    trackToFirebase(intent, 0);
                }
            }

            // The in-app badging switch reports under the same extra key and item type 8 as the
            // other badge setting.
            Preference prefBadge_M = findPreference(ICON_BADGING_PREFERENCE_KEY_M);
            if (prefBadge_M != null) {
                boolean init = (boolean) mPreferenceStatus.get(ICON_BADGING_PREFERENCE_KEY_M);
                boolean end = ((SwitchPreference) prefBadge_M).isChecked();

                if (init != end) {
                    Intent intent = new Intent();
                    intent.putExtra(getString(R.string.key_pref_badge), end);
                    trackToFirebase(intent, 8);
                }
            }

            Preference prefList = findPreference(KEY_LEFTPAGECHOICE_LIST);
            if (prefList != null) {
                // For the left page, the event carries the currently enabled page, computed as in
                // updateLeftPagePreference ("2", "1" or "0"), rather than the list's raw value.
                // The switch below reports under the list key with the same item type 4.
                String lastSearch = (String) mPreferenceStatus.get(KEY_LEFTPAGECHOICE_LIST);

                if (!lastSearch.equals(((ListPreference) prefList).getValue())) {
                    Intent intent = new Intent();
                    String slpPref = Settings.appSlpEnabled(getContext()) ? "2" : Settings.appGoogleEnabled(getContext()) ? "1" : "0";
                    intent.putExtra(KEY_LEFTPAGECHOICE_LIST, slpPref);
                    trackToFirebase(intent, 4);
                }
            }

            Preference prefSwitch = findPreference(KEY_LEFTPAGECHOICE_SWITCH);
            if (prefSwitch != null) {

                if ((boolean) mPreferenceStatus.get(KEY_LEFTPAGECHOICE_SWITCH) != ((SwitchPreference) prefSwitch).isChecked()) {
                    Intent intent = new Intent();
                    String slpPref = Settings.appSlpEnabled(getContext()) ? "2" : Settings.appGoogleEnabled(getContext()) ? "1" : "0";
                    intent.putExtra(KEY_LEFTPAGECHOICE_LIST, slpPref);
                    trackToFirebase(intent, 4);
                }
            }

            String firebase_pref_show_badge = SHOW_BADGE_NUMBER;
            Preference prefShowBadge = findPreference(firebase_pref_show_badge);
            if (prefShowBadge != null) {

                boolean init = (boolean) mPreferenceStatus.get(firebase_pref_show_badge);
                boolean end = ((SwitchPreference) prefShowBadge).isChecked();
                if (init != end) {
                    Intent intent = new Intent();
                    intent.putExtra(firebase_pref_show_badge, end);
                    trackToFirebase(intent, 9);
                }
            }

            String firebase_qsb_display = getString(R.string.settings_key_pref_qsb_display);
            Preference prefqsbDisplay = findPreference(firebase_qsb_display);
            if (prefqsbDisplay != null) {

                boolean init = (boolean) mPreferenceStatus.get(firebase_qsb_display);
                boolean end = ((SwitchPreference) prefqsbDisplay).isChecked();

                if (init != end) {
                    Intent intent = new Intent();
                    intent.putExtra(firebase_qsb_display, end);
                    trackToFirebase(intent, 10);
                }
            }
        }

        @Override
        public void onStop() {
            // Reports changes before the fragment stops. An open list dialog is then dismissed so
            // it does not stay up over a stopped screen.
            checkTrackingFirebase();

            if (listPreference != null && listPreference.getDialog() != null) {
                listPreference.getDialog().dismiss();
            }
            super.onStop();
            LogUtil.d(TAG, "onStop()");
        }

        @Override
        public void onDestroy() {

            // Undoes the registrations from onCreate and initListener, so neither the observer nor
            // this fragment gets callbacks after destruction.
            if (mIconBadgingObserver != null){
                getActivity().getContentResolver().unregisterContentObserver(mIconBadgingObserver);
                mIconBadgingObserver = null;
            }

            getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);

            super.onDestroy();
        }

        @Override
        public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
            // The flag skips the single callback caused by this code's own write to the statistics
            // switch while consent is being asked, then clears itself, so that write does not
            // start switchStats again.
            if (mIgnorePreferenceListener) {
                mIgnorePreferenceListener = false;
                return;
            }
            switch (key) {
                // Tracking Preferences
                case "APP_STATISTICS":
                    // switchStats decides whether consent has to be asked. askCgu shows the
                    // consent dialog and passes the answer back through the callback, and
                    // onTerminate gives the final state that the switch is set to.
                    CguStatusDependency.getInstance(mContext.getApplicationContext()).switchStats(mContext, new CallbackResult() {

                        @Override
                        public void askCgu(CguStatusDependency.CallBack callBack) {
                            mIgnorePreferenceListener = true;
                            // Declining or dismissing reports false and unticks the switch;
                            // dismissing also records that the terms have been presented.
                            mAlertDialog = SettingsAlert.build(getActivity(), true, new SettingsAlert.OnResponse() {
                                @Override
                                public void result(final boolean validation) {
                                    if (validation)
                                        callBack.onTrue();
                                    else {
                                        callBack.onFalse();
                                        statisticsPreference.setChecked(false);

                                    }

                                }

                                @Override
                                public void dismiss() {
                                    Settings.setCguHasBeenPresented(mContext);
                                    callBack.onFalse();
                                    statisticsPreference.setChecked(false);
                                }

                            });
                            mAlertDialog.show();
                        }

                        @Override
                        public void onTerminate(boolean switchStats) {
                            if (statisticsPreference != null) statisticsPreference.setChecked(switchStats);
                            mIgnorePreferenceListener = false;
                        }
                    });
                    break;
                case "APP_NOTIF_RECOMMENDATION":
                    SwitchPreference notificationPreference = (SwitchPreference)findPreference(key);
                    // The summary follows the saved value, which defaults to true.
                    notificationPreference.setSummary(parseBooleanToString(sharedPreferences.getBoolean("APP_NOTIF_RECOMMENDATION", true)));
                    break;

                case KEY_LEFTPAGECHOICE_SWITCH: {

                    // The switch exists only when a single page is available. It toggles the other
                    // page when the state is GOOGLE_AVAILABLE and SLP in every other case.
                    Boolean gid = sharedPreferences.getBoolean(KEY_LEFTPAGECHOICE_SWITCH, false);
                    HashMap<String, Settings.StateLeftPage> map = new HashMap<>();

                    // A single switch means only one left page is available
                    if (Settings.getLeftPageAvailableState(getContext()).equals(Settings.StateLeftPage.GOOGLE_AVAILABLE)) {
                        Settings.enableGoogleNow(mContext, gid);
                    } else {
                        Settings.enableSlp(mContext, gid);
                    }
                    break;
                }

                case KEY_LEFTPAGECHOICE_LIST: {

                    // Defaults to "0" when unset. StateLeftPage.getState turns the stored string
                    // into a state: NONE turns both pages off, each single-page state enables its
                    // page, and any other state changes nothing.
                    String gid = sharedPreferences.getString(KEY_LEFTPAGECHOICE_LIST, "0");
                    HashMap<String, Settings.StateLeftPage> map = new HashMap<>();

                    switch (Settings.StateLeftPage.getState(gid)) {
                        case NONE:
                            Settings.enableGoogleNow(mContext, false);
                            Settings.enableSlp(mContext, false);
                            break;
                        case SLP_AVAILABLE:
                            Settings.enableSlp(mContext, true);
                            break;
                        case GOOGLE_AVAILABLE:
                            Settings.enableGoogleNow(mContext, true);
                            break;
                    }
                    break;
                }

                case ICON_BADGING_PREFERENCE_KEY_M:
                    // The badge-number switch is disabled only when badging is now off and
                    // showNotificationDots is also false; a missing key counts as on.
                    boolean enableBadging =  sharedPreferences.getBoolean(key, true);
                    if (!enableBadging && !showNotificationDots(getContext()))
                    mShowBadgeNumberPreference.setEnabled(false);
                    else
                    mShowBadgeNumberPreference.setEnabled(true);
                    break;

                case NOTIFICATION_BADGING_SMS:
                    // An SMS badging change enables the badge-number switch exactly when
                    // notification dots are on.
                    if (showNotificationDots(getContext()))
                    mShowBadgeNumberPreference.setEnabled(true);
                    else
                    mShowBadgeNumberPreference.setEnabled(false);
                    break;

                case "APP_SUGGESTED": {
                    // A missing key counts as off, which stops the daily prediction update.
                    boolean suggested = sharedPreferences.getBoolean(key, false);
                    tunePredictiveJob(mContext, suggested);
                    break;
                }

                case "GENERAL_SEARCH": {
                    // A missing key counts as on.
                    boolean generalSearch = sharedPreferences.getBoolean(key, true);
                    Settings.enableGeneralSearch(mContext, generalSearch);
                    break;
                }
            }//end switch
        }

        /**
         * Before Oreo, dots follow the in-app badging switch. From Oreo on, they follow the secure
         * setting, where 1 means on and a missing value counts as off.
         */
        private boolean showNotificationDots(Context mContext){
            if (!Utilities.ATLEAST_OREO){
                return iconBadgingPref_M.isChecked();
            }else {
                return android.provider.Settings.Secure.getInt(mContext.getContentResolver(), NOTIFICATION_BADGING, 0) == 1;
            }
        }

        /**
         * Returns the badging on/off description text; the recommendation summary uses it as well.
         */
        public String  parseBooleanToString(boolean reco){
            return reco ?
                    getString(R.string.icon_badging_desc_on) :
                    getString(R.string.icon_badging_desc_off);
        }

        public void updateHomeButtonPreference(){

        };

        public void initListener() {

            // Each click listener returns false, which leaves normal click handling to the
            // framework.
            aboutPreference.setOnPreferenceClickListener((preference -> {
                ((SettingsActivity )getActivity()).aboutPreferenceSelected();
                return false;
            }));

            devModePreference.setOnPreferenceClickListener((preference -> {
                ((SettingsActivity )getActivity()).devModeSelected();
                return false;
            }));

            versionCodePreference.setOnPreferenceClickListener((preference -> {
                enableDevMode();
                return false;
            }));

            // Registered here and unregistered in onDestroy; every saved change to the launcher
            // prefs file reaches onSharedPreferenceChanged.
            getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
        }

        private void enableDevMode() {
            // Counts taps on the version entry: taps one to ten raise the count to 10, and the
            // eleventh tap flips dev mode and resets the count to 0. While dev mode is already on,
            // each counted tap shows a toast. Any exception is logged to tracking.
            try {
                // Toggle dev mode once the version entry has been tapped enough times
                if ((mCounterClick == 10) && (devModePreference != null)) {
                    if (SettingsDevMode.getInstance(mContext.getApplicationContext()).isEnabled()) {
                        // Turning dev mode off removes the developer entry and turning it on adds
                        // it back; both store the new state in SettingsDevMode.
                        preferenceCategoryInfo.removePreference(devModePreference);
                        SettingsDevMode.getInstance(mContext.getApplicationContext()).setIsEnabled(false);
                        Toast.makeText(mContext, "Dev Mode disabled!!!", Toast.LENGTH_SHORT).show();
                    } else {
                        preferenceCategoryInfo.addPreference(devModePreference);
                        SettingsDevMode.getInstance(mContext.getApplicationContext()).setIsEnabled(true);
                        Toast.makeText(mContext, "Dev Mode enabled!!!", Toast.LENGTH_SHORT).show();
                    }

                    // Reinit counter after enabling/disabling devmode
                    mCounterClick = 0;
                } else {
                    mCounterClick++;

                    if (SettingsDevMode.getInstance(mContext.getApplicationContext()).isEnabled()) {
                        Toast.makeText(mContext, "Dev Mode already enabled!!!", Toast.LENGTH_SHORT).show();
                    }
                }
            }catch (Exception e){
                TrackingUtils.getInstance().logException(e);
            }
        }
    }//end Settingsfragment

    /**
     * Called by IconBadgingObserver with the new system notification-dot state.
     */
    public interface OnNotificationBadgeChange {
        void onChange(boolean change);
    }



    /**
     * Links the statistics switch to CguStatusDependency: askCgu shows the consent dialog and
     * reports the answer, and onTerminate delivers the final statistics state.
     */
    public interface CallbackResult {
        void askCgu(CguStatusDependency.CallBack callBack);
        void onTerminate(boolean result);
    }

    /**
     * Observing NOTIFICATION_BADGING for Change Monitor
     * Set / unset icon badging preference
     */
    private static class IconBadgingObserver extends ContentObserver {

        /**
         * Watches the secure notification-dot setting and mirrors it in the badging preference
         * summary.
         */
        private final Preference mBadgingPref;
        private final ContentResolver mResolver;
        private OnNotificationBadgeChange mCallback;
        public IconBadgingObserver(Preference badgingPref, ContentResolver resolver,OnNotificationBadgeChange callback) {
            // new Handler() binds to the looper of the creating thread, so the callbacks run on
            // the main thread, where onCreate builds the observer.
            super(new Handler());
            mBadgingPref = badgingPref;
            mResolver = resolver;
            mCallback = callback;
            // Runs once at construction with selfChange true. This sets the summary without
            // calling back, so the initial state is shown without touching the badge-number
            // switch.
            onChange(true);
        }

        @Override
        public void onChange(boolean selfChange) {
            super.onChange(selfChange);
            // 1 means on; a missing value counts as off.
            boolean enabled = android.provider.Settings.Secure.getInt(mResolver, NOTIFICATION_BADGING, 0) == 1;
            mBadgingPref.setSummary(enabled ? R.string.icon_badging_desc_on : R.string.icon_badging_desc_off);
            // Calls back only for changes that are not marked as self changes.
            if (mCallback != null && !selfChange)
             mCallback.onChange(enabled);
        }
    }
}
