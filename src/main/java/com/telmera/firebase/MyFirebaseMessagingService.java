/*
 * Receives Firebase Cloud Messaging messages and broadcasts and turns each accepted one into a job
 * through JobScheduleHandler rather than handling it inline. onMessageReceived filters by a user
 * preference, the sender id and a known channel_id, then notifScheduleJob passes the message data
 * on as a JSON string. NotificationReceiver forwards a broadcast's action and two integer extras
 * the same way, and initChannel builds a silent, high-importance notification channel for a given
 * channel id.
 */
package com.telmera.firebase;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.PersistableBundle;
import android.util.Log;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.android.launcher3.R;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.telmera.utils.LogUtil;
import com.telmera.wikoutils.JsonUtils;

public class MyFirebaseMessagingService extends FirebaseMessagingService {

    private static final String TAG = "MyFirebaseMessagingServ";

    /**
     * Suffix appended to every channel id, so channels built here get ids that differ from the
     * bare channel id.
     */
    private static final String NEW_DESC = "new desc";

    /**
     * Returns null below Android O, where channels do not exist, so callers must handle null. The
     * name comes from the enum matching channelId, and the id gets the suffix, e.g. id "x" yields
     * channel id "xnew desc".
     */
    public static NotificationChannel initChannel(Context context, String channelId, String description, Boolean lockscreenVisibilityAllowed) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return null;
        } else {
            NotificationContent.CHANNEL_ENUM channelEnum = NotificationContent.CHANNEL_ENUM.getByChannelId(channelId);
            String channelName = NotificationContent.CHANNEL_ENUM.getChannelName(context, channelEnum);
            int importance = NotificationManager.IMPORTANCE_HIGH;

            NotificationChannel mChannel = new NotificationChannel(channelId+NEW_DESC,channelName,importance);
            // When allowed, full content shows on the lock screen; otherwise the notification is
            // hidden there entirely.
            mChannel.setLockscreenVisibility(lockscreenVisibilityAllowed ? Notification.VISIBILITY_PUBLIC : Notification.VISIBILITY_SECRET);
            mChannel.setSound(null,null);
            mChannel.enableVibration(false);
            return mChannel;
        }
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        // The recommendation toggle defaults to true, so messages are processed until the user
        // turns it off.
        SharedPreferences sharePrefs = getSharedPreferences("com.android.launcher3.prefs", MODE_PRIVATE);
        Boolean isNotifAppRecoEnabled = sharePrefs.getBoolean(this.getString(R.string.key_pref_notification_reco),true);
        String sendId = getString(R.string.gcm_defaultSenderId);
        Log.i(TAG, "From: " + remoteMessage.getFrom() + " sendId:" + sendId + " isNotifAppRecoEnabled:" + isNotifAppRecoEnabled);

        if(!isNotifAppRecoEnabled){
            return;
        }
        // Only messages whose sender equals the app's configured default sender id are accepted.
        if(!sendId.equals(remoteMessage.getFrom())){
            return;
        }
        // The data map is converted to a JSON object so channel_id can be read through JsonUtils.
        String jsonString = com.alibaba.fastjson.JSON.toJSONString(remoteMessage.getData());
        JSONObject msgJsonObj = JSONObject.parseObject(jsonString);
        LogUtil.d(TAG, "From: " + msgJsonObj.toString());

		String channelId = JsonUtils.getStringOrEmpty(msgJsonObj, "channel_id");
        NotificationContent.CHANNEL_ENUM channelEnum = NotificationContent.CHANNEL_ENUM.getByChannelId(channelId);
        // Messages whose channel_id matches no known channel are dropped without scheduling
        // anything.
        if (channelEnum == null) {
            return;
        }

        notifScheduleJob(remoteMessage);
   }

    /**
     * Schedule a job using job scheduler.
     */
    private void notifScheduleJob(RemoteMessage remoteMessage) {
        LogUtil.d(TAG, "Job Scheduled");
        // Serializes the message data again because the PersistableBundle carries it as one
        // string; the whole payload travels under "content" to job 4.
        String jsonString = com.alibaba.fastjson.JSON.toJSONString(remoteMessage.getData());
        JSONObject msgJsonObj = JSONObject.parseObject(jsonString);
        PersistableBundle bundle = new PersistableBundle();
        bundle.putString("content", msgJsonObj.toString());
        JobScheduleHandler.startJob(this, bundle, 4);
    }

    /**
     * Converts each broadcast that has an action into job 3; broadcasts without an action are
     * ignored.
     */
    public static class NotificationReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            LogUtil.d(TAG, "===onReceive===");
            if (intent.getAction() != null) {
                LogUtil.d(TAG, "action====>" + intent.getAction());
                PersistableBundle bundle = new PersistableBundle();
                bundle.putString("action", intent.getAction());
                LogUtil.d(TAG, "start job service");

                if(intent.getExtras()!=null) {
                    // getInt returns 0 for a missing key, so an absent index or id extra reaches
                    // the job as 0.
                    bundle.putInt("current_index_param", intent.getExtras().getInt("current_index_param"));
                    bundle.putInt("notification_id_param", intent.getExtras().getInt("notification_id_param"));
                }
                JobScheduleHandler.startJob(context, bundle, 3);
            }
        }
    }
}
