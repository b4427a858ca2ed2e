package com.telmera.settings;

import android.app.ActivityManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.text.TextUtils;

import com.android.launcher3.Launcher;
import com.android.launcher3.R;
import com.android.launcher3.Utilities;
import com.android.launcher3.config.FeatureFlags;
import com.telmera.CguStatusDependency;
import com.telmera.leftpage.LeftPageUtils;
import com.telmera.utils.LogUtil;
import com.telmera.utils.PackageManagerOptimizer;
import com.telmera.utils.PropertyUtils;
import com.telmera.variant.VariantManager;

import java.util.Locale;

public class Settings {

    private static final String ALL_APPS_BUTTON = "ALL_APPS_BUTTON";
    private static final String GOOGLE_PLAY_WAS_LAUNCHED = "GOOGLE_PLAY_WAS_LAUNCHED";
    public final static String PACKAGE_WIKO_WIZARD = "com.telmera.wikosetupwizard";
    private static final String HOME_SCREEN_INDEX = "HOME_SCREEN_INDEX";
    private static final String KEY_FOLDER_COUNTER_ = "KEY_FOLDER_COUNTER_";
    private static final String GOOGLE_SEARCH = "HAS_GOOGLE_SEARCH";
    private static final String SEARCH_GOOGLE_MANDATORY = "ro.com.google.clientidbase.ms";
    /**
     * This name is also the preferences file read by cguHasBeenPresentedOldversion and
     * isOptionEnabledOldVersion, so renaming CguStatusDependency changes which file those methods
     * read.
     */
    public static final String TAG = CguStatusDependency.class.getSimpleName();
    protected static final String KEY_STATISTICS = "APP_STATISTICS";
    public static final String KEY_NOTIFICATION_RECO = "APP_NOTIF_RECOMMENDATION";
    private static final String WALLPAPER_INITIALIZED = "WALLPAPER_INITIALIZED";
    private static final String TAB_HAS_NEW_APPS = "TAB_HAS_NEW_APPS";
    public static final String CGU_ACCEPTED = "CGU_ACCEPTED";
    private static final String CGU_PRESENTED = "CGU_PRESENTED";
    private static final String CGU_HAS_RESPONSE = "CGU_HAS_RESPONSE";
    public static final String WIKO_SERVICES_ACCEPTED = "WIKO_SERVICES_ACCEPTED";
    private static final String SHARING_LAST_PACKAGE_NAME = "SHARING_LAST_PACKAGE_NAME";
    public static final String APP_SLP = "APP_SLP";
    public static final String APP_GOOGLE_NOW = "APP_GOOGLE_NOW";
    public static final String KEY_DRAWER = "APP_DRAWER";
    private static final String LAST_INSTALLED = "LAST_INSTALLED";
    public static final String KEY_APP_SUGGESTED = "APP_SUGGESTED";
    public static final String SHOW_BADGE_NUMBER = "pref_show_badge_number";
    public static String COUNT_SMS_REFUSED = "KEY_COUNT_SMS";
    /**
     * String.matches needs the whole value to match, so at most one character may follow the fixed
     * prefix.
     */
    private static final String googleSearchPattern = "android-wiko-rev.?";
    public static final String KEY_GENERAL_SEARCH = "GENERAL_SEARCH";
    public static final String LAST_EXCEPTION_TO_SHARE = "LETS";
    public static final String SET_DEMO_MODE_ON_WORKSPACE= "SET_DEMO_MODE_ON_WORKSPACE";
    public static final String RELOAD_WORKSPACE= "need_reload_workspace";
    public static final String FIRST_SERVER_TIME_SPF = "firstServerTime";
    public static final String FIRST_JOURNEY_TIME_SPF = "firstJourneyTime";
    /**
     * Test if the Google client id property matches the expected pattern, and store the result.
     *
     * @param context
     * @return true if the property matches, else false
     */
    public static boolean hasGoogleContract(Context context) {
        final String clientIdProp = PropertyUtils.getProp(context, SEARCH_GOOGLE_MANDATORY);
        boolean accepted;
        // A missing property returns false without writing GOOGLE_SEARCH, so any earlier stored
        // result stays in place.
        if (clientIdProp == null) {
            return false;
        } else {
            accepted = clientIdProp.matches(googleSearchPattern);
            LogUtil.d("Settings", "Google " + SEARCH_GOOGLE_MANDATORY + " :" + clientIdProp);
            LogUtil.d("Settings", "Google regex android-wiko-rev :" + accepted);
        }
        // The match result is stored so it can be read later without querying the property again.
        enableOption(context, GOOGLE_SEARCH, accepted);
        return accepted;
    }

    /**
     * Mark the wallpaper as not initialized.
     *
     * @param context
     */
    public static void setWallpaperHasNotInitialized(Context context) {
        enableOption(context, WALLPAPER_INITIALIZED, false);
    }

    /**
     * Set the first time to detect if more than 24h have passed between first start and the current time.
     *
     * @param context
     * @param firstTime System.currentTimeMillis()
     */
    public static void setFirstJourneyTime(Context context, long firstTime) {
        if(context != null) {
            // Null context is ignored, so nothing is stored and isValidJourneyTime then falls back
            // to 0.
            SharedPreferences.Editor editor = Utilities.getPrefs(context).edit();
            editor.putLong(FIRST_JOURNEY_TIME_SPF, firstTime);
            editor.apply();
        }
    }

    /**
     * According to the first time we know if a user is more than 24h in the app
     *
     * @param context
     * @param now System.currentTimeMillis()
     * @return true if more than 24h have passed
     */
    public static boolean isValidJourneyTime(Context context, long now) {
        SharedPreferences sharedPrefs = Utilities.getPrefs(context);
        // If nothing was ever stored the default 0 is used, so any real current time counts as
        // more than 24h.
        long firstJourneyTime = sharedPrefs.getLong(FIRST_JOURNEY_TIME_SPF, 0);
        // 86400000 ms is 24 * 60 * 60 * 1000. The check is strict, so exactly 24h after the first
        // time is still false.
        return (now - firstJourneyTime) > 86400000L;
    }

    /**
     * Enable or disable a given option
     *
     * @param statisticsEnabled true if statistics should be enable, else false
     */
    public static void setStatisticsHasEnabled(Context context,
            boolean statisticsEnabled) {
        enableOption(context, KEY_STATISTICS, statisticsEnabled);
    }

    /**
     * Enable or disable the app recommendation notifications
     *
     * @param statisticsEnabled true if app recommendation should be enable, else false
     */
    public static void setAppRecommendationEnabledByUser(Context context,
            boolean statisticsEnabled) {
        if (context != null) {
            SharedPreferences.Editor editor = Utilities.getPrefs(context).edit();
            editor.putBoolean(KEY_NOTIFICATION_RECO, statisticsEnabled);
            // commit blocks until the value is written, unlike the apply used by most setters
            // here.
            editor.commit();
        }
    }

    /**
     * A null context returns false, not defValue.
     */
    public static boolean statsEnabledByUser(Context context, boolean defValue) {
        boolean statsEnabledByUser = false;
        if (context != null) {
            statsEnabledByUser = Utilities.getPrefs(context).getBoolean(KEY_STATISTICS, defValue);
            LogUtil.i(TAG, " Stats enabled by User: " + statsEnabledByUser);
        }
        return statsEnabledByUser;
    }

    /**
     * A null context returns false, not defValue.
     */
    public static boolean notificationEnabledByUser(Context context, boolean defValue) {
        boolean notifEnabledByUser = false;
        if (context != null) {
            notifEnabledByUser = Utilities.getPrefs(context).getBoolean(KEY_NOTIFICATION_RECO, defValue);
            LogUtil.i(TAG, " App Recommendation enabled by User: "+ notifEnabledByUser);
        }
        return notifEnabledByUser;
    }

    /**
     * To set the suggested apps if they are enabled or not
     *
     * @param context
     * @param generalSearchEnabled
     */
    public static void setSuggestedAppEnabled(Context context, boolean generalSearchEnabled) {
        if (context != null) {
            SharedPreferences.Editor editor = Utilities.getPrefs(context).edit();
            // When FORCE_SUGGESTED_APP_ENABLE is set, true is stored whatever the argument.
            editor.putBoolean(KEY_APP_SUGGESTED, FeatureFlags.FORCE_SUGGESTED_APP_ENABLE || generalSearchEnabled);
            editor.apply();
        }
    }
    /**
     * @param context Context
     */
    public static boolean isSuggestedAppEnabled(Context context) {
        // Only the feature flag is returned; the value written by setSuggestedAppEnabled is not
        // read here.
        return FeatureFlags.FORCE_SUGGESTED_APP_ENABLE;
    }

    /**
     * To know is the slp pane is enabled or not
     *
     * @param context for compute the default value
     * @return true if left pane is enable
     */
    public static boolean appSlpEnabled(Context context) {
        boolean enabledSlp = false;
        if (context != null) {
            // The computed default applies only until a value has been stored under APP_SLP.
            enabledSlp = LeftPageUtils.isSmartLeftPageDefaultState(context);
            LogUtil.d(TAG, "Slp default state : " + enabledSlp);
            enabledSlp = Utilities.getPrefs(context).getBoolean(APP_SLP, enabledSlp);
        }
        return enabledSlp;
    }

    /**
     * To know is the google now pane is enabled or not
     *
     * @param context for compute the default value
     * @return true if left pane is enable
     */
    public static boolean appGoogleEnabled(Context context) {
        boolean enabledGoogleNow = false;
        if (context != null) {
            enabledGoogleNow = LeftPageUtils.isGoogleNowDefaultState(context);
            enabledGoogleNow = Utilities.getPrefs(context).getBoolean(
                    APP_GOOGLE_NOW, enabledGoogleNow);
        }
        return enabledGoogleNow;
    }

    /**
     * To set the slp if it is enabled or not
     *
     * @param context
     * @param isEnable
     */
    public static void enableSlp(Context context, boolean isEnable) {
        // SLP and Google Now are exclusive: enabling one disables the other first. The calls
        // always pass false, so the recursion stops after one step.
        if (isEnable) enableGoogleNow(context, false);
        enableOption(context, APP_SLP, isEnable);
    }

    /**
     * Set the boolean for saying that we need to reload the old workspace.
     * @param context
     * @param reload
     */
    public static void setBuildWorkspace(Context context, boolean reload) {
        enableOption(context, RELOAD_WORKSPACE, reload);
    }

    /**
     * To set the google now if it is enabled or not
     *
     * @param context
     * @param isEnable
     */
    public static void enableGoogleNow(Context context, boolean isEnable) {
        // Same exclusion as enableSlp; the inner call passes false, so it does not call back here.
        if (isEnable) enableSlp(context, false);
        enableOption(context, APP_GOOGLE_NOW, isEnable);
    }

    public static void setGooglePlayHasLaunched(Context context){
        enableOption(context, GOOGLE_PLAY_WAS_LAUNCHED, true);
    }

    public static boolean googlePlayWasLaunched(Context context){
        return isOptionEnabled(context, GOOGLE_PLAY_WAS_LAUNCHED, false);
    }

    public static enum StateLeftPage {
        NONE(0),
        GOOGLE_AVAILABLE(1),
        SLP_AVAILABLE(2),
        BOTH_AVAILABLE(3);

        private final int state;

        StateLeftPage(int state) {
            this.state = state;
        }

        public int getState() {
            return state;
        }

        /**
         * Integer.valueOf throws NumberFormatException for null or non-numeric input. Only 0, 1,
         * 2 and 3 map to their constants; any other number yields NONE.
         */
        public static StateLeftPage getState(String typeAsString) {
            switch (Integer.valueOf(typeAsString)) {
            case 0:
                return NONE;
            case 1:
                return GOOGLE_AVAILABLE;
            case 2:
                return SLP_AVAILABLE;
            case 3:
                return BOTH_AVAILABLE;
            default:
                return NONE;
            }
        }

        @Override
        public String toString() {
            // Gives the numeric code, e.g. "2" for SLP_AVAILABLE, which is the form
            // getState(String) parses.
            return String.valueOf(state);
        }
    }

    /**
     * Determine the left page Desired state
     *
     * @param context
     * @return
     */
    public static StateLeftPage getLeftPageAvailableState(Context context) {
        ActivityManager activityManager = (ActivityManager) context
                .getSystemService(Context.ACTIVITY_SERVICE);
        StateLeftPage leftPageState = StateLeftPage.NONE;
        // result = 2 when a smart left page exists, plus 1 when Google Now is configured and the
        // device is not low-RAM. Example: both present on a normal device gives 2 + 1 = 3; on a
        // low-RAM device, 2 + 0 = 2.
        int result = (LeftPageUtils.hasSmartLeftPage(context.getApplicationContext()) ? 1 : 0) * StateLeftPage.SLP_AVAILABLE.getState()
                + (VariantManager.getInstance(context.getApplicationContext()).getConfiguration().getGoogleNowAvailable()
                        ? 1
                        : 0) * (activityManager.isLowRamDevice() ? 0 : 1) * StateLeftPage.GOOGLE_AVAILABLE.getState();
        // Each result maps to the state with the same code. Only 0 yields
        // NONE.
        switch (result) {
        case 0:
            leftPageState = StateLeftPage.NONE;
            break;
        case 2:
            leftPageState = StateLeftPage.SLP_AVAILABLE;
            break;
        case 1:
            leftPageState = StateLeftPage.GOOGLE_AVAILABLE;
            break;
        case 3:
            leftPageState = StateLeftPage.BOTH_AVAILABLE;
            break;
        default:
            leftPageState = StateLeftPage.NONE;
        }
        return leftPageState;
    }

    /**
     * Cgu has accepted
     *
     * @param context
     * @param accepted
     */
    public static void setCguHasAccepted(Context context, boolean accepted) {
        // Delegates with oldLosVersion = false. The three-argument overload stores only
        // 'accepted'.
        setCguHasAccepted(context, accepted, false);
    }

    /**
     * CGU accepted or not
     *
     * @param context
     * @param accepted
     */
    public static void setCguHasAccepted(Context context, boolean accepted, boolean oldLosVersion) {
        LogUtil.d(TAG, "enable Cgu : " + accepted);
        enableOption(context, CGU_ACCEPTED, accepted);
    }

    public static boolean hasLauncherAcceptedCgu(Context context) {
        boolean isAccepted = false;

        if(context != null){
            isAccepted = isOptionEnabled(context, CGU_ACCEPTED, false);
        }

        return isAccepted;
    }

    /**
     * Cgu has been presented
     *
     * @param context
     */
    public static void setCguHasBeenPresented(Context context) {
        enableOption(context, CGU_PRESENTED, true);
    }

    /**
     * Cgu has been presented
     *
     * @param context
     */
    public static boolean cguHasBeenPresentedOldversion(Context context) {
        boolean isPresented = false;

        if(context != null){
            // Reads the old preferences file named by TAG, not the one from Utilities.getPrefs.
            SharedPreferences prefs = context.getSharedPreferences(TAG, Context.MODE_PRIVATE);
            isPresented = prefs.getBoolean(CGU_PRESENTED, false);
        }

        return isPresented;
    }

    public static int getPrefInt(Context context, int res) {
        int statisticComputation = 0;
        if (context != null) {
            SharedPreferences prefs = Utilities.getPrefs(context);
            // The key is the string resource text. Returns 0 when the key is absent or the context
            // is null.
            statisticComputation = prefs.getInt(context.getString(res), 0);
        }
        return statisticComputation;
    }

    /**
     * Returns versionName, not versionCode, and an empty string when no PackageInfo is returned.
     */
    public static String getGenericAppVersionCode(Context context, String packageName) {
        PackageInfo packageInfo = PackageManagerOptimizer.getInstance(context).getPackageInfo(
                packageName, 0);
        if (packageInfo != null) {
            return packageInfo.versionName;
        } else {
            return "";
        }

    }

    public static void setDefaultHomeScreen(Context context, int screen){
        if(context != null){
            SharedPreferences.Editor editor = Utilities.getPrefs(context).edit();
            editor.putInt(HOME_SCREEN_INDEX, screen);
            editor.commit();
        }
    }

    public static int getDefaultHomeScreen(Context context){
        int homeScreenIndex = 0;

        if(context != null){
            SharedPreferences prefs = Utilities.getPrefs(context);
            homeScreenIndex = prefs.getInt(HOME_SCREEN_INDEX, 0);
        }

        return homeScreenIndex;
    }

    public static int getFolderOpenCounter(Context context, int folderID){
        int result = 0;
        if(context != null){
            SharedPreferences prefs = Utilities.getPrefs(context);
            result = prefs.getInt(getFolderPreferenceKey(folderID), result);
        }

        return result;
    }

    public static int incrementFolderOpenCounter(Context context, int folderID){
        int counter = getFolderOpenCounter(context, folderID);

        // A null context returns 0 without storing anything.
        if(context != null){
            counter++;
            setFolderOpenCounter(context, folderID, counter);
        }

        return counter;
    }

    public static void resetFolderOpenCounter(Context context, int folderID){
        setFolderOpenCounter(context, folderID, 0);
    }

    private static void setFolderOpenCounter(Context context, int folderID, int value){
        if(context != null){
            SharedPreferences.Editor editor = Utilities.getPrefs(context).edit();
            editor.putInt(getFolderPreferenceKey(folderID), value);
            // commit makes the new count persist before returning.
            editor.commit();
        }
    }

    private static String getFolderPreferenceKey(int folderID){
        // Folder 7 gives "KEY_FOLDER_COUNTER_7"; each folder id has its own counter.
        return KEY_FOLDER_COUNTER_ + folderID;
    }

    /**
     * check if a given option is enabled
     *
     * @param context
     * @param option
     * @param defautValue default valu
     */
    public static boolean isOptionEnabled(Context context, String option, boolean defautValue) {
        boolean isEnable = false;
        if(context != null) {
            SharedPreferences prefs = Utilities.getPrefs(context);
            isEnable = prefs.getBoolean(option, defautValue);
        }
        return isEnable;
    }

    /**
     * check if a given option is enabled in the old preferences file
     *
     * @param context
     * @param option
     * @param defautValue default valu
     */
    public static boolean isOptionEnabledOldVersion(Context context, String option, boolean defautValue) {
        boolean isEnable = false;
        if (context != null) {
            isEnable = context.getSharedPreferences(TAG, Context.MODE_PRIVATE).getBoolean(option, defautValue);
        }
        return isEnable;
    }

    /**
     * Enable a given option
     *
     * @param context
     * @param option
     */
    public static void enableOption(Context context, String option, boolean enabled) {
        // A null option or context is ignored silently.
        if (context != null && option != null) {
            SharedPreferences.Editor editor = Utilities.getPrefs(context).edit();
            editor.putBoolean(option, enabled);
            editor.apply();
        }
    }

    public static String getAboutURL(Context context) {
        // The lowercase language code is appended directly to the about_url resource, e.g. "fr".
        // This method has no null check, unlike most here.
        String locale = Locale.getDefault().getLanguage().toLowerCase();
        return context.getString(R.string.about_url) + locale;
    }

    /**
     * Store the last package name for which we have show an alert, because we want to share only
     * one time
     *
     * @param packageName
     */
    public static void setPackageHasAlreadyNotified(Context context, String packageName) {
        if (context != null) {
            SharedPreferences.Editor editor = Utilities.getPrefs(context).edit();
            editor.putString(SHARING_LAST_PACKAGE_NAME, packageName);
            editor.apply();
        }
    }

    public static String getLastNotifiedPackage(Context context) {
        String currentNotifiedApplication = null;

        if (context != null) {
            SharedPreferences prefs = Utilities.getPrefs(context);
            currentNotifiedApplication = prefs
                    .getString(SHARING_LAST_PACKAGE_NAME, currentNotifiedApplication);
        }

        return currentNotifiedApplication;
    }

    public static int getLastVersionInstalled(Context context) {
        return Utilities.getPrefs(context).getInt(LAST_INSTALLED, 0);
    }

    public static void setLastVersion(Context context) {
        // Always stores this fixed constant, whatever package version is installed.
        // getLastVersionInstalled reads 0 until this runs.
        Utilities.getPrefs(context).edit().putInt(LAST_INSTALLED, 302042).apply();
    }

    public static void storeAllAppsButton(Context context, boolean display) {
        Utilities.getPrefs(context).edit().putBoolean(ALL_APPS_BUTTON, display).apply();
    }

    public static void setFeatureFlag(Context context) {
        // The stored preference tells whether the all apps button is shown, the flag is its inverse.
        // noinspection ConstantConditions
        FeatureFlags.NO_ALL_APPS_ICON = !Utilities.getPrefs(context)
                .getBoolean(ALL_APPS_BUTTON, !FeatureFlags.NO_ALL_APPS_ICON);
    }

    public static final void setShowBadgeSmSCall(Context context, boolean show) {
        if (context != null) {
            SharedPreferences.Editor editor = Utilities.getPrefs(context).edit();
            // The key is the text of the key_prefIcon_sms resource, not a constant.
            editor.putBoolean(context.getResources().getString(R.string.key_prefIcon_sms), show);
            editor.apply();
        }
    }

    public static final boolean showBadgeNumber(Context context) {
        boolean hasBadgeNumber = false;
        if (context != null) {
            hasBadgeNumber = Utilities.getPrefs(context).getBoolean(Settings.SHOW_BADGE_NUMBER, false);
        }
        return hasBadgeNumber;
    }

    public static String getStringFromExternalApp(Context context, String appName, String key, String defValue) throws PackageManager.NameNotFoundException {
        String retObj = null;
        PackageManager pManager = context.getPackageManager();
        // Throws NameNotFoundException when appName is not installed.
        final Resources themedResources = pManager.getResourcesForApplication(appName);

        if (themedResources != null) {
            // getIdentifier returns 0 for an unknown key, and getString(0) then throws
            // Resources.NotFoundException.
            int resourceId = themedResources.getIdentifier(key, "string", appName);
            if (defValue != null) {
                // This overload uses defValue as a format argument for the string; it does not
                // fall back to it.
                retObj = themedResources.getString(resourceId, defValue);
            } else {
                retObj = themedResources.getString(resourceId);
            }
        }

        return retObj;
    }

    /**
     * True if we need to display the qsb or not.
     *
     * @param launcher
     * @return
     */
    public static final boolean showQSB(Launcher launcher) {
        boolean showQSB = true;
        if(launcher != null){
            // Multi-window always hides the QSB, whatever the stored preference says.
            if(launcher.isInMultiWindowModeCompat()){
                showQSB = false;
            } else {
                showQSB = Utilities.getPrefs(launcher).getBoolean(launcher.getString(R.string.settings_key_pref_qsb_display),
                                                                  launcher.getResources().getBoolean(R.bool.qsb_default_display));
            }
        } else {
            // A null launcher hides the QSB.
            showQSB = false;
        }
        return showQSB;
    }

    /**
     * True if we need to display the qsb or not, no matter if the device is in split mode or not.
     *
     * @param context
     * @return
     */
    public static final boolean showQSBNoMatterSplitMode(Context  context) {
        boolean showQSB = false;
        if(context != null){
            showQSB = Utilities.getPrefs(context).getBoolean(
                    context.getString(R.string.settings_key_pref_qsb_display),
                    context.getResources().getBoolean(R.bool.qsb_default_display));
        }
        return showQSB;
    }

    /**
     * @param context
     * @param show
     */
    public static final void setShowQSB(Context context, boolean show) {
        if (context != null) {
            SharedPreferences.Editor editor = Utilities.getPrefs(context).edit();
            editor.putBoolean(context.getString(R.string.settings_key_pref_qsb_display),
                    show);
            editor.commit();
        }
    }

    /**
     * To set the general search if it is enabled or not
     *
     * @param context
     * @param generalSearchEnabled
     */
    public static void enableGeneralSearch(Context context, boolean generalSearchEnabled) {
        if (context != null) {
            SharedPreferences.Editor editor = Utilities.getPrefs(context).edit();
            editor.putBoolean(KEY_GENERAL_SEARCH, generalSearchEnabled);
            editor.commit();
        }
    }
    /**
     * @param context Context
     */
    public static boolean isGeneralSearchEnable(Context context) {
        // General search defaults to enabled, even for a null context.
        boolean isEnable = true;
        if (context != null){
            SharedPreferences prefs = Utilities.getPrefs(context);
            isEnable = prefs.getBoolean(KEY_GENERAL_SEARCH, true);
        }
        return isEnable;
    }

    /**
     * Set server time when we make the first open tracking.
     *
     * @param context Context
     * @param firstServerTime server time time
     */
    public static void setServerTime(Context context, String firstServerTime) {
        if (context != null) {
            SharedPreferences.Editor editor = Utilities.getPrefs(context).edit();
            editor.putString(FIRST_SERVER_TIME_SPF, firstServerTime);
            editor.apply();
        }
    }

    /**
     * Returns the server time stored in the preferences, or an empty string
     *
     * @param context Context
     * @return String
     */
    public static String getServerTime(Context context) {
        String time = "";
        // Any failure here, including a null context, yields "".
        try {
            SharedPreferences prefs = Utilities.getPrefs(context);
            time = prefs.getString(FIRST_SERVER_TIME_SPF, "");
        } catch(Exception e) {
            e.printStackTrace();
        }
        return time;
    }

    /**
     * The stored server time is valid when it is not empty and has 8 characters.
     *
     * @param context Context
     * @return booldean
     */
    public static boolean isValidServerTime(Context context) {
        String serverTime = getServerTime(context);
        // Valid only when the length is exactly 8. Example: "12345678" is valid, "1234567" and ""
        // are not.
        boolean isValid = TextUtils.isEmpty(serverTime) || serverTime.length() != 8;
        return !isValid;
    }
}
