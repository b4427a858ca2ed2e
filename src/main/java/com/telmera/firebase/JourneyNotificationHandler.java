/*
 * Fetches a server timestamp over HTTP, caches it through Settings, and once both it and a journey
 * time window are valid, refreshes search settings from remote configs and schedules a journey
 * job. getServerTime is the entry point. On a call with no valid cached server time, it only
 * starts a background thread that runs getServerTimestamp (makeServiceCall, then
 * convertStreamToString) and stores the result. A later call, made once the cached time is valid,
 * does the journey work and hands JobScheduleHandler a bundle with the action, server time and FCM
 * token.
 */
package com.telmera.firebase;

import android.content.Context;
import android.os.PersistableBundle;
import android.text.TextUtils;
import android.util.Log;

import com.ape.networkconfig.NWConfigs;
import com.telmera.cmc.ConfigsBean;
import com.telmera.generalsearch.search.SearchSettings;
import com.telmera.settings.Settings;
import com.telmera.utils.LogUtil;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

public class JourneyNotificationHandler {
    private static final String TAG = "JourneyHandler";

    /**
     * Performs a blocking GET on the calling thread and returns the body text, or null if any
     * exception is thrown along the way; HTTP error statuses surface as an IOException from
     * getInputStream and so also give null.
     */
    private static String makeServiceCall(String reqURL){
        String response = null;
        try {
            URL url = new URL(reqURL);
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("GET");
            // read the response
            InputStream in = new BufferedInputStream(conn.getInputStream());
            response = convertStreamToString(in);
        } catch (MalformedURLException e) {
            Log.e(TAG, "MalformedURLException: " + e.getMessage());
        } catch (ProtocolException e) {
            Log.e(TAG, "ProtocolException: " + e.getMessage());
        } catch (IOException e) {
            Log.e(TAG, "IOException: " + e.getMessage());
        } catch (Exception e) {
            Log.e(TAG, "Exception: " + e.getMessage());
            e.printStackTrace();
        }
        return response;
    }

    /**
     * Reads the stream line by line and appends '\n' after every line, including the last, so
     * "a\nb" comes back as "a\nb\n". The stream is closed in finally even when reading fails, and
     * in that case the text read so far is returned.
     */
    private static String convertStreamToString(InputStream is) {
        BufferedReader reader = new BufferedReader(new InputStreamReader(is));
        StringBuilder sb = new StringBuilder();
        String line;
        try {
            while ((line = reader.readLine()) != null) {
                sb.append(line).append('\n');
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                is.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return sb.toString();
    }

    /**
     * Number of leading characters kept from the server's time field.
     */
    public static final int SERVER_TIME_LENGTH = 8;

    private static final String getServerTimestamp() {
        String time = "";
        // The system property, when set, overrides the default endpoint.
        String urlStr = System.getProperty("server.time.url", "http://quan.suning.com/getSysTime.do");
        String jsonStr = makeServiceCall(urlStr);
        Log.i(TAG,"getServerTimestamp jsonStr="+jsonStr);
        if (jsonStr != null) {
            try {
                JSONObject jsonObj = new JSONObject(jsonStr);
                // Only a "sysTime1" field is used; without it, or on a null response, the result
                // stays the empty string.
                if (jsonObj.has("sysTime1")) {
                    String rawDate = jsonObj.getString("sysTime1");
                    // substring throws when the field has fewer than 8 characters; the generic
                    // catch below swallows it and "" is returned.
                    time = rawDate.substring(0, SERVER_TIME_LENGTH);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            } catch (NumberFormatException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return time;
    }


    public static void getServerTime(Context context, String fcmToken) {

        // The blocking fetch runs on a new thread so the caller is not held up. This call then
        // returns without starting a journey, and a failed fetch stores "" as the server time.
        if(!Settings.isValidServerTime(context)) {
            Thread networkThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    String time = getServerTimestamp();
                    LogUtil.d(TAG, "getServerTime time="+time);
                    Settings.setServerTime(context, time);
                }
            });
            networkThread.start();
        } else {

            long current = System.currentTimeMillis();
            String serverTime = Settings.getServerTime(context);
            // Settings decides from the current time whether the journey window is open.
            boolean startJourney = Settings.isValidJourneyTime(context, current);
            Log.d(TAG, "startJourney="+startJourney+" getServerTime serverTime="+serverTime+"  current="+current+" mFcmToken="+fcmToken);

            if(startJourney) {
                try {
                    // Failures in the config refresh are caught so they cannot stop the journey
                    // scheduling below.
                    getSearchCmc(context);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            // The first journey time is recorded only when a job is actually scheduled, that is,
            // with a non-empty token and a non-empty cached server time.
            if(startJourney && !TextUtils.isEmpty(fcmToken) && !TextUtils.isEmpty(serverTime)) {
                Settings.setFirstJourneyTime(context, current);
                getJourneyNotification(context, serverTime,fcmToken);
            }
        }
    }

    /**
     * Packs the fixed action, the server time and the token into a bundle and passes it to
     * JobScheduleHandler.startJob with 5.
     */
    private static void getJourneyNotification(Context context, String serverTime, String fcmToken) {
        PersistableBundle bundle = new PersistableBundle();
        bundle.putString("action",  "JOURNEY_ACTION");
        bundle.putString("server_time", serverTime);
        bundle.putString("vfcm", fcmToken);
        JobScheduleHandler.startJob(context, bundle, 5);
    }

    /**
     * Runs only while the branch switch is on; the remote callback writes each config entry that
     * is present into SearchSettings and skips absent ones.
     */
    public static void getSearchCmc(Context context) {
        if(SearchSettings.isBranchSwitchState(context)) {
            try {
                NWConfigs.getNWConfigs(context, ConfigsBean.class, (response, type) -> {
                    if ((response instanceof ConfigsBean)) {
                        ConfigsBean configsBean = (ConfigsBean) response;
                        if (configsBean.getWeb_search_engine() != null) {
                            String engineName = configsBean.getWeb_search_engine().getValue();
                            SearchSettings.setEngineName(context, engineName);
                            LogUtil.i(TAG, "engineName=" + engineName);
                        }
                        if (configsBean.getSearch_branch_sdk() != null) {
                            boolean branchSwitch = configsBean.getSearch_branch_sdk().getValue();
                            LogUtil.i(TAG, "branchSwitch=" + branchSwitch);
                            // The switch is written only when the remote value is false, so this
                            // path can turn it off but never back on.
                            if (!branchSwitch) {
                                SearchSettings.setBranchSwitch(context, branchSwitch);
                            }
                        }
                        if (configsBean.getAllapp_show_keyboard() != null) {
                            LogUtil.i(TAG, "allappKeyboard=" + configsBean.getAllapp_show_keyboard().getValue());
                            SearchSettings.setAllappKeyboard(context, configsBean.getAllapp_show_keyboard().getValue());
                        }
                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
	}
}
