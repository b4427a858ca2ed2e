/*
 * Singleton wrapper around FirebaseAnalytics that gates event logging, user properties and screen
 * tracking on two switches: a caller-set flag (mFirebaseEnabled) and a sampled flag from
 * isFirebaseEnable. In auto mode the sampled flag is redrawn at most once a day from a probability
 * boundary stored in SharedPreferences and refreshed from remote configs, so on a given day a
 * device reports with probability boundary/10000. The user id is an MD5 hex hash of ANDROID_ID,
 * cached in memory and in preferences. setFirebaseHasEnabled is expected first, because it creates
 * the analytics instance that setUserStringProp and setCurrentScreen require.
 */
package com.telmera.firebase;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.ape.networkconfig.NWConfigs;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.telmera.cmc.ConfigsBean;
import com.telmera.utils.LogUtil;
import com.telmera.wikotracking.TrackingUtils;

import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Random;

public final class NewFireBaseManager {
    private static final String TAG = "NewFireBaseManager";

    private FirebaseAnalytics mFirebaseAnalytics;
    /**
     * Caller-set switch; setUserStringProp and setCurrentScreen check only this flag, while
     * sendEvent also needs the sampled flag.
     */
    private volatile boolean mFirebaseEnabled = false;

    /**
     * Lazily created cache of the sampled flag and the time it was drawn, mirrored to preferences.
     */
    private volatile FirebaseController mFirebaseController;
    /**
     * Sampling scale: a boundary of 2500 out of 10000 passes 25% of draws.
     */
    private static final int MAX_PROBABILITY_BOUNDARY_VALUE = 10000;
    private static final int DEFAULT_PROBABILITY_BOUNDARY_VALUE = 0; // default is 0

    private static final long DAY_TIME_SPACE = 24*60*60*1000; // controller frequency is 1 day

    /**
     * CLOSE forces the sampled flag off, ALWAYS forces it on, and AUTO uses the daily draw.
     */
    private int mDevConfig = DEV_CONFIG_AUTO;
    public static final int DEV_CONFIG_CLOSE = 1;
    public static final int DEV_CONFIG_AUTO = 2;
    public static final int DEV_CONFIG_ALWAYS = 3;

    private static final String SP_FILE_NAME = "new_firebase_config";
    private static final String SP_FREQUENCY_TIME_KEY = "frequency_time";
    private static final String SP_FIREBASE_REPORT_VALUE = "firebase_reportable";
    private static final String SP_PROBABILITY_BOUNDARY_KEY = "probability_boundary"; //max is 10000

    private SharedPreferences mSharedPreferences;

    private volatile String mUserId;
    private static final String SP_USERID = "user_id";

    private static final Random sRandom = new Random();

    //Static inner class singleton start
    private static final class SingleObject {
        /**
         * The holder class loads on the first getInstance call, so class initialisation creates
         * the single instance lazily and only once.
         */
        private static final NewFireBaseManager INSTANCE = new NewFireBaseManager();
    }
    private NewFireBaseManager(){}
    public static NewFireBaseManager getInstance() {
        return SingleObject.INSTANCE;
    }
    //Static inner class singleton end

    public void setFirebaseHasEnabled(boolean value, Context context) {

        if(mFirebaseAnalytics == null) {
            mFirebaseAnalytics = FirebaseAnalytics.getInstance(context);
        }

        LogUtil.d(TAG, "setFirebaseHasEnabled VALUE: " + value);
        // Collection is turned on only when the caller enables it and the sampled flag passes, and
        // that check may itself trigger the daily redraw. mFirebaseEnabled still records the
        // caller's value either way.
        if(value) {
            if(isFirebaseEnable(context)) {
                mFirebaseAnalytics.setAnalyticsCollectionEnabled(true);
            } else {
                mFirebaseAnalytics.setAnalyticsCollectionEnabled(false);
            }
        } else {
            mFirebaseAnalytics.setAnalyticsCollectionEnabled(false);
        }

        mFirebaseEnabled = value;

        updateUserId(context);
        mFirebaseAnalytics.setUserId(mUserId);
    }

    /**
     * Resolves the id in this order: the in-memory id, then preferences, then a fresh MD5 of
     * ANDROID_ID that is persisted. Once set in memory, the id is never recomputed.
     */
    void updateUserId(Context context) {

        if(TextUtils.isEmpty(mUserId)) {

            LogUtil.d(TAG, "updateUserId userid is null ! ");

            if(mSharedPreferences == null) {
                mSharedPreferences = context.getSharedPreferences(SP_FILE_NAME,Context.MODE_PRIVATE);
            }

            String spUserId = mSharedPreferences.getString(SP_USERID, "");
            if(TextUtils.isEmpty(spUserId)) {

                String deviceId = android.provider.Settings.Secure.getString(context.getContentResolver(),
                        android.provider.Settings.Secure.ANDROID_ID);

                // If hashing fails, md5Encode returns "" and that is stored, so the next call with
                // an empty in-memory id tries again.
                mUserId = md5Encode(deviceId);
                SharedPreferences.Editor editor = mSharedPreferences.edit();
                editor.putString(SP_USERID, mUserId);
                editor.apply();
            } else {
                mUserId = spUserId;
            }

        }

        LogUtil.d(TAG, "updateUserId userid is : " + mUserId);
    }

    public void sendEvent(String name, Bundle bundle, Context context) {
        LogUtil.d(TAG, "sendEvent: " + name);

        if(mFirebaseEnabled && isFirebaseEnable(context)) {
            if(mFirebaseAnalytics == null) {
                mFirebaseAnalytics = FirebaseAnalytics.getInstance(context);
            }

            updateUserId(context);

            if(bundle == null) {
                bundle = new Bundle();
            }

            // Writes the user id into the caller's bundle, or into a new one if null, so every
            // event carries it.
            bundle.putString("user_id", mUserId);

            mFirebaseAnalytics.logEvent(name, bundle);

            if (mDevConfig == DEV_CONFIG_ALWAYS)
                Log.d(TAG, "Can sendEvent bundle : " + (bundle == null ? "NULL" : bundle.toString()));
        }
    }

    public boolean setUserStringProp(String key, String value) {

        try{
            if (mFirebaseEnabled
                    && key != null
                    && mFirebaseAnalytics != null
                    && value != null)
            {
                // The limits checked below apply to the formatted key, not to the raw key passed
                // in.
                String targetKey = TrackingUtils.DataSet.formatKey(key);

                if (targetKey.length() > 24) {
                    throw new Exception("UserProperty names can be up to 24 characters long.");
                } else if (value.length() > 36) {
                    throw new Exception("UserProperty values can be up to 36 characters long.");
                } else if (targetKey.startsWith("firebase_") || targetKey.startsWith("google_")
                        || targetKey.startsWith("ga_")) {
                    throw new Exception("The \"firebase_\", \"google_\" and \"ga_\" "
                            + "prefixes are reserved and should not be used.");
                } else {
                    String[] reservedNamesArray = new String[]{"first_open_time",
                            "first_visit_time", "last_deep_link_referrer", "user_id",
                            "first_open_after_install"};
                    List<String> reservedNameList = Arrays.asList(reservedNamesArray);
                    Iterator iterator = reservedNameList.iterator();
                    String reservedName;
                    // Walks the reserved names. Reaching the end without a match sets the property
                    // and returns true, while a match leaves the loop and throws. All thrown
                    // exceptions are caught below and yield false.
                    do {
                        if (!iterator.hasNext()) {
                            // clear the previous value before setting the new one
                            mFirebaseAnalytics.setUserProperty(targetKey, null);
                            mFirebaseAnalytics.setUserProperty(targetKey, value);
                            LogUtil.d(TAG, targetKey + " = " + value);
                            return true;
                        }
                        reservedName = (String)iterator.next();
                    } while(!targetKey.equals(reservedName));

                    throw new Exception("The \"" + targetKey
                            + "\" user property names are reserved and cannot be used.");
                }
            }
        }catch (Exception e) {
            e.printStackTrace();
        }

        // Also returned when disabled, when analytics has not been created yet, or for null
        // arguments.
        return false;
    }

    public boolean isFirebaseEnabled() {
        return mFirebaseEnabled;
    }

    public void setCurrentScreen(Activity activity, String screenName) {
        if(mFirebaseEnabled && mFirebaseAnalytics != null && activity != null && screenName != null) {
            mFirebaseAnalytics.setCurrentScreen(activity, screenName, null);
            LogUtil.d(TAG, "current_screen: " + activity.getClass().getSimpleName() + " (" + screenName + ")");
        }
    }

    /**
     * nextInt gives 0 to maxValue-1, so a boundary of 0 never passes and a boundary of 10000
     * always passes.
     */
    private boolean isPassProbability(int boundaryValue, int maxValue) {
        LogUtil.i(TAG, "isPassProbability ==: boundaryValue: " + boundaryValue + " maxValue: " + maxValue);
        int randomValue = sRandom.nextInt(maxValue);
        LogUtil.i(TAG, "isPassProbability == randomValue : " + randomValue);
        if (randomValue < boundaryValue)
            return true;

        return false;
    }

    public boolean isRemoteConfigAllowLogs(Context context) {

        if(mSharedPreferences == null) {
            mSharedPreferences = context.getSharedPreferences(SP_FILE_NAME,Context.MODE_PRIVATE);
        }

        return mSharedPreferences.getBoolean(SP_FIREBASE_REPORT_VALUE, false);
    }

    /**
     * The stored boundary is on the 0–10000 scale; integer division by 100 gives a whole
     * percentage, e.g. 2550 becomes 25.
     */
    public int getRemoteConfigRatio(Context context){
        if(mSharedPreferences == null) {
            mSharedPreferences = context.getSharedPreferences(SP_FILE_NAME,Context.MODE_PRIVATE);
        }

        int ratio = mSharedPreferences.getInt(SP_PROBABILITY_BOUNDARY_KEY, DEFAULT_PROBABILITY_BOUNDARY_VALUE);
        return ratio/100;
    }

    private void getConfigsFromNetwork(Context context) {
        LogUtil.i(TAG, "GET ConfigsFromNetwork =====");
        try {
            // The callback writes the remote report_probability into preferences, where later
            // sampling reads it.
            NWConfigs.getNWConfigs(context, ConfigsBean.class, (response, type) -> {
                if ((response instanceof ConfigsBean)) {
                    ConfigsBean configsBean = (ConfigsBean) response;
                    if(configsBean.getReport_probability() != null) {
                        setProbabilityBoundaryValue(context, configsBean.getReport_probability().getValue());
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }


    }

    private void setProbabilityBoundaryValue(Context context, int boundaryValue) {
        LogUtil.i(TAG, "setProbabilityBoundaryValue == boundaryValue: " + boundaryValue);
        if(mSharedPreferences == null) {
            mSharedPreferences = context.getSharedPreferences(SP_FILE_NAME,Context.MODE_PRIVATE);
        }

        SharedPreferences.Editor editor = mSharedPreferences.edit();
        editor.putInt(SP_PROBABILITY_BOUNDARY_KEY, boundaryValue);
        editor.apply();
    }

    /**
     * Returns the sampled flag, or the forced value from mDevConfig. In AUTO mode it redraws the
     * flag when the last draw is a day old or more.
     */
    private boolean isFirebaseEnable(Context context){
        if(mDevConfig  == DEV_CONFIG_ALWAYS) {
            return true;
        }

        if(mDevConfig  == DEV_CONFIG_CLOSE) {
            return false;
        }

        if(mFirebaseController == null) {
            LogUtil.d(TAG, "isFirebaseEnable==FirebaseController is null ");
            mFirebaseController = new FirebaseController();
        }

        // An updateTime of 0 means the in-memory controller is fresh, so the last draw is loaded
        // from preferences. With nothing stored it stays 0, and the day check below triggers a
        // draw at once.
        if(mFirebaseController.updateTime == 0) { // if updateTime is 0 , get it from sp
            LogUtil.d(TAG, "isFirebaseEnable==FirebaseController updateTime is 0 ");
            if(mSharedPreferences == null) {
                mSharedPreferences = context.getSharedPreferences(SP_FILE_NAME, Context.MODE_PRIVATE);
            }

            mFirebaseController.updateTime = mSharedPreferences.getLong(SP_FREQUENCY_TIME_KEY, 0);
            mFirebaseController.enable = mSharedPreferences.getBoolean(SP_FIREBASE_REPORT_VALUE, false);

            LogUtil.d(TAG, "isFirebaseEnable==get sharedpreference value updateTime: "
                    + mFirebaseController.updateTime + " enable : " + mFirebaseController.enable);
        }

        long nowTime = System.currentTimeMillis();

        // For example, a draw made at time T stays in force until T + 86,400,000 ms.
        if(nowTime - mFirebaseController.updateTime >= DAY_TIME_SPACE)  { //超过一个设定的时间区间，查询一次flag
            LogUtil.d(TAG, "isFirebaseEnable ==== TIEM OUT!");
            // The boundary below is read right after the request is started, so it uses whatever
            // value is stored at that point, or 0 if none, which makes the draw fail.
            getConfigsFromNetwork(context);
            if(mSharedPreferences == null) {
                mSharedPreferences = context.getSharedPreferences(SP_FILE_NAME, Context.MODE_PRIVATE);
            }
            int boundaryValue = mSharedPreferences.getInt(SP_PROBABILITY_BOUNDARY_KEY, 0);
            mFirebaseController.enable = isPassProbability(boundaryValue,
                    MAX_PROBABILITY_BOUNDARY_VALUE);
            mFirebaseController.updateTime = nowTime;

            SharedPreferences.Editor editor = mSharedPreferences.edit();
            editor.putBoolean(SP_FIREBASE_REPORT_VALUE, mFirebaseController.enable);
            // Both values are persisted so the daily schedule survives process restarts.
            editor.putLong(SP_FREQUENCY_TIME_KEY, mFirebaseController.updateTime);
            editor.apply();
        }

        LogUtil.d(TAG, "isFirebaseEnable ==== mFirebaseController.enable : "
                + mFirebaseController.enable + " mFirebaseController.updateTime: " + mFirebaseController.updateTime);

        return mFirebaseController.enable;
    }

    /**
     * Takes effect on the next isFirebaseEnable call; values other than CLOSE and ALWAYS behave
     * like AUTO.
     */
    public void setDevConfig(int value) {
        mDevConfig = value;
    }

    public int getDevConfig() {
        return mDevConfig;
    }

    /**
     * Returns the 32-character lowercase hex of the MD5 digest of the UTF-8 bytes, or "" if the
     * digest is unavailable or the input is null.
     */
    private String md5Encode(String inStr) {
        MessageDigest md5 = null;
        LogUtil.d(TAG, "md5Encode=======");
        try {
            md5 = MessageDigest.getInstance("MD5");
        } catch (Exception e) {
            System.out.println(e.toString());
            e.printStackTrace();
            return "";
        }

        byte[] byteArray;
        try {
            byteArray = inStr.getBytes("UTF-8");
        } catch (Exception e) {
            System.out.println(e.toString());
            e.printStackTrace();
            return "";
        }

        byte[] md5Bytes = md5.digest(byteArray);
        StringBuffer hexValue = new StringBuffer();
        for (int i = 0; i < md5Bytes.length; i++) {
            int val = ((int) md5Bytes[i]) & 0xff;
            // Pads single-digit bytes so every byte gives two characters, e.g. 0x0a becomes "0a"
            // rather than "a".
            if (val < 16) {
                hexValue.append("0");
            }

            hexValue.append(Integer.toHexString(val));
        }

        return hexValue.toString();
    }

    /**
     * In-memory copy of the last draw: enable holds the result and updateTime the millisecond
     * timestamp when it was made.
     */
    private class FirebaseController {
        private boolean enable;
        private long updateTime;
    }
}
