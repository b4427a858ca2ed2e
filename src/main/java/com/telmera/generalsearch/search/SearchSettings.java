package com.telmera.generalsearch.search;

import android.content.Context;
import android.content.SharedPreferences;

import com.android.launcher3.R;
import com.android.launcher3.Utilities;

import io.branch.search.BranchSearch;

/**
 * The general search settings, in the launcher's preferences: which sources are searched, the
 * first-use guide, the consent to personalised results, the web engine, and when search was last
 * opened.
 */
public class SearchSettings {
    static final String KEY_GUIDE_DONE = "search_guide_done";
    static final String KEY_ALLOW_BRANCH_POLICY = "search_allow_branch_policy";
    static final String KEY_BRANCH_POLICY_COUNT = "search_branch_policy_count";
    static final String KEY_ENGINE_NAME = "search_web_engine";
    static final String KEY_ALLAPP_KEYBOARD = "search_allapp_show_keyboard";
    static final String KEY_LAST_OPEN_SEARCH = "search_last_open";
    static final String KEY_BRANCH = "key_branch";
    static final String ENGINE_BING = "bing";
    private static final long THIRTY_DAYS_MILLIS = 30L * 24 * 60 * 60 * 1000;

    private static SharedPreferences prefs(Context context) {
        return Utilities.getPrefs(context);
    }

    /** Whether a source is searched; its default comes from the build's allow_* values. */
    public static boolean getSearchSwitchValueBykey(Context context, String key) {
        return prefs(context).getBoolean(key, context.getResources().getBoolean(defaultOf(key)));
    }

    private static int defaultOf(String key) {
        switch (key) {
            case "key_fav_app":
                return R.bool.allow_favorite_app;
            case "key_fre_con":
                return R.bool.allow_frequent_contact;
            case "key_install_app":
                return R.bool.allow_search_install_app;
            case "key_setting":
                return R.bool.allow_search_setting;
            case "key_con":
                return R.bool.allow_search_contact;
            case "key_sms":
                return R.bool.allow_search_sms;
            case "key_file":
                return R.bool.allow_search_file;
            case KEY_BRANCH:
                return R.bool.allow_search_branch;
            default:
                throw new IllegalArgumentException("Unknown search source " + key);
        }
    }

    public static void setSwitchValue(Context context, String key, boolean value) {
        prefs(context).edit().putBoolean(key, value).apply();
    }

    /** Whether results of the search service are shown. */
    public static boolean isBranchSwitchState(Context context) {
        return getSearchSwitchValueBykey(context, KEY_BRANCH);
    }

    public static void setBranchSwitch(Context context, boolean value) {
        setSwitchValue(context, KEY_BRANCH, value);
    }

    /** True while the first-use guide has not been completed. */
    public static boolean isFirstGuide(Context context) {
        return !prefs(context).getBoolean(KEY_GUIDE_DONE, false);
    }

    /** True marks the guide as completed. */
    public static void setFirstGuide(Context context, boolean done) {
        prefs(context).edit().putBoolean(KEY_GUIDE_DONE, done).apply();
    }

    /** Whether the user agreed to personalised results of the search service. */
    public static boolean isAllowBranchPolicy(Context context) {
        return prefs(context).getBoolean(KEY_ALLOW_BRANCH_POLICY, false);
    }

    /** Records the choice and hands it to the search service when it is running. */
    public static void setAllowBranchPolicy(Context context, boolean allow) {
        prefs(context).edit().putBoolean(KEY_ALLOW_BRANCH_POLICY, allow).apply();
        BranchSearch search = BranchSearch.getInstance();
        if (search != null) search.optOutOfTracking(!allow);
    }

    /** How many times the consent card has been shown. */
    public static int getBranchPolicyCount(Context context) {
        return prefs(context).getInt(KEY_BRANCH_POLICY_COUNT, 0);
    }

    public static void setBranchPolicyCount(Context context, int count) {
        prefs(context).edit().putInt(KEY_BRANCH_POLICY_COUNT, count).apply();
    }

    /** Whether web searches go to Google (the default) rather than Bing. */
    public static boolean isGoogleWeb(Context context) {
        return !ENGINE_BING.equalsIgnoreCase(prefs(context).getString(KEY_ENGINE_NAME, "google"));
    }

    public static void setEngineName(Context context, String engineName) {
        prefs(context).edit().putString(KEY_ENGINE_NAME, engineName).apply();
    }

    /** Whether the keyboard opens with all apps, as the remote configuration sets it; nothing here reads it. */
    public static void setAllappKeyboard(Context context, boolean show) {
        prefs(context).edit().putBoolean(KEY_ALLAPP_KEYBOARD, show).apply();
    }

    public static void setLastOpenSearch(Context context) {
        prefs(context).edit().putLong(KEY_LAST_OPEN_SEARCH, System.currentTimeMillis()).apply();
    }

    /**
     * True when search has not been opened for more than 30 days. The first call starts the count.
     */
    public static boolean isMoreThan30days(Context context) {
        long lastOpen = prefs(context).getLong(KEY_LAST_OPEN_SEARCH, -1);
        if (lastOpen < 0) {
            setLastOpenSearch(context);
            return false;
        }
        return System.currentTimeMillis() - lastOpen > THIRTY_DAYS_MILLIS;
    }
}
