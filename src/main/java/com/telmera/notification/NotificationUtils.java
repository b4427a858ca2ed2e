/*
 * Builds and posts three kinds of notification: a low-priority text notice that opens a URL, a
 * custom-layout notice that an app was installed, and a low-priority notice that opens search.
 * Each method gets a NotificationManager and, on Android O and later, creates the channel its
 * builder names. It then builds PendingIntents that send taps and dismissals to
 * HandleNotificationService with an action string and extras, and finally posts with notify.
 * Exceptions while building or posting are caught and printed, and two of the methods also pass
 * them to TrackingUtils. The install notice also logs an analytics event through FirebaseEvent.
 */
package com.telmera.notification;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.RemoteViews;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.telmera.firebase.CommonUtils;
import com.telmera.firebase.FirebaseEvent;
import com.telmera.firebase.HandleNotificationService;
import com.telmera.firebase.MyFirebaseMessagingService;
import com.telmera.firebase.MyJobService;
import com.telmera.firebase.NotificationContent;
import com.telmera.generalsearch.search.SearchSettings;
import com.telmera.utils.LogUtil;
import com.telmera.wikotracking.TrackingUtils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class NotificationUtils {
    private static final String TAG = "NotificationUtils";
    /**
     * Posts under INFO's numeric value as the notification ID, so a later call replaces an earlier
     * notice still on screen, and so does sendSearchNotification, which uses the same ID. The tap
     * and the "learn more" action share one PendingIntent from MyJobService built for sUrl.
     */
    public static void sendBasicNotificationWithRedirection(Context pContext, String title, String content, String sUrl) {
        String channelId;
        String myAppVersion = "1";
        boolean mUseLocalNotification=true;
        NotificationChannel mChannel = MyFirebaseMessagingService.initChannel(pContext, NotificationContent.CHANNEL_ENUM.INFO.getChannelId(), myAppVersion, mUseLocalNotification);
        // From O onward the builder must name a channel that exists, so the initialised channel is
        // created and its ID used. Older releases ignore it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            pContext.getSystemService(NotificationManager.class).createNotificationChannel(mChannel);
            channelId=mChannel.getId();
        } else {
            channelId = com.telmera.firebase.NotificationContent.CHANNEL_ENUM.INFO.getChannelId();
        }
        try {
            NotificationCompat.Builder builder = new NotificationCompat.Builder(pContext,channelId);
            String url = sUrl;
            NotificationManager pNotificationManager= (NotificationManager)pContext.getSystemService(Context.NOTIFICATION_SERVICE);
            PendingIntent pPendingIntent=MyJobService.getPendingIntentUrl(pContext,url,NotificationContent.CHANNEL_ENUM.INFO.getValue());
            //delete
            Intent deleteIntent = new Intent(pContext, HandleNotificationService.class);
            deleteIntent.setAction("DISMISS_ACTION");
            deleteIntent.putExtra("notification_id_param", NotificationContent.CHANNEL_ENUM.INFO.getValue());
            deleteIntent.putExtra("NOTIFICATION_ACTION_GO_TO_PLAYSTORE","NOTIFICATION_ACTION_GO_TO_PLAYSTORE");
            // The current time as request code gives each dismissal PendingIntent its own
            // identity, so FLAG_UPDATE_CURRENT cannot overwrite the extras of an earlier matching
            // one. The cast keeps only the low 32 bits of the milliseconds, so the code may be
            // negative.
            PendingIntent pendingIntentDismiss = PendingIntent.getService(pContext, (int) System.currentTimeMillis(), deleteIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            builder.setContentTitle(title)
                    .setContentText(content)
                    .setStyle(new NotificationCompat.BigTextStyle().bigText(content))
                    .setPriority(Notification.PRIORITY_LOW)
                    .setColor(ContextCompat.getColor(pContext, com.android.launcher3.R.color.wiko_bleen))
                    .setAutoCancel(true)
                    .setSmallIcon(com.android.launcher3.R.drawable.ic_wiko_notification)
                    .setContentIntent(pPendingIntent)
                    .addAction(0, pContext.getString(com.android.launcher3.R.string.wiko_notif_update_btn_learn_more), pPendingIntent)
                    .setDeleteIntent(pendingIntentDismiss)
                    .setChannelId(channelId);
            LogUtil.d(TAG, "show notif ");
            LogUtil.d(TAG, " build notif ");
            // getSystemService may return null; then nothing is posted, yet "show notif OK" is
            // still logged.
            if (pNotificationManager != null) {
                pNotificationManager.notify(NotificationContent.CHANNEL_ENUM.INFO.getValue(), builder.build());
            }
            LogUtil.d(TAG, "show notif OK");
        } catch (Exception e) {
            e.printStackTrace();
            TrackingUtils.getInstance().logException(e);
        }
    }

    /**
     * Shows a separate notification on each call, under an ID from createID; a tap asks
     * HandleNotificationService to open packageName, with idNotif passed as an int extra. idNotif
     * must parse as an int: for null or non-numeric text, Integer.parseInt throws inside the try,
     * so nothing is posted and no event is logged.
     */
    public static void setAppHasInstalledNotification(Context context, String packageName, String idNotif) {
        String channelName = NotificationContent.CHANNEL_ENUM.getChannelName(context, NotificationContent.CHANNEL_ENUM.INFO);
        String channelID = "INFOnew desc";
        NotificationChannel mChannel;
        NotificationManager notificationManager = null;
        // On O and later a fixed channel ID with high importance and no sound is registered;
        // calling createNotificationChannel again with the same ID does not add a second channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            int importance = NotificationManager.IMPORTANCE_HIGH;
            mChannel = new NotificationChannel(channelID, channelName, importance);
            mChannel.setSound(null, null);
            notificationManager.createNotificationChannel(mChannel);
        } else {
            notificationManager = (NotificationManager) context.getSystemService(android.content.Context.NOTIFICATION_SERVICE);
        }
        try {
            NotificationCompat.Builder builder = new NotificationCompat.Builder(context,channelID);
            Intent installIntent = new Intent(context, HandleNotificationService.class);
            installIntent.setAction("OPEN_APPLICATION_ACTION");
            installIntent.putExtra("packageName_param", packageName);
            installIntent.putExtra("notificationUtils", "notificationUtils");
            installIntent.putExtra("notification_id_param", Integer.parseInt(idNotif));
            PendingIntent pendingIntent = PendingIntent.getService(context, (int) System.currentTimeMillis(), installIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            // The custom view shows the label from CommonUtils.getAppName, followed by a localized
            // success text, and the app's icon, which is turned into a Bitmap because
            // setImageViewBitmap takes one.
            RemoteViews nor_view = new RemoteViews(context.getPackageName(), com.android.launcher3.R.layout.notification_install_success);
            String pname = CommonUtils.getAppName(context, packageName);
            nor_view.setTextViewText(com.android.launcher3.R.id.desc_tv, pname + " " + context.getResources().getString(com.android.launcher3.R.string.notification_install_success_tips));
            nor_view.setImageViewBitmap(com.android.launcher3.R.id.app_icon,
                    CommonUtils.getBitmapFormDrawable(context, CommonUtils.getAppIconByPackageName(context, packageName)));

            builder.setCustomContentView(nor_view)
                    .setDefaults(Notification.DEFAULT_ALL)
                    .setPriority(Notification.PRIORITY_HIGH)
                    .setAutoCancel(true)
                    .setContentIntent(pendingIntent)
                    .setVisibility(Notification.VISIBILITY_PRIVATE)
                    .setSmallIcon(com.android.launcher3.R.mipmap.notification_app_icon_collpose)
                    .setChannelId(channelID);
            if (notificationManager != null) {
                notificationManager.notify(createID(), builder.build());
            }

            // The event is logged only after notify, and only when both the package name and its
            // resolved label are non-empty; an exception earlier in the try skips it too.
            if (!TextUtils.isEmpty(packageName) && !TextUtils.isEmpty(pname)) {
                Bundle bundle = new Bundle();
                bundle.putString("app_name", pname);
                bundle.putString("package_name", packageName);
                bundle.putString("id_notif", idNotif);
                FirebaseEvent.logCustomEvent(7, context, bundle);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Formats day of month, hour, minute and second as digits and parses them: the 5th at 14:03:07
     * gives "05140307", so 5140307. The largest value, 31235959, fits in an int. Calls in the same
     * second, or at the same day and time in different months, give equal IDs. Locale.US keeps the
     * digits ASCII so that parseInt accepts them.
     */
    public static int createID(){
        Date now = new Date();
        int id = Integer.parseInt(new SimpleDateFormat("ddHHmmss",Locale.US).format(now));
        return id;
    }
    /**
     * Uses its own "globalsearch" channel; a tap and a dismissal go to HandleNotificationService
     * with the open and remove actions. Both PendingIntents may get the same millisecond request
     * code, but their different actions keep them distinct.
     */
    public static void sendSearchNotification(Context pContext, String title, String content){
        NotificationManager pNotificationManager;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            pNotificationManager= (NotificationManager)pContext.getSystemService(Context.NOTIFICATION_SERVICE);
            int importance = NotificationManager.IMPORTANCE_HIGH;
            NotificationChannel mChannel = new NotificationChannel("globalsearch", "search", importance);
            mChannel.setSound(null,null);
            pNotificationManager.createNotificationChannel(mChannel);
        }else{
            pNotificationManager= (NotificationManager)pContext.getSystemService(Context.NOTIFICATION_SERVICE);
        }
        try{
            NotificationCompat.Builder builder;
            builder = new NotificationCompat.Builder(pContext,"globalsearch");
            Intent searchIntent = new Intent(pContext.getApplicationContext(), HandleNotificationService.class);
            searchIntent.setAction("com.telmera.generalsearch.open");
            PendingIntent pPendingIntent = PendingIntent.getService(pContext.getApplicationContext(),
                    (int)System.currentTimeMillis(),
                    searchIntent,
                    PendingIntent.FLAG_UPDATE_CURRENT);
            Intent deleteIntent = new Intent(pContext.getApplicationContext(), HandleNotificationService.class);
            deleteIntent.setAction("com.telmera.generalsearch.remove");
            PendingIntent pendingIntentDismiss = PendingIntent.getService(pContext.getApplicationContext(),
                    (int)System.currentTimeMillis(),
                    deleteIntent,
                    PendingIntent.FLAG_UPDATE_CURRENT);
            builder.setContentTitle(title)
                    .setContentText(content)
                    .setStyle(new NotificationCompat.BigTextStyle().bigText(content))
                    .setPriority(Notification.PRIORITY_LOW)
                    .setColor(ContextCompat.getColor(pContext, com.android.launcher3.R.color.wiko_bleen))
                    .setAutoCancel(true)
                    .setSmallIcon(com.android.launcher3.R.drawable.notify_search_icon)
                    .setContentIntent(pPendingIntent)
                    .setDeleteIntent(pendingIntentDismiss)
                    .setChannelId("globalsearch");

            LogUtil.d(TAG,"show general search notification");
            if(pNotificationManager!=null){
                // SearchSettings.setLastOpenSearch runs only when a manager was available, right
                // after notify succeeds.
                pNotificationManager.notify(NotificationContent.CHANNEL_ENUM.INFO.getValue(), builder.build());
                SearchSettings.setLastOpenSearch(pContext);
            }
            LogUtil.d(TAG,"show notif OK");

        } catch (Exception e) {
            e.printStackTrace();
            TrackingUtils.getInstance().logException(e);
        }

    }
}
