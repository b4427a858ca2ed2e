/*
 * Turns scheduled jobs into custom push notifications and reacts to taps on them. onStartJob hands
 * the job extras to MyRunnable on a worker thread. An "action" extra routes to handleNotifAction,
 * which covers carousel paging, survey choice and submission, delayed triggered pushes and journey
 * batches. A "content" extra is a push payload: it is checked, fetched in full through callback,
 * its images are loaded with Glide, and it is then shown or stored for a later trigger.
 * buildNotification calls setBuilder, whose helpers write shared fields (contentView,
 * contentViewBig, pendingIntent, canShowNotif, channel, channelId) that buildNotification then
 * reads, so these steps must keep that order within one build.
 */
package com.telmera.firebase;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.job.JobParameters;
import android.app.job.JobService;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.PersistableBundle;
import android.text.TextUtils;
import android.util.Log;
import android.util.SparseBooleanArray;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.android.launcher3.R;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.telmera.trackinghit.OfferTracker;
import com.telmera.trackinghit.TrackingHitManager;
import com.telmera.utils.LogUtil;
import com.telmera.utils.NetworkUtils;
import com.telmera.wikotracking.TrackingUtils;
import com.telmera.wikoutils.JsonUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * onStartJob returns true for any job that has extras, so the system keeps the job open until one
 * of the jobFinished calls in the callbacks and helpers below reports it done.
 */
public class MyJobService extends JobService {
    private final static String TAG = "firebase-MyJobService";

    /**
     * Positions in a notification's message list. Grid layouts offer at most six image slots, so
     * these run from 0 to 5. They also serve as the current_index_param values carried by tap
     * intents.
     */
    public final static int INDEX_FIRST = 0;
    public final static int INDEX_SECOND = 1;
    public final static int INDEX_THIRD = 2;
    public final static int INDEX_FOURTH = 3;
    public final static int INDEX_FIFTH = 4;
    public final static int INDEX_SIXTH = 5;

    //load images timeout
    private final static long LOAD_IMAGES_TIME_OUT_MILLI = 40000L;

    /**
     * Bundle key that a message sent to the onStartJob handler uses to say whether the finished
     * job should be rescheduled.
     */
    private static final String RESCHEDULE = "return-status";

    /**
     * Collapsed and expanded layouts of the notification being built. setBuilder replaces both
     * before it calls any helper, and every set helper writes into whichever pair is current, so a
     * helper called outside setBuilder would touch the previous build's views.
     */
    RemoteViews contentView;
    RemoteViews contentViewBig;
    /**
     * Tap action for the notification body. setClickAction, openH5Action, openUriAction, or
     * downloadAction with setAsPendingIntent true assign it, and setBuilder reads it once at its
     * end.
     */
    PendingIntent pendingIntent;
    /**
     * Parameters of the job being run; every jobFinished and finishNow call reports against this
     * object. onStartJob sets it before the worker thread starts, so callbacks on other threads
     * see it.
     */
    JobParameters mJobParameters;

    /**
     * Channel id passed to NotificationCompat.Builder. On Android O and later buildNotification
     * takes it from the channel object, otherwise from the notification data.
     */
    private String channelId;
    private NotificationCompat.Builder builder;
    /**
     * Veto flag for the current build. buildNotification sets it true, and setBuilder helpers set
     * it false when there is nothing usable to show, such as an OPEN_APP target that is not
     * installed or a download grid whose apps are all installed.
     */
    private boolean canShowNotif = true;
    /**
     * Channel returned by the last initChannel call; buildNotification returns early while it is
     * null.
     */
    private NotificationChannel channel;
    /**
     * Bitmaps from the last loadImages run. The list is cleared at the start of each run and holds
     * only images whose URL passed the blank and "null" checks, so its positions need not line up
     * with message positions.
     */
    List<Bitmap> bitmapList = new ArrayList<>();
    /**
     * Set while scanning stored triggered pushes, so the outer loop over app types stops at the
     * first match as well as the inner loop.
     */
    private boolean hasData = false;

    /**
     * Wait in seconds and frequency in hours used for triggered pushes when the notification gives
     * none; the triggered branch of handleNotifAction uses the same values as literals.
     */
    public static final String WAIT_TIME_DEFAULT = "5";
    public static final String FREQUENCY_TIME_DEFAULT = "0";

    /**
     * Action strings put on tap intents. When one comes back as the job's "action" extra,
     * handleNotifAction maps it to a numeric code and acts on it.
     */
    private static final String NEXT_ACTION = "NEXT_ACTION";
    private static final String PREV_ACTION = "PREV_ACTION";
    public static final String SELECTED_ACTION = "SELECTED_ACTION";
    public static final String SURVEY_ACTION = "SURVEY_ACTION";
    public static final String JOURNEY_ACTION = "JOURNEY_ACTION";
    public static final String TRIGGERED_NOTIFICATION_ACTION = "TRIGGERED_NOTIFICATION_ACTION";

    /**
     * The what value of the delayed message that shows a triggered push.
     */
    private static final int SHOW_PUSH = 0;

    /**
     * The no-argument Handler constructor binds to the looper of the thread that constructs it. A
     * service instance is created on the main thread, so delayed SHOW_PUSH messages are handled on
     * the main thread.
     */
    private NotificationHandler mNotificationHandler = new NotificationHandler();

    /**
     * The work of one job, run on the thread started by onStartJob. It chooses between the action
     * path and the push-payload path, and each early exit reports the job finished without
     * reschedule.
     */
    public class MyRunnable implements Runnable {
        private Handler handler;
        Context mContext;
        JobParameters mJobParameters;

        private MyRunnable(Context context, Handler handler, JobParameters jobparams) {
            this.mContext = context;
            this.mJobParameters = jobparams;
            this.handler = handler;
        }

        @Override
        public void run() {
            // A job carrying an "action" extra comes from a tap, a trigger or a journey request
            // rather than a fresh push, so the payload checks below are skipped.
            if (mJobParameters.getExtras() != null && mJobParameters.getExtras().getString("action") != null) {
                LogUtil.d(TAG, "broadcast action");
                handleNotifAction(mJobParameters.getExtras());
                // A journey request is finished by journCallback once its entries are handled.
                if (!JOURNEY_ACTION.equals(mJobParameters.getExtras().getString("action"))) {
                    finishNow(false);
                }
                return;
            }
            try {
                // The "content" extra holds the push payload as JSON text. fastjson returns null
                // for null input, so a job without that extra ends at the null check instead of
                // failing.
                String notifParam = mJobParameters.getExtras().getString("content");
                JSONObject jsonObject = JSONObject.parseObject(notifParam);
                if (jsonObject == null) {
                    finishNow(false);
                    return;
                }
                // Channel id, type and lock-screen flag are read from the raw payload. These are
                // what initChannel needs, so the channel is set up before the full notification is
                // requested.
                String channelId = JsonUtils.getStringOrEmpty(jsonObject, "channel_id");
                String notifiactionType = JsonUtils.getStringOrEmpty(jsonObject, "notification_type");
                String lockscreenDisplay = JsonUtils.getStringOrEmpty(jsonObject, "lockscreen_display");

                // A payload without a notification type cannot pick a layout, so the job ends
                // without reschedule.
                if (TextUtils.isEmpty(notifiactionType)) {
                    finishNow(false);
                    return;
                }
                // String.matches tests the whole string against the pattern, so only the exact
                // lower-case text "true" enables lock-screen display. "True" or " true" give
                // false.
                channel = MyFirebaseMessagingService.initChannel(mContext, channelId, notifiactionType, lockscreenDisplay.matches("true"));
                if (channel == null) {
                    finishNow(false);
                    return;
                }

                // The payload is converted to a NotificationContent only for the audience and day
                // checks; the copy that is displayed is the one fetched by the network request
                // below.
                NotificationContent notification = NotificationContent.jsonObjectToString(jsonObject);
                // Pushes that CommonUtils rules out for this device, or that fall outside their
                // effective days, end the job here without reschedule.
                if (CommonUtils.iAmNotConcerned(mContext, notification)) {
                    finishNow(false);
                    return;
                }

                if (!CommonUtils.isEffectiveDay(mContext, notification)) {
                    finishNow(false);
                    return;
                }

                // buildNotification stores each first display in the notifications table, so an id
                // already there was shown before and a repeated push ends the job. Otherwise the
                // full notification is requested and the callback field takes over. That is why
                // run returns without finishing the job on this branch.
                int notifId = JsonUtils.getintegerOrZero(jsonObject, "id_notif");
                NotificationContent notifCach = DatabaseService.getInstance(getApplicationContext()).getNotificationById(notifId);
                if (notifCach == null) {
                    WikoPushNetwork.getInstance().requestNotification(mContext, callback, JsonUtils.getintegerOrZero(jsonObject, "id_notif"));
                } else {
                    finishNow(false);
                }
            } catch (JSONException e) {
                e.printStackTrace();
                finishNow(false);
            }
        }
    }

    /**
     * Returning false for a job without extras tells the scheduler no work is pending. Otherwise
     * the parameters are kept, the work moves to a new thread and true is returned, so the job
     * stays open until a jobFinished call reports it done.
     */
    @Override
    public boolean onStartJob(final JobParameters jobParameters) {
        LogUtil.d(TAG, "onstart job service ");
        if (jobParameters.getExtras() == null) {
            return false;
        }

        mJobParameters = jobParameters;
        // Main-looper handler handed to MyRunnable. A message to it ends the job, using the
        // boolean stored under RESCHEDULE in the message data as the reschedule flag.
        Handler callbackHandler = new Handler(Looper.getMainLooper()) {

            Bundle callback = new Bundle();
            @Override
            public void handleMessage(android.os.Message msg) {
                LogUtil.d(TAG, "handler got a message");
                callback = msg.getData();
                boolean needsReschedule = callback.getBoolean(RESCHEDULE);
                finishNow(needsReschedule);
            }
        };
        // onStartJob runs on the main thread, while the payload checks, database reads and later
        // image loads block, so the runnable gets its own thread.
        Thread downloaderThread = new Thread(new MyRunnable(getApplicationContext(), callbackHandler, mJobParameters));
        downloaderThread.start();
        return true;
    }

    /**
     * Returning false asks the scheduler not to retry a job it stops early. The worker threads
     * started by this service are not told to stop.
     */
    @Override
    public boolean onStopJob(JobParameters jobParameters) {
        return false;
    }

    /**
     * Handles the reply to the single-notification request made in MyRunnable. A valid reply is
     * turned into a NotificationContent, its image URLs are collected, and the images load on a
     * new thread before the notification is shown or stored. A failed request, a null parse, or a
     * notification lacking a type or subtype ends the job without reschedule.
     */
    final CallbackRequestNotification callback = new CallbackRequestNotification() {
        @Override
        public void requestCallback(boolean isSuccess, String result) {
            LogUtil.d(TAG, "request notification  callback : " + result + " isSuccess : " + isSuccess);
            if (isSuccess) {
                JSONObject jsonObject = null;
                try {
                    jsonObject = JSONObject.parseObject(result);
                    if (jsonObject == null) {
                        jobFinished(mJobParameters, false);
                        return;
                    }
                    final NotificationContent notif = NotificationContent.jsonObjectToString(jsonObject);
                    if (notif == null || notif.getSubType() == null || notif.getNotificationType() == null) {
                        jobFinished(mJobParameters, false);
                        return;
                    }

                    // URLs are gathered in message order and may include null or empty values,
                    // which loadImages skips.
                    final List<String> imageUrl = new ArrayList<>();
                    if (notif.getmMessage() != null && notif.getmMessage().size() > 0) {
                        for (int i = 0; i < notif.getmMessage().size(); i++) {
                            imageUrl.add(notif.getmMessage().get(i).getPic());
                        }
                    }

                    // loadImages blocks on each Glide download, so it runs on a fresh thread
                    // rather than on whichever thread delivered this reply.
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            loadImages(imageUrl, new CallBackLoadImages() {
                                @Override
                                public void onSuccess(List<Bitmap> bitmapList) {
                                    // loadImages calls onSuccess or onFailed on this same thread
                                    // before it returns. A triggered condition of "no", in any
                                    // letter case, shows the notification now. Any other value,
                                    // null included, stores it with insertPush for the
                                    // TRIGGERED_NOTIFICATION_ACTION branch to find later.
                                    LogUtil.d(TAG, "loadimage success");
                                    //Show notification or keep it until triggered
                                    if ("no".equalsIgnoreCase(notif.getTriggeredCondition())) {
                                        // cached is false, so this counts as a first display: the
                                        // notification is stored, tracked and logged inside
                                        // buildNotification.
                                        buildNotification(notif, INDEX_FIRST, false);
                                    } else {
                                        DatabaseService.getInstance(getApplicationContext()).insertPush(notif);
                                    }
                                }

                                @Override
                                public void onFailed(Exception e, boolean willReschedule) {
                                    LogUtil.d(TAG, "Download failed, job finished needReschedule=" + willReschedule);
                                    if (e != null && e.getMessage() != null) {
                                        LogUtil.d(TAG, e.getMessage());
                                        TrackingUtils.getInstance().logException(e);
                                    }
                                    jobFinished(mJobParameters, willReschedule);
                                }
                            });
                            // Reached after loadImages returns. With no network loadImages calls
                            // neither callback, so in that case this call is what ends the job.
                            finishNow(false);
                        }
                    }).start();
                } catch (JSONException e) {
                    e.printStackTrace();
                    finishNow(false);
                }
            } else {
                jobFinished(mJobParameters, false);
            }
        }
    };

    /**
     * Handles the reply to a journey request, a JSON array of notifications. Entries without a
     * subtype, type or channel id are dropped. The rest are handled one by one on a single new
     * thread, each shown or stored like a single push, and the job is reported finished once after
     * the whole list.
     */
    final CallbackRequestNotification journCallback = new CallbackRequestNotification() {
        @Override
        public void requestCallback(boolean isSuccess, String result) {
            LogUtil.d(TAG, "request journ notification  callback : " + result);
            if (isSuccess) {
                JSONArray jsonArray = null;
                try {
                    jsonArray = JSONArray.parseArray(result);

                    final ArrayList<NotificationContent> journNotificationList = new ArrayList<>();
                    if (jsonArray != null) {
                        for (int i = 0; i < jsonArray.size(); i++) {
                            JSONObject jsonObject = jsonArray.getJSONObject(i);
                            if (jsonObject != null){
                                NotificationContent notif = NotificationContent.jsonObjectToString(jsonObject);
                                // A channel id is required here because the journey path set up no
                                // payload channel; each entry's channel is created from its own
                                // fields just before display.
                                if (notif == null || notif.getSubType() == null || notif.getNotificationType() == null || TextUtils.isEmpty(notif.getChannelId())) continue;
                                journNotificationList.add(notif);
                            }
                        }

                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                for (final NotificationContent notif : journNotificationList) {
                                    final List<String> imageUrl = new ArrayList<>();
                                    if (notif.getmMessage() != null && notif.getmMessage().size() > 0) {
                                        for (int i = 0; i < notif.getmMessage().size(); i++) {
                                            imageUrl.add(notif.getmMessage().get(i).getPic());
                                        }
                                    }
                                    // One entry's images finish loading before the next entry
                                    // starts. onFailed here only logs, so a failed entry is
                                    // skipped and the loop goes on with the rest.
                                    loadImages(imageUrl, new CallBackLoadImages() {
                                        @Override
                                        public void onSuccess(List<Bitmap> bitmapList) {
                                            //Show notification or keep it until triggered
                                            if ("no".equalsIgnoreCase(notif.getTriggeredCondition())) {

                                                String channelId = notif.getChannelId();
                                                // The enum's numeric value is turned into text
                                                // because initChannel takes the notification type as
                                                // a string, the same form the payload's
                                                // notification_type field has.
                                                String notificationType = "" + notif.getNotificationType().getValue();
                                                String lockscreenDisplay = notif.getLockScreenDisplay();
                                                channel = MyFirebaseMessagingService.initChannel(getApplicationContext(), channelId, notificationType, lockscreenDisplay.matches("true"));
                                                if (channel != null) {
                                                    buildNotification(notif, INDEX_FIRST, false);
                                                }

                                            } else {
                                                DatabaseService.getInstance(getApplicationContext()).insertPush(notif);
                                            }
                                        }

                                        @Override
                                        public void onFailed(Exception e, boolean willReschedule) {
                                            LogUtil.d(TAG, "journ Download failed, job finished");
                                            if (e != null && e.getMessage() != null) {
                                                LogUtil.d(TAG, e.getMessage());
                                                TrackingUtils.getInstance().logException(e);
                                            }
                                        }
                                    });
                                }
                                // A single finish for the whole batch, after every entry has been
                                // shown, stored or skipped.
                                jobFinished(mJobParameters, false);
                            }
                        }).start();

                    } else {
                        // A null array leaves nothing to process, so the job ends without
                        // reschedule.
                        jobFinished(mJobParameters, false);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    jobFinished(mJobParameters, false);
                }
            } else {
                jobFinished(mJobParameters, false);
            }
        }
    };

    /**
     * Carries out an action delivered as job extras. current_index_param and notification_id_param
     * default to 0 when absent, as PersistableBundle.getInt does. The notification is read from
     * the notifications table by that id and is null when none was stored, which the paging and
     * selection cases check.
     */
    private void handleNotifAction(PersistableBundle persistableBundle) {
        int currentIndex = persistableBundle.getInt("current_index_param");
        int notifId = persistableBundle.getInt("notification_id_param");
        NotificationContent notif = DatabaseService.getInstance(getApplicationContext()).getNotificationById(notifId);
        // The action is not null here because MyRunnable calls this method only when the extra is
        // present; a String switch on null would throw. An unknown action leaves the code at -1,
        // which matches no case below.
        String action = persistableBundle.getString("action");
        int actionCode = -1;
        switch (action) {
            case PREV_ACTION:
                actionCode = 0;
                break;
            case NEXT_ACTION:
                actionCode = 1;
                break;
            case SELECTED_ACTION:
                actionCode = 2;
                break;
            case SURVEY_ACTION:
                actionCode = 3;
                break;
            case TRIGGERED_NOTIFICATION_ACTION:
                actionCode = 4;
                break;
            case JOURNEY_ACTION:
                actionCode = 5;
                break;
        }

        switch (actionCode) {
            case 0:
                if (notif == null) {
                    return;
                }
                // Previous page wraps round. With three messages, index 0 moves to 2 and index 2
                // moves to 1.
                int preIndex = 0;
                if (currentIndex <= 0) {
                    preIndex = notif.getmMessage().size() - 1;
                } else {
                    preIndex = currentIndex - 1;
                }
                reShowNotif(notif, preIndex);
                break;
            case 1:
                if (notif == null) {
                    return;
                }
                // Next page wraps round. With three messages, index 1 moves to 2 and index 2 moves
                // back to 0.
                int nextIndex = 0;
                if (currentIndex < notif.getmMessage().size() - 1) {
                    nextIndex = currentIndex + 1;
                } else {
                    nextIndex = 0;
                }
                reShowNotif(notif, nextIndex);
                break;
            // A tap on a grid or survey slot. For surveys the slot's selection is flipped, after
            // every slot is cleared first when the survey is single-choice. The notification is
            // then redrawn at the tapped index, which for grids moves the highlight drawn by
            // imageSelectedEvent.
            case 2:
                LogUtil.d(TAG, "select index==>" + currentIndex + "notif===>" + notif);
                if (notif != null) {
                    if (NotificationContent.NOTIFICATION_TYPE_ENUM.NOTIF_DROPDOWN_SURVERY.equals(notif.getNotificationType())) {
                        // The selection state is read before any reset, and the tapped slot is
                        // then set to the opposite of the value read here.
                        SparseBooleanArray selectedItem = SurverySelectUtils.getInstance().getSelectedItem(notifId);
                        if (notif.isSingSurvey()) {
                            SurverySelectUtils.getInstance().resetAllSelectedItem(notifId);
                        }
                        if (selectedItem != null && selectedItem.get(currentIndex)) {
                            SurverySelectUtils.getInstance().addSelectedItem(notifId, currentIndex, false);
                        } else {
                            SurverySelectUtils.getInstance().addSelectedItem(notifId, currentIndex, true);
                        }
                    }
                    reShowNotif(notif, currentIndex);

                }
                break;
            // Survey submission needs a network connection. getSurveyParam returns an empty string
            // when no slot is selected, so an empty survey is not sent. Otherwise the notification
            // is cancelled, an analytics event is logged, and the chosen message ids are sent.
            case 3:
                if (NetworkUtils.isInternetConnected(getApplicationContext())) {

                    if (notif != null) {
                        if (!TextUtils.isEmpty(getSurveyParam(notif))) {
                            NotificationManager nMgr = (NotificationManager)
                                    getSystemService(Context.NOTIFICATION_SERVICE);
                            if (nMgr != null) {
                                nMgr.cancel(notif.getNotificationId());
                            }
                            Bundle b = new Bundle();
                            b.putString("id_notif", String.valueOf(notif.getNotificationId()));
                            b.putString("title", notif.getNotifTitle());
                            b.putString("channel_id", notif.getChannelId());
                            b.putString("notification_type", "8");
                            b.putString("notification_action", "survey");
                            FirebaseEvent.logCustomEvent(5, getApplicationContext(), b);
                            WikoPushNetwork.getInstance().pushSurvery(getApplicationContext(), new CallbackRequestNotification() {
                                @Override
                                public void requestCallback(boolean isSuccess, String result) {
                                    LogUtil.d(TAG, "survey requestCallback result:" + isSuccess);
                                }
                            }, getSurveyParam(notif));

                        }

                    }
                } else {
                    // Toast needs a Looper on the calling thread, and this code runs on the worker
                    // thread started in onStartJob, so the toast is posted to the main looper.
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(getApplicationContext(), R.string.notification_survery_network_tips, Toast.LENGTH_SHORT).show();
                        }
                    });
                }

                break;
            // A trigger event names one or more app types, separated by commas. Stored pushes are
            // scanned type by type, and the first one that passes the effective-day check and
            // whose start and end bound the current time, exclusive at both ends, is chosen. For
            // "a,b", a match under type a means type b is never read.
            case 4:
                hasData = false;
                String appType = persistableBundle.getString("notification_trigred_apptype_param");
                LogUtil.d(TAG, "Triggered action, appType:" + appType);
                // String.split drops trailing empty parts, so "a,b," yields two types.
                ArrayList<String> appsList = new ArrayList<>(Arrays.asList(appType.split(",")));
                NotificationContent notification = null;
                LogUtil.d(TAG, "waiting show list size:" + appsList.size());
                for (int i = 0; i < appsList.size(); i++) {
                    List<NotificationContent> notificationContentList = DatabaseService.getInstance(getApplicationContext()).getPushListByType(appsList.get(i));
                    if (notificationContentList != null && notificationContentList.size() > 0) {
                        LogUtil.d(TAG, "waiting show notificationContentList size:" + notificationContentList.size());
                        for (int j = 0; j < notificationContentList.size(); j++) {
                            long start = CommonUtils.DateToMills(notificationContentList.get(j).getStartDate());
                            long end = CommonUtils.DateToMills(notificationContentList.get(j).getEndDate());
                            if (CommonUtils.isEffectiveDay(getApplicationContext(), notificationContentList.get(j))
                                    && System.currentTimeMillis() < end && System.currentTimeMillis() > start) {
                                notification = notificationContentList.get(j);
                                hasData = true;
                                break;
                            }
                        }
                    }
                    if (hasData) break;
                }
                if (notification != null) {


                    // A missing wait time falls back to 5 seconds and a missing frequency to 0
                    // hours. Both must be decimal integers, because Long.parseLong throws on
                    // anything else.
                    String waitTime = "";
                    if (!TextUtils.isEmpty(notification.getWaitTime())) {
                        waitTime = notification.getWaitTime();
                    } else {
                        waitTime = "5";
                    }
                    //frequency time is hour, need transfer to milliseconds
                    String timeStr = "0";
                    if (!TextUtils.isEmpty(notification.getFrequency())) {
                        timeStr = notification.getFrequency();
                    } else {
                        timeStr = "0";
                    }
                    // Wait is in seconds and frequency in hours. A wait of "5" gives 5000 ms, and
                    // a frequency of "24" gives 24*60*60*1000 = 86,400,000 ms.
                    long waitTimeMilli = Long.parseLong(waitTime) * 1000;
                    long intervalTimeFrequency = Long.parseLong(timeStr) * 60 * 60 * 1000;
                    LogUtil.d(TAG, "trigger time:" + CommonUtils.getTriggerTime(getApplicationContext()) + "  intervalMillis:" + intervalTimeFrequency);
                    // A push is scheduled only when more time than the frequency has passed since
                    // the last saved trigger time; with frequency 0 any later trigger qualifies.
                    // The new trigger time is saved before the message is sent, so a second
                    // trigger inside the window is dropped even while the first still waits.
                    if (System.currentTimeMillis() - CommonUtils.getTriggerTime(getApplicationContext()) > intervalTimeFrequency){
                        LogUtil.i(TAG, "SHOW_PUSH notifId:" + notification.getNotificationId());
                        CommonUtils.saveTriggerTime(getApplicationContext(), System.currentTimeMillis());
                        // The message carries only the push id, in arg1; the handler reads the
                        // stored push again when the wait expires. MyRunnable reports the job
                        // finished as soon as this method returns, before that delayed message is
                        // handled.
                        android.os.Message message = new android.os.Message();
                        message.what = SHOW_PUSH;
                        message.arg1 = notification.getNotificationId();
                        mNotificationHandler.sendMessageDelayed(message, waitTimeMilli);
                    }

                }
                break;
            // Asks the server for journey notifications, passing the server_time and vfcm extras.
            // journCallback processes the reply and reports the job finished.
            case 5:
                Log.i(TAG, "JOURNEY_ACTION");
                String lastDate = persistableBundle.getString("server_time");
                String vfcm = persistableBundle.getString("vfcm");
                WikoPushNetwork.getInstance().requestJournyeNotification(getApplicationContext(), journCallback, vfcm, lastDate);
                break;
        }


    }

    /**
     * Runs on the main looper and shows a triggered push when its delay expires. The push is read
     * again from the stored push table by the id in arg1, its channel is set up, and
     * buildTriggerNotification loads its images on another thread before display. An id that is no
     * longer stored is ignored.
     */
    private class NotificationHandler extends Handler{

        @Override
        public void handleMessage(android.os.Message message) {
            switch (message.what) {
                case SHOW_PUSH:
                    NotificationContent notification = DatabaseService.getInstance(getApplicationContext()).getPushById(message.arg1);
                    if (notification != null) {
                        String channelId = notification.getChannelId();
                        String lockscreenDisplay = notification.getLockScreenDisplay();
                        channel = MyFirebaseMessagingService.initChannel(getApplicationContext(), channelId, String.valueOf(notification.getNotificationType().getValue()), lockscreenDisplay.matches("true"));
                        if (channel == null) {
                            finishNow(false);
                        }
                        buildTriggerNotification(notification);
                    }
                    break;
            }
        }
    }

    /**
     * Redraws a stored notification at a new index after a paging or selection tap. cached is
     * true, so buildNotification skips the database insert, tracking and analytics done on first
     * display. notify reuses the same id, which replaces the visible notification instead of
     * adding one.
     */
    private void reShowNotif(NotificationContent notification, int currentIndex) {
        String channelId = notification.getChannelId();
        String lockscreenDisplay = notification.getLockScreenDisplay();
        channel = MyFirebaseMessagingService.initChannel(this, channelId, String.valueOf(notification.getNotificationType().getValue()), lockscreenDisplay.matches("true"));
        if (channel == null) {
            finishNow(false);
        }
        buildNotification(notification, currentIndex, true);
    }

    /**
     * Builds and posts one notification. It reads the channel set by the caller, resets
     * canShowNotif, lets setBuilder fill the views, click intents and builder, and posts only if
     * no helper vetoed. On a first display (cached false) it also stores the notification, sends
     * preload broadcasts for app targets, reports the display and logs an analytics event. Once
     * the try block starts, the finally clause reports the job finished even if building throws.
     */
    private void buildNotification(NotificationContent notification, int currentIndex, boolean cached) {
        if (channel == null) {
            return;
        }
        if (notification == null || notification.getNotificationType() == null || notification.getSubType() == null) {
            jobFinished(mJobParameters, false);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            // From Android O the channel object is the source of the id; before that only the
            // notification data carries it.
            channelId = channel.getId();

        } else {
            channelId = notification.getChannelId();

        }
        try {
            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            // Creating a channel whose id already exists does not reset the user's settings for
            // it, so this runs on every build.
            notificationManager.createNotificationChannel(channel);
            // Swiping the notification away sends NOTIFICATION_CANCEL_ACTION with the id to
            // HandleNotificationService.
            Intent intent = new Intent(getApplicationContext(), HandleNotificationService.class);
            intent.setAction("NOTIFICATION_CANCEL_ACTION");
            intent.putExtra("notification_id_param", notification.getNotificationId().intValue());
            // A PendingIntent with the same intent and request code as an existing one is reused,
            // and FLAG_UPDATE_CURRENT would overwrite its extras. The millisecond clock cast to
            // int gives builds made at different moments their own request codes, so earlier
            // notifications keep their own ids.
            PendingIntent deleteIntent = PendingIntent.getService(getApplicationContext(), (int) (System.currentTimeMillis()), intent, PendingIntent.FLAG_UPDATE_CURRENT);
            LogUtil.d(TAG, "==buildNotification==,channelId:" + channelId + "  name:" + channel.getName());

            // The builder's content title is the app name; the title from the notification data
            // goes into the custom views instead.
            builder = new NotificationCompat.Builder(getApplicationContext(), channelId);
            builder.setContentTitle(getApplicationContext().getString(R.string.derived_app_name))
                    .setColor(ContextCompat.getColor(getApplicationContext(), R.color.all_apps_translucent_color))
                    .setDeleteIntent(deleteIntent);
            LogUtil.d(TAG, "build notif ");
            // Reset before every build because setBuilder helpers only ever set the flag to false.
            canShowNotif = true;
            setBuilder(notification, builder, currentIndex, cached);
            LogUtil.d(TAG, "show notif ");
            // Posted only when no helper cleared canShowNotif; the first-display work below is
            // skipped along with the post.
            if (notificationManager != null && canShowNotif == true) {

                notificationManager.notify(notification.getNotificationId(), builder.build());
                // First display only. The notification goes into the notifications table if its id
                // is not there yet, with each message's status set to 10. That stored copy is what
                // later paging, selection and survey taps read, and its presence makes MyRunnable
                // drop a repeated push with the same id.
                if (!cached) {
                    if (notification != null && notification.getNotificationType() != null && notification.getSubType() != null) {
                        NotificationContent existingNotif = DatabaseService.getInstance(getApplicationContext()).getNotificationById(notification.getNotificationId());
                        if (existingNotif == null) {
                            if (notification.getmMessage() != null) {
                                for (Message message : notification.getmMessage()) {
                                    message.setStatus(10);
                                }
                            }
                            // setBuilder has already run, so messages that resetMessage rewrote
                            // for installed apps are stored in their rewritten form.
                            DatabaseService.getInstance(getApplicationContext()).insertNotification(notification);
                        }
                        LogUtil.i("TrackingHitManager", "subType=" + notification.getSubType());
                        // For OPEN_APP each message's openConfigure holds a package name, and for
                        // DOWNLOAD and OPEN_H5_AND_DOWNLOAD appPackage does. Each non-empty value
                        // is wrapped in a NotificationContent carrying this notification's id and
                        // broadcast through TrackingHitManager for preloading.
                        if (notification.getmMessage() != null && notification.getSubType().equals(NotificationContent.NOTIFICATION_SUB_TYPE_ENUM.OPEN_APP)) {
                            for (Message message : notification.getmMessage()) {
                                LogUtil.i("TrackingHitManager", "openConfigure=" + message.getOpenConfigure());
                                if (!TextUtils.isEmpty(message.getOpenConfigure())) {
                                    NotificationContent cacheNotification = new NotificationContent(message.getOpenConfigure());
                                    cacheNotification.setNotificationId(notification.getNotificationId());
                                    TrackingHitManager.getInstance(getApplicationContext()).broadcastIntentToDynamicPreload(10, cacheNotification);
                                }
                            }
                        } else if ((notification.getmMessage() != null && notification.getSubType().equals(NotificationContent.NOTIFICATION_SUB_TYPE_ENUM.DOWNLOAD)) ||
                                (notification.getSubType().equals(NotificationContent.NOTIFICATION_SUB_TYPE_ENUM.OPEN_H5_AND_DOWNLOAD))) {
                            for (Message message : notification.getmMessage()) {
                                LogUtil.i("TrackingHitManager", "appPackage=" + message.getAppPackage());
                                if (!TextUtils.isEmpty(message.getAppPackage())) {
                                    NotificationContent cacheNotification = new NotificationContent(message.getAppPackage());
                                    cacheNotification.setNotificationId(notification.getNotificationId());
                                    TrackingHitManager.getInstance(getApplicationContext()).broadcastIntentToDynamicPreload(10, cacheNotification);
                                }
                            }

                        }
                        // Reports the display to TrackingHitManager. The result callback is empty,
                        // so a failed report changes nothing here.
                        TrackingHitManager.getInstance(getApplicationContext()).printDisplay(this, notification, new OfferTracker.GeneralCallback() {
                            @Override
                            public void onResult(final Exception e) {

                            }
                        });
                        Bundle b = new Bundle();
                        b.putString("id_notif", notification.getNotificationId().toString());
                        b.putString("title", notification.getNotifTitle());
                        b.putString("channel_id", notification.getChannelId());
                        b.putString("notification_type", String.valueOf(notification.getNotificationType().getValue()));
                        b.putString("sub_type", String.valueOf(notification.getSubType().getValue()));
                        // For the two layouts that drop installed apps, count is the number of
                        // messages left after filterInstalledApps; every other type reports 1.
                        if (notification.getNotificationType() == NotificationContent.NOTIFICATION_TYPE_ENUM.NOTIF_DROPDOWN_GRID_DOWNLOAD ||
                                notification.getNotificationType() == NotificationContent.NOTIFICATION_TYPE_ENUM.NOTIF_TITLE_MIXED) {
                            NotificationContent notificationInstalledFilter = CommonUtils.filterInstalledApps(getApplicationContext(), notification);
                            b.putString("count", String.valueOf(notificationInstalledFilter.getmMessage().size()));
                        } else {
                            b.putString("count", "1");
                        }

                        FirebaseEvent.logCustomEvent(4, getApplicationContext(), b);

                    } else {
                        jobFinished(mJobParameters, false);
                    }

                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            jobFinished(mJobParameters, false);
        }
    }

    /**
     * Chooses the collapsed and expanded layouts for the notification type, fills them through the
     * helpers, and attaches them to the builder with the click intent. For grid-style types,
     * exactly three messages get the three-slot expanded layout and any other count gets the
     * general grid layout. The helpers read currentIndex for paged and selected views and may
     * clear canShowNotif.
     */
    private void setBuilder(final NotificationContent notification, NotificationCompat.Builder builder, int currentIndex, boolean cached) {
        // Taken from the unfiltered list; the download and mixed types size their layout from the
        // filtered list instead.
        int messageListSize = notification.getmMessage().size();

        switch (notification.getNotificationType()) {
            case NOTIF_DROPDOWN_NORMAL:
                contentView = new RemoteViews(getPackageName(), R.layout.notification_text_collpose);
                contentViewBig = new RemoteViews(getPackageName(), R.layout.notification_text_expand);
                setNotifTitle(notification);
                setMessage(notification, INDEX_FIRST, false);
                setClickAction(notification, INDEX_FIRST);
                break;
            // The banner shows one image at a time with previous and next arrows, and its
            // collapsed text follows the current page. For web subtypes the body tap follows the
            // page shown; for the others it uses the first message.
            case NOTIF_DROPDOWN_BANNER:
                contentView = new RemoteViews(getPackageName(), R.layout.notification_switch_images_collpose);
                contentViewBig = new RemoteViews(getPackageName(), R.layout.notification_switch_images_expand);
                setNotifTitle(notification);
                setMessage(notification, currentIndex, true);
                setImages(notification, currentIndex);
                setImagesSwitch(notification.getNotificationId(), currentIndex);
                if (NotificationContent.NOTIFICATION_SUB_TYPE_ENUM.OPEN_H5.equals(notification.getSubType()) || NotificationContent.NOTIFICATION_SUB_TYPE_ENUM.OPEN_H5_AND_DOWNLOAD.equals(notification.getSubType())) {
                    setClickAction(notification, currentIndex);
                } else {
                    setClickAction(notification, INDEX_FIRST);
                }
                break;
            // The grid shows all images in the expanded view and the first one in the collapsed
            // view. Each image tap selects that image, and the current selection is highlighted.
            case NOTIF_DROPDOWN_GRID:
                contentView = new RemoteViews(getPackageName(), R.layout.notification_switch_images_collpose);
                if (messageListSize == 3) {
                    contentViewBig = new RemoteViews(getPackageName(), R.layout.notification_dropdown_images_expand_three);
                } else {
                    contentViewBig = new RemoteViews(getPackageName(), R.layout.notification_dropdown_images_expand);
                }
                setNotifTitle(notification);
                setMessage(notification, currentIndex, false);
                setGirdImages(notification, false, true);
                imageSelectedEvent(currentIndex, notification.getmMessage().size());
                if (NotificationContent.NOTIFICATION_SUB_TYPE_ENUM.OPEN_H5.equals(notification.getSubType()) || NotificationContent.NOTIFICATION_SUB_TYPE_ENUM.OPEN_H5_AND_DOWNLOAD.equals(notification.getSubType())) {
                    setClickAction(notification, currentIndex);
                } else {
                    setClickAction(notification, INDEX_FIRST);
                }
                break;
            // Download grid: the text and link are taken from the first message before installed
            // apps are filtered out, so they remain even if that app is dropped. Images, title and
            // layout come from the filtered copy.
            case NOTIF_DROPDOWN_GRID_DOWNLOAD:
                contentView = new RemoteViews(getPackageName(), R.layout.notification_switch_images_collpose);

                String msgContent = notification.getmMessage().get(INDEX_FIRST).getMsg();
                String delinkUrl = notification.getmMessage().get(INDEX_FIRST).getOpenConfigure();
                NotificationContent newNotification = CommonUtils.filterInstalledApps(getApplicationContext(), notification);
                int msgSize = newNotification.getmMessage().size();
                // If every app in the list is already installed, nothing is left to offer, so the
                // notification is not posted.
                if (msgSize == 0) {
                    canShowNotif = false;
                }
                if (msgSize == 3) {
                    contentViewBig = new RemoteViews(getPackageName(), R.layout.notification_dropdown_images_expand_three);
                } else {
                    contentViewBig = new RemoteViews(getPackageName(), R.layout.notification_dropdown_images_expand);
                }
                setNotifTitle(newNotification);
                if (TextUtils.isEmpty(msgContent)) {
                    contentView.setViewVisibility(R.id.collpose_msg_tv, View.GONE);
                    contentViewBig.setViewVisibility(R.id.expand_desc_content_tv, View.GONE);
                } else {
                    contentView.setTextViewText(R.id.collpose_msg_tv, msgContent);
                    contentViewBig.setTextViewText(R.id.expand_desc_content_tv, msgContent);
                    contentView.setViewVisibility(R.id.collpose_msg_tv, View.VISIBLE);
                    contentViewBig.setViewVisibility(R.id.expand_desc_content_tv, View.VISIBLE);
                }

                setGirdImages(newNotification, true, true);
                // The body opens the first message's link only when some app remains after
                // filtering and the subtype is OPEN_H5_AND_DOWNLOAD.
                if (newNotification.getmMessage().size() > 0 && NotificationContent.NOTIFICATION_SUB_TYPE_ENUM.OPEN_H5_AND_DOWNLOAD.equals(newNotification.getSubType())) {
                    openUriAction(delinkUrl, notification.getNotificationId());
                }
                break;
            // Title layout with one picture: the collapsed and expanded views both show the first
            // image, and the collapsed view gets a dismiss button.
            case NOTIF_TITLE_NORMAL:
                contentView = new RemoteViews(getPackageName(), R.layout.notification_title_pic_and_text);
                contentViewBig = new RemoteViews(getPackageName(), R.layout.notification_dropdown_images_expand);
                setNotifTitle(notification);
                setMessage(notification, INDEX_FIRST, false);
                setTitleImage(notification);
                setClickAction(notification, INDEX_FIRST);
                dismissButtonEvent(notification);
                break;

            // Title layout with up to three collapsed thumbnails. A set title replaces the
            // expanded description; an empty title hides the expanded title block.
            case NOTIF_TITLE_IMAGE:
                contentView = new RemoteViews(getPackageName(), R.layout.notification_title_single_product);

                if (messageListSize == 3) {
                    contentViewBig = new RemoteViews(getPackageName(), R.layout.notification_dropdown_images_expand_three);
                } else {
                    contentViewBig = new RemoteViews(getPackageName(), R.layout.notification_dropdown_images_expand);
                }
                if (TextUtils.isEmpty(notification.getNotifTitle())) {
                    contentViewBig.setViewVisibility(R.id.desc_expand_ll, View.GONE);
                } else {
                    contentViewBig.setTextViewText(R.id.expand_title_tv, notification.getNotifTitle());
                    contentViewBig.setViewVisibility(R.id.expand_desc_content_tv, View.GONE);
                }
                setCollposeImage(notification);
                setGirdImages(notification, false, false);
                setClickAction(notification, INDEX_FIRST);
                dismissButtonEvent(notification);
                break;

            // The mixed title layout filters installed apps like the download grid. An empty first
            // message makes the collapsed text fall back to the notification title. Open or
            // download taps go on the expanded grid and are mirrored into the collapsed
            // thumbnails.
            case NOTIF_TITLE_MIXED:
                contentView = new RemoteViews(getPackageName(), R.layout.notification_title_mult_products);

                String msgTitleContent = notification.getmMessage().get(INDEX_FIRST).getMsg();
                String delinkTitleUrl = notification.getmMessage().get(INDEX_FIRST).getOpenConfigure();
                NotificationContent newTitleNotification = CommonUtils.filterInstalledApps(getApplicationContext(), notification);
                int msgTitleSize = newTitleNotification.getmMessage().size();
                if (msgTitleSize == 0) {
                    canShowNotif = false;
                }
                if (msgTitleSize == 3) {
                    contentViewBig = new RemoteViews(getPackageName(), R.layout.notification_dropdown_images_expand_three);
                } else {
                    contentViewBig = new RemoteViews(getPackageName(), R.layout.notification_dropdown_images_expand);
                }
                setNotifTitle(newTitleNotification);
                if (TextUtils.isEmpty(msgTitleContent)) {
                    contentView.setTextViewText(R.id.collpose_msg_tv, notification.getNotifTitle());
                    contentViewBig.setViewVisibility(R.id.expand_desc_content_tv, View.GONE);
                } else {
                    contentView.setTextViewText(R.id.collpose_msg_tv, msgTitleContent);
                    contentViewBig.setTextViewText(R.id.expand_desc_content_tv, msgTitleContent);
                }

                setGirdImages(newTitleNotification, true, false);
                if (NotificationContent.NOTIFICATION_SUB_TYPE_ENUM.OPEN_H5_AND_DOWNLOAD.equals(newTitleNotification.getSubType())) {
                    openUriAction(delinkTitleUrl, notification.getNotificationId());
                }
                break;

            // Survey grid: the action button is hidden and the survey text shown. A first display
            // (cached false) starts a fresh selection state.
            case NOTIF_DROPDOWN_SURVERY:
                contentView = new RemoteViews(getPackageName(), R.layout.notification_switch_images_collpose);
                if (messageListSize == 3) {
                    contentViewBig = new RemoteViews(getPackageName(), R.layout.notification_dropdown_images_expand_three);
                } else {
                    contentViewBig = new RemoteViews(getPackageName(), R.layout.notification_dropdown_images_expand);
                }
                contentViewBig.setViewVisibility(R.id.button, View.GONE);
                contentViewBig.setViewVisibility(R.id.survery_tv, View.VISIBLE);
                setNotifTitle(notification);
                updateSurveyNotif(notification, currentIndex, !cached);
                break;

        }
        // Applied after the switch so every type shares these settings. Priority 2 is
        // NotificationCompat.PRIORITY_MAX, which matters on versions before O that have no
        // channels. pendingIntent is whatever the helpers last assigned.
        builder.setCustomContentView(contentView)
                .setCustomBigContentView(contentViewBig)
                .setSmallIcon(R.mipmap.notification_app_icon_collpose)
                .setVisibility(NotificationCompat.VISIBILITY_PRIVATE)
                .setContentIntent(pendingIntent)
                .setPriority(2)
                .setGroupSummary(false)
                .setGroup("group")
                .setChannelId(channelId);

    }

    /**
     * Fills up to three collapsed thumbnails from the first three messages. Each slot is shown
     * only when its message and picture exist; slots beyond the list stay as the layout defines
     * them.
     */
    private void setCollposeImage(NotificationContent notification) {
        if (notification.getmMessage().size() > INDEX_FIRST && notification.getmMessage().get(INDEX_FIRST) != null
                && notification.getmMessage().get(INDEX_FIRST).getPic() != null) {
            Bitmap bitmap = CommonUtils.getBitmapByUrl(getApplicationContext(), notification.getmMessage().get(INDEX_FIRST).getPic());
            contentView.setViewVisibility(R.id.first_content_rl, View.VISIBLE);
            contentView.setImageViewBitmap(R.id.first_image, bitmap);
        }

        if (notification.getmMessage().size() > 1 && notification.getmMessage().get(INDEX_SECOND) != null
                && notification.getmMessage().get(INDEX_SECOND).getPic() != null) {
            Bitmap bitmap = CommonUtils.getBitmapByUrl(getApplicationContext(), notification.getmMessage().get(INDEX_SECOND).getPic());
            contentView.setViewVisibility(R.id.second_content_rl, View.VISIBLE);
            contentView.setImageViewBitmap(R.id.second_image, bitmap);
        }
        if (notification.getmMessage().size() > 2 && notification.getmMessage().get(INDEX_THIRD) != null
                && notification.getmMessage().get(INDEX_THIRD).getPic() != null) {
            Bitmap bitmap = CommonUtils.getBitmapByUrl(getApplicationContext(), notification.getmMessage().get(INDEX_THIRD).getPic());
            contentView.setViewVisibility(R.id.third_content_rl, View.VISIBLE);
            contentView.setImageViewBitmap(R.id.third_image, bitmap);
        }
    }

    /**
     * Needs at least one message. The first picture is shown in the collapsed image and in the
     * first expanded grid slot.
     */
    private void setTitleImage(NotificationContent notification) {
        if (notification.getmMessage().get(INDEX_FIRST).getPic() != null) {
            Bitmap bitmap = CommonUtils.getBitmapByUrl(getApplicationContext(), notification.getmMessage().get(INDEX_FIRST).getPic());
            contentView.setImageViewBitmap(R.id.collpose_switch_iv, bitmap);
            contentViewBig.setViewVisibility(R.id.first_content_rl, View.VISIBLE);
            contentViewBig.setImageViewBitmap(R.id.first_image, bitmap);
        }
    }

    /**
     * An empty title leaves the layout's own text in place.
     */
    private void setNotifTitle(NotificationContent notification) {
        if (!TextUtils.isEmpty(notification.getNotifTitle())) {

            contentView.setTextViewText(R.id.collpose_title_tv, notification.getNotifTitle());
            contentViewBig.setTextViewText(R.id.expand_title_tv, notification.getNotifTitle());
        }
    }

    /**
     * Text is drawn only when the message at currentIndex has some. With jumped set (banner), the
     * collapsed view shows that message. Otherwise the collapsed view keeps the first message's
     * text while the expanded view shows the current one, so a grid at index 2 shows message 0
     * collapsed and message 2 expanded.
     */
    private void setMessage(NotificationContent notification, int currentIndex, boolean jumped) {
        if (notification.getmMessage() != null && notification.getmMessage().size() > 0 && !TextUtils.isEmpty(notification.getmMessage().get(currentIndex).getMsg())) {
            String msg = notification.getmMessage().get(currentIndex).getMsg();
            if (jumped) {
                contentView.setTextViewText(R.id.collpose_msg_tv, msg);
            } else {
                contentView.setTextViewText(R.id.collpose_msg_tv, notification.getmMessage().get(INDEX_FIRST).getMsg());
            }
            contentView.setViewVisibility(R.id.collpose_msg_tv, View.VISIBLE);
            contentViewBig.setTextViewText(R.id.expand_desc_content_tv, msg);
            contentViewBig.setViewVisibility(R.id.expand_desc_content_tv, View.VISIBLE);
        } else {
            contentView.setViewVisibility(R.id.collpose_msg_tv, View.GONE);
            contentViewBig.setViewVisibility(R.id.expand_desc_content_tv, View.GONE);
        }

    }

    /**
     * A single message hides the paging arrows. The current message's picture goes into both the
     * collapsed and the expanded image view.
     */
    private void setImages(NotificationContent notification, int currentIndex) {

        if (notification.getmMessage().size() == 1) {
            contentViewBig.setViewVisibility(R.id.prev_layout, View.GONE);
            contentViewBig.setViewVisibility(R.id.next_layout, View.GONE);
        }
        if (notification.getmMessage() != null && notification.getmMessage().get(currentIndex) != null && !TextUtils.isEmpty(notification.getmMessage().get(currentIndex).getPic())) {
            Bitmap bitmap = CommonUtils.getBitmapByUrl(getApplicationContext(), notification.getmMessage().get(currentIndex).getPic());
            contentView.setImageViewBitmap(R.id.collpose_switch_iv, bitmap);
            contentViewBig.setImageViewBitmap(R.id.expand_switch_iv, bitmap);
        }
    }

    /**
     * Makes the body tap open the given link through HandleNotificationService with action "open",
     * replacing any earlier body intent. The detail button is shown in both views.
     */
    private void openUriAction(String Url, int notificationId) {
        Intent intent = new Intent(getApplicationContext(), HandleNotificationService.class);
        intent.setAction("OPEN_URI_ACTION");
        intent.putExtra("openUrl_param", Url);
        intent.putExtra("notification_action_param", "open");
        intent.putExtra("notification_id_param", notificationId);
        pendingIntent = PendingIntent.getService(getApplicationContext(), (int) (System.currentTimeMillis()), intent, PendingIntent.FLAG_UPDATE_CURRENT);
        contentView.setViewVisibility(R.id.detail_btn, View.VISIBLE);
        contentViewBig.setViewVisibility(R.id.detail_btn, View.VISIBLE);
    }

    /**
     * Fills the expanded grid and, when isCollposeImageSetFinished is false, the collapsed
     * thumbnails too. With isDownload, each slot opens its app when installed (after resetMessage)
     * or starts its download. Without it, slots send SELECTED_ACTION, but only when
     * isCollposeImageSetFinished is true. With 2 or 4 messages the third and sixth slots are
     * hidden; with exactly 4, indexes 2 and 3 go to the fourth and fifth slots.
     */
    private void setGirdImages(NotificationContent notification, boolean isDownload, boolean isCollposeImageSetFinished) {
        if (notification.getmMessage() != null && notification.getmMessage().size() > 0) {
            int notificationSize = notification.getmMessage().size();
            if (notificationSize == 2 || notificationSize == 4) {
                contentViewBig.setViewVisibility(R.id.third_content_rl, View.GONE);
                contentViewBig.setViewVisibility(R.id.sixth_content_rl, View.GONE);
            }

            // With isCollposeImageSetFinished true, the collapsed view shows only this first
            // image, in its single switch image view.
            if (notification.getmMessage().get(INDEX_FIRST).getPic() != null) {
                String pic = notification.getmMessage().get(INDEX_FIRST).getPic();
                Bitmap bitmap = CommonUtils.getBitmapByUrl(getApplicationContext(), pic);
                if (isCollposeImageSetFinished) {
                    contentView.setImageViewBitmap(R.id.collpose_switch_iv, bitmap);
                }
                contentViewBig.setImageViewBitmap(R.id.first_image, bitmap);
                contentViewBig.setViewVisibility(R.id.first_content_rl, View.VISIBLE);
                if (isDownload) {
                    if (!isCollposeImageSetFinished) {
                        contentView.setImageViewBitmap(R.id.first_image, bitmap);
                        contentView.setViewVisibility(R.id.first_content_rl, View.VISIBLE);
                    }
                    // A slot without an app package gets an image but no tap action.
                    if (notification.getmMessage().get(INDEX_FIRST).getAppPackage() != null) {
                        String packageName = notification.getmMessage().get(INDEX_FIRST).getAppPackage();
                        if (CommonUtils.isPackageInstalled(getApplicationContext(), packageName)) {
                            resetMessage(notification, INDEX_FIRST, packageName);
                            PendingIntent openPendingIntent = openAppAction(notification.getmMessage().get(INDEX_FIRST).getAppName(), packageName, notification.getNotificationId());
                            if (!isCollposeImageSetFinished) {
                                contentView.setOnClickPendingIntent(R.id.first_content_rl, openPendingIntent);
                                contentView.setImageViewResource(R.id.first_download_iv, R.mipmap.notification_app_open);
                                contentView.setViewVisibility(R.id.first_download_iv, View.VISIBLE);
                            }
                            contentViewBig.setOnClickPendingIntent(R.id.first_content_rl, openPendingIntent);
                            contentViewBig.setImageViewResource(R.id.first_download_iv, R.mipmap.notification_app_open);
                            contentViewBig.setViewVisibility(R.id.first_download_iv, View.VISIBLE);
                        } else {
                            // downloadAction returns null when the message has no download link,
                            // and that null is what the slot receives.
                            PendingIntent pendingIntent = downloadAction(notification, INDEX_FIRST, false, false);
                            if (!isCollposeImageSetFinished) {
                                contentView.setViewVisibility(R.id.first_download_iv, View.VISIBLE);
                                contentView.setOnClickPendingIntent(R.id.first_content_rl, pendingIntent);
                            }
                            contentViewBig.setViewVisibility(R.id.first_download_iv, View.VISIBLE);
                            contentViewBig.setOnClickPendingIntent(R.id.first_content_rl, pendingIntent);
                        }
                    }

                } else {
                    if (isCollposeImageSetFinished) {
                        contentViewBig.setOnClickPendingIntent(R.id.first_content_rl, selectedAction(notification.getNotificationId(), INDEX_FIRST));
                    }
                }
            }

            if (notificationSize > 1 && notification.getmMessage().get(INDEX_SECOND) != null && notification.getmMessage().get(INDEX_SECOND).getPic() != null) {
                String pic = notification.getmMessage().get(INDEX_SECOND).getPic();
                Bitmap bitmap = CommonUtils.getBitmapByUrl(getApplicationContext(), pic);
                contentViewBig.setImageViewBitmap(R.id.second_image, bitmap);
                contentViewBig.setViewVisibility(R.id.second_content_rl, View.VISIBLE);
                if (isDownload) {
                    if (!isCollposeImageSetFinished) {
                        contentView.setImageViewBitmap(R.id.second_image, bitmap);
                        contentView.setViewVisibility(R.id.second_content_rl, View.VISIBLE);
                    }
                    if (notification.getmMessage().get(INDEX_SECOND).getAppPackage() != null) {
                        String packageName = notification.getmMessage().get(INDEX_SECOND).getAppPackage();
                        if (CommonUtils.isPackageInstalled(getApplicationContext(), packageName)) {
                            resetMessage(notification, INDEX_SECOND, packageName);
                            PendingIntent openPendingIntent = openAppAction(notification.getmMessage().get(INDEX_SECOND).getAppName(), packageName, notification.getNotificationId());
                            if (!isCollposeImageSetFinished) {
                                contentView.setOnClickPendingIntent(R.id.second_content_rl, openPendingIntent);
                                contentView.setImageViewResource(R.id.second_download_iv, R.mipmap.notification_app_open);
                                contentView.setViewVisibility(R.id.second_download_iv, View.VISIBLE);
                            }
                            contentViewBig.setOnClickPendingIntent(R.id.second_content_rl, openPendingIntent);
                            contentViewBig.setImageViewResource(R.id.second_download_iv, R.mipmap.notification_app_open);
                            contentViewBig.setViewVisibility(R.id.second_download_iv, View.VISIBLE);
                        } else {
                            PendingIntent pendingIntent = downloadAction(notification, INDEX_SECOND, false, false);
                            if (!isCollposeImageSetFinished) {
                                contentView.setViewVisibility(R.id.second_download_iv, View.VISIBLE);
                                contentView.setOnClickPendingIntent(R.id.second_content_rl, pendingIntent);
                            }
                            contentViewBig.setViewVisibility(R.id.second_download_iv, View.VISIBLE);
                            contentViewBig.setOnClickPendingIntent(R.id.second_content_rl, pendingIntent);
                        }
                    }
                } else {
                    if (isCollposeImageSetFinished) {
                        contentViewBig.setOnClickPendingIntent(R.id.second_content_rl, selectedAction(notification.getNotificationId(), INDEX_SECOND));
                    }
                }
            }
            // With exactly 4 messages the third message moves to the fourth slot, and
            // second_content_ll is made visible with it. Otherwise it fills the third slot and is
            // mirrored in the collapsed view when requested.
            if (notificationSize > 2 && notification.getmMessage().get(INDEX_THIRD) != null && notification.getmMessage().get(INDEX_THIRD).getPic() != null) {
                Bitmap bitmap = CommonUtils.getBitmapByUrl(getApplicationContext(), notification.getmMessage().get(INDEX_THIRD).getPic());
                if (notificationSize == 4) {


                    contentViewBig.setImageViewBitmap(R.id.fourth_image, bitmap);
                    contentViewBig.setViewVisibility(R.id.fourth_content_rl, View.VISIBLE);
                    contentViewBig.setViewVisibility(R.id.second_content_ll, View.VISIBLE);
                    if (isDownload) {
                        if (notification.getmMessage().get(INDEX_THIRD).getAppPackage() != null) {
                            String packageName = notification.getmMessage().get(INDEX_THIRD).getAppPackage();
                            if (CommonUtils.isPackageInstalled(getApplicationContext(), packageName)) {
                                resetMessage(notification, INDEX_THIRD, packageName);
                                PendingIntent openPendingIntent = openAppAction(notification.getmMessage().get(INDEX_THIRD).getAppName(), packageName, notification.getNotificationId());
                                contentViewBig.setOnClickPendingIntent(R.id.fourth_content_rl, openPendingIntent);
                                contentViewBig.setViewVisibility(R.id.fourth_download_iv, View.VISIBLE);
                                contentViewBig.setImageViewResource(R.id.fourth_download_iv, R.mipmap.notification_app_open);
                            } else {
                                PendingIntent openPendingIntent = downloadAction(notification, INDEX_THIRD, false, false);
                                contentViewBig.setViewVisibility(R.id.fourth_download_iv, View.VISIBLE);
                                contentViewBig.setOnClickPendingIntent(R.id.fourth_content_rl, openPendingIntent);
                            }
                        }
                    } else {
                        if (isCollposeImageSetFinished) {
                            contentViewBig.setOnClickPendingIntent(R.id.fourth_content_rl, selectedAction(notification.getNotificationId(), INDEX_THIRD));
                        }
                    }

                } else {
                    contentViewBig.setImageViewBitmap(R.id.third_image, bitmap);
                    contentViewBig.setViewVisibility(R.id.third_content_rl, View.VISIBLE);
                    if (isDownload) {
                        if (!isCollposeImageSetFinished) {
                            contentView.setImageViewBitmap(R.id.third_image, bitmap);
                            contentView.setViewVisibility(R.id.third_content_rl, View.VISIBLE);
                        }
                        if (notification.getmMessage().get(INDEX_THIRD).getAppPackage() != null) {
                            String packageName = notification.getmMessage().get(INDEX_THIRD).getAppPackage();
                            if (CommonUtils.isPackageInstalled(getApplicationContext(), packageName)) {
                                resetMessage(notification, INDEX_THIRD, packageName);
                                PendingIntent openPendingIntent = openAppAction(notification.getmMessage().get(INDEX_THIRD).getAppName(), packageName, notification.getNotificationId());
                                if (!isCollposeImageSetFinished) {
                                    contentView.setOnClickPendingIntent(R.id.third_content_rl, openPendingIntent);
                                    contentView.setViewVisibility(R.id.third_download_iv, View.VISIBLE);
                                    contentView.setImageViewResource(R.id.third_download_iv, R.mipmap.notification_app_open);
                                }
                                contentViewBig.setOnClickPendingIntent(R.id.third_content_rl, openPendingIntent);
                                contentViewBig.setViewVisibility(R.id.third_download_iv, View.VISIBLE);
                                contentViewBig.setImageViewResource(R.id.third_download_iv, R.mipmap.notification_app_open);
                            } else {
                                PendingIntent openPendingIntent = downloadAction(notification, INDEX_THIRD, false, false);
                                if (!isCollposeImageSetFinished) {
                                    contentView.setViewVisibility(R.id.third_download_iv, View.VISIBLE);
                                    contentView.setOnClickPendingIntent(R.id.third_content_rl, openPendingIntent);
                                }
                                contentViewBig.setViewVisibility(R.id.third_download_iv, View.VISIBLE);
                                contentViewBig.setOnClickPendingIntent(R.id.third_content_rl, openPendingIntent);
                            }
                        }
                    } else {
                        if (isCollposeImageSetFinished) {
                            contentViewBig.setOnClickPendingIntent(R.id.third_content_rl, selectedAction(notification.getNotificationId(), INDEX_THIRD));
                        }
                    }
                }
            }
            // The fourth message goes to the fifth slot when there are exactly 4 messages,
            // otherwise to the fourth slot. The collapsed view has no mirror for it.
            if (notificationSize > 3 && notification.getmMessage().get(INDEX_FOURTH) != null && notification.getmMessage().get(INDEX_FOURTH).getPic() != null) {
                String pic = notification.getmMessage().get(INDEX_FOURTH).getPic();
                Bitmap bitmap = CommonUtils.getBitmapByUrl(getApplicationContext(), pic);
                if (notificationSize == 4) {
                    contentViewBig.setImageViewBitmap(R.id.fifth_image, bitmap);
                    contentViewBig.setViewVisibility(R.id.fifth_content_rl, View.VISIBLE);
                    if (isDownload) {
                        if (notification.getmMessage().get(INDEX_FOURTH).getAppPackage() != null) {
                            String packageName = notification.getmMessage().get(INDEX_FOURTH).getAppPackage();
                            if (CommonUtils.isPackageInstalled(getApplicationContext(), packageName)) {
                                resetMessage(notification, INDEX_FOURTH, packageName);
                                PendingIntent openPendingIntent = openAppAction(notification.getmMessage().get(INDEX_FOURTH).getAppName(), packageName, notification.getNotificationId());
                                contentViewBig.setOnClickPendingIntent(R.id.fifth_content_rl, openPendingIntent);
                                contentViewBig.setViewVisibility(R.id.fifth_download_iv, View.VISIBLE);
                                contentViewBig.setImageViewResource(R.id.fifth_download_iv, R.mipmap.notification_app_open);
                            } else {
                                PendingIntent openPendingIntent = downloadAction(notification, INDEX_FOURTH, false, false);
                                contentViewBig.setViewVisibility(R.id.fifth_download_iv, View.VISIBLE);
                                contentViewBig.setOnClickPendingIntent(R.id.fifth_content_rl, openPendingIntent);
                            }
                        }
                    } else {
                        if (isCollposeImageSetFinished) {
                            contentViewBig.setOnClickPendingIntent(R.id.fifth_content_rl, selectedAction(notification.getNotificationId(), INDEX_FOURTH));
                        }
                    }


                } else {
                    contentViewBig.setImageViewBitmap(R.id.fourth_image, bitmap);
                    contentViewBig.setViewVisibility(R.id.fourth_content_rl, View.VISIBLE);
                    contentViewBig.setViewVisibility(R.id.second_content_ll, View.VISIBLE);
                    if (isDownload) {
                        if (notification.getmMessage().get(INDEX_FOURTH).getAppPackage() != null) {
                            String packageName = notification.getmMessage().get(INDEX_FOURTH).getAppPackage();
                            if (CommonUtils.isPackageInstalled(getApplicationContext(), packageName)) {
                                resetMessage(notification, INDEX_FOURTH, packageName);
                                PendingIntent openPendingIntent = openAppAction(notification.getmMessage().get(INDEX_FOURTH).getAppName(), packageName, notification.getNotificationId());
                                contentViewBig.setOnClickPendingIntent(R.id.fourth_content_rl, openPendingIntent);
                                contentViewBig.setViewVisibility(R.id.fourth_download_iv, View.VISIBLE);
                                contentViewBig.setImageViewResource(R.id.fourth_download_iv, R.mipmap.notification_app_open);
                            } else {
                                PendingIntent openPendingIntent = downloadAction(notification, INDEX_FOURTH, false, false);
                                contentViewBig.setViewVisibility(R.id.fourth_download_iv, View.VISIBLE);
                                contentViewBig.setOnClickPendingIntent(R.id.fourth_content_rl, openPendingIntent);
                            }
                        }
                    } else {
                        if (isCollposeImageSetFinished) {
                            contentViewBig.setOnClickPendingIntent(R.id.fourth_content_rl, selectedAction(notification.getNotificationId(), INDEX_FOURTH));
                        }
                    }


                }
            }
            // The fifth message fills the fifth slot. The sixth slot is set INVISIBLE rather than
            // GONE, so it keeps its space even when no sixth message follows.
            if (notificationSize > 4 && notification.getmMessage().get(INDEX_FIFTH) != null && notification.getmMessage().get(INDEX_FIFTH).getPic() != null) {

                Bitmap bitmap = CommonUtils.getBitmapByUrl(getApplicationContext(), notification.getmMessage().get(INDEX_FIFTH).getPic());
                contentViewBig.setImageViewBitmap(R.id.fifth_image, bitmap);
                contentViewBig.setViewVisibility(R.id.fifth_content_rl, View.VISIBLE);
                contentViewBig.setViewVisibility(R.id.sixth_content_rl, View.INVISIBLE);
                if (isDownload) {
                    if (notification.getmMessage().get(INDEX_FIFTH).getAppPackage() != null) {
                        String packageName = notification.getmMessage().get(INDEX_FIFTH).getAppPackage();
                        if (CommonUtils.isPackageInstalled(getApplicationContext(), packageName)) {
                            resetMessage(notification, INDEX_FIFTH, packageName);
                            PendingIntent openPendingIntent = openAppAction(notification.getmMessage().get(INDEX_FIFTH).getAppName(), packageName, notification.getNotificationId());
                            contentViewBig.setOnClickPendingIntent(R.id.fifth_content_rl, openPendingIntent);
                            contentViewBig.setViewVisibility(R.id.fifth_download_iv, View.VISIBLE);
                            contentViewBig.setImageViewResource(R.id.fifth_download_iv, R.mipmap.notification_app_open);
                        } else {
                            PendingIntent openPendingIntent = downloadAction(notification, INDEX_FIFTH, false, false);
                            contentViewBig.setViewVisibility(R.id.fifth_download_iv, View.VISIBLE);
                            contentViewBig.setOnClickPendingIntent(R.id.fifth_content_rl, openPendingIntent);
                        }
                    }
                } else {
                    if (isCollposeImageSetFinished) {
                        contentViewBig.setOnClickPendingIntent(R.id.fifth_content_rl, selectedAction(notification.getNotificationId(), INDEX_FIFTH));
                    }
                }
            }
            // The sixth message fills the last slot; messages past the sixth are not drawn.
            if (notificationSize > 5 && notification.getmMessage().get(INDEX_SIXTH) != null && notification.getmMessage().get(INDEX_SIXTH).getPic() != null) {
                String pic = notification.getmMessage().get(INDEX_SIXTH).getPic();
                Bitmap bitmap = CommonUtils.getBitmapByUrl(getApplicationContext(), pic);
                contentViewBig.setImageViewBitmap(R.id.sixth_image, bitmap);
                contentViewBig.setViewVisibility(R.id.sixth_content_rl, View.VISIBLE);
                if (isDownload) {
                    if (notification.getmMessage().get(INDEX_SIXTH).getAppPackage() != null) {
                        String packageName = notification.getmMessage().get(INDEX_SIXTH).getAppPackage();
                        if (CommonUtils.isPackageInstalled(getApplicationContext(), packageName)) {
                            resetMessage(notification, INDEX_SIXTH, packageName);
                            PendingIntent openPendingIntent = openAppAction(notification.getmMessage().get(INDEX_SIXTH).getAppName(), packageName, notification.getNotificationId());
                            contentViewBig.setOnClickPendingIntent(R.id.sixth_content_rl, openPendingIntent);
                            contentViewBig.setViewVisibility(R.id.sixth_download_iv, View.VISIBLE);
                            contentViewBig.setImageViewResource(R.id.sixth_download_iv, R.mipmap.notification_app_open);
                        } else {
                            PendingIntent openPendingIntent = downloadAction(notification, INDEX_SIXTH, false, false);
                            contentViewBig.setViewVisibility(R.id.sixth_download_iv, View.VISIBLE);
                            contentViewBig.setOnClickPendingIntent(R.id.sixth_content_rl, openPendingIntent);
                        }
                    }
                } else {
                    if (isCollposeImageSetFinished) {
                        contentViewBig.setOnClickPendingIntent(R.id.sixth_content_rl, selectedAction(notification.getNotificationId(), INDEX_SIXTH));
                    }
                }
            }
        }
    }


    /**
     * Sets the body tap for the message at Index by subtype. DOWNLOAD opens an installed app or
     * otherwise makes the body start the download. OPEN_APP opens the package named in
     * openConfigure, with an optional deeplink, and vetoes the notification when that package is
     * not installed or not given. OPEN_H5 and SURVEY open a link. OPEN_H5_AND_DOWNLOAD checks the
     * first message's app before falling back to the link.
     */
    private void setClickAction(NotificationContent notification, int Index) {
        switch (notification.getSubType()) {
            case DOWNLOAD:
                String packageName = notification.getmMessage().get(Index).getAppPackage();
                // An installed app turns the download message into an open message through
                // resetMessage, and the open button is shown instead of the install button.
                if (CommonUtils.isPackageInstalled(getApplicationContext(), packageName)) {
                    resetMessage(notification, Index, packageName);
                    pendingIntent = openAppAction(notification.getmMessage().get(Index).getAppName(), packageName, notification.getNotificationId());
                    contentView.setViewVisibility(R.id.open_btn, View.VISIBLE);
                    contentViewBig.setViewVisibility(R.id.open_btn, View.VISIBLE);
                } else {
                    // With both flags true, the download intent becomes the body tap and the
                    // install button is shown without a tap of its own.
                    downloadAction(notification, Index, true, true);
                }
                break;
            case OPEN_APP:
                if (notification.getmMessage() != null && notification.getmMessage().get(Index) != null && !TextUtils.isEmpty(notification.getmMessage().get(Index).getOpenConfigure())) {
                    packageName = notification.getmMessage().get(Index).getOpenConfigure();
                    String deeplink = notification.getmMessage().get(Index).getDeeplink();
                    if (CommonUtils.isPackageInstalled(getApplicationContext(), packageName)) {
                        Intent intent = new Intent(getApplicationContext(), HandleNotificationService.class);
                        intent.setAction("OPEN_APPLICATION_ACTION");
                        intent.putExtra("packageName_param", packageName);
                        intent.putExtra("notification_appname_param", notification.getmMessage().get(Index).getAppName());
                        intent.putExtra("notification_id_param", notification.getNotificationId());
                        if (!TextUtils.isEmpty(deeplink)) {
                            intent.putExtra("notification_deeplink_param", deeplink);
                        }
                        pendingIntent = PendingIntent.getService(getApplicationContext(), (int) (System.currentTimeMillis()), intent, PendingIntent.FLAG_UPDATE_CURRENT);
                        contentView.setViewVisibility(R.id.open_btn, View.VISIBLE);
                        contentViewBig.setViewVisibility(R.id.open_btn, View.VISIBLE);
                    } else {
                        // Without the target app there is nothing to open, so the notification is
                        // not posted.
                        canShowNotif = false;
                    }
                } else {
                    canShowNotif = false;
                }
                break;
            case OPEN_H5:

                openH5Action(notification, Index, false);

                break;
            // An installed first app makes the body open it, and the break skips the link.
            // Otherwise the install button gets its own download tap and the body opens the link
            // from the message at Index. With no app package at all, only the link is set.
            case OPEN_H5_AND_DOWNLOAD:
                if (notification.getmMessage() != null && notification.getmMessage().get(INDEX_FIRST) != null && !TextUtils.isEmpty(notification.getmMessage().get(INDEX_FIRST).getAppPackage())) {
                    packageName = notification.getmMessage().get(INDEX_FIRST).getAppPackage();
                    if (CommonUtils.isPackageInstalled(getApplicationContext(), packageName)) {
                        resetMessage(notification, INDEX_FIRST, packageName);
                        pendingIntent = openAppAction(notification.getmMessage().get(INDEX_FIRST).getAppName(), packageName, notification.getNotificationId());
                        contentView.setViewVisibility(R.id.open_btn, View.VISIBLE);
                        contentViewBig.setViewVisibility(R.id.open_btn, View.VISIBLE);
                        break;
                    } else {
                        downloadAction(notification, INDEX_FIRST, true, false);
                    }
                }
                openH5Action(notification, Index, false);
                break;
            case SURVEY:
                openH5Action(notification, Index, true);
                break;
        }
    }

    /**
     * Rewrites the message in place so an installed app is treated as an open target:
     * openConfigure becomes the package, and the open click and postback take the download values.
     * The notification object itself changes, so the copy stored by buildNotification on first
     * display keeps these values.
     */
    private void resetMessage(NotificationContent notification, int currentIndex, String packageName) {
        notification.getmMessage().get(currentIndex).setOpenConfigure(packageName);
        notification.getmMessage().get(currentIndex).setOpenClick(notification.getmMessage().get(currentIndex).getDownClick());
        notification.getmMessage().get(currentIndex).setOpenPostback(notification.getmMessage().get(currentIndex).getDownPostback());
    }

    /**
     * Does nothing when the message has no link in openConfigure, leaving any earlier body intent
     * in place. Otherwise the body tap opens the link with action "survey" or "open", and the
     * detail button is shown.
     */
    private void openH5Action(NotificationContent notification, int currentIndex, boolean isSurvey) {
        if (notification.getmMessage() != null && notification.getmMessage().get(currentIndex) != null && !TextUtils.isEmpty(notification.getmMessage().get(currentIndex).getOpenConfigure())) {
            String Url = notification.getmMessage().get(currentIndex).getOpenConfigure();
            Intent intent = new Intent(getApplicationContext(), HandleNotificationService.class);
            intent.setAction("OPEN_URI_ACTION");
            intent.putExtra("openUrl_param", Url);
            if (isSurvey) {
                intent.putExtra("notification_action_param", "survey");
            } else {
                intent.putExtra("notification_action_param", "open");
            }
            intent.putExtra("notification_id_param", notification.getNotificationId());
            pendingIntent = PendingIntent.getService(getApplicationContext(), (int) (System.currentTimeMillis()), intent, PendingIntent.FLAG_UPDATE_CURRENT);
            contentView.setViewVisibility(R.id.detail_btn, View.VISIBLE);
            contentViewBig.setViewVisibility(R.id.detail_btn, View.VISIBLE);
        }
    }

    /**
     * The request code adds the package name's hash to the clock, so two slots built in the same
     * millisecond for different apps get different codes and do not overwrite each other's extras.
     * String.valueOf turns a null package into "null", so the hash cannot fail.
     */
    private PendingIntent openAppAction(String appname, String packageName, int notificationId) {
        Intent intent = new Intent(getApplicationContext(), HandleNotificationService.class);
        intent.setAction("OPEN_APPLICATION_ACTION");
        intent.putExtra("packageName_param", packageName);
        intent.putExtra("notification_appname_param", appname);
        intent.putExtra("notification_id_param", notificationId);

        PendingIntent openPendingIntent = PendingIntent.getService(getApplicationContext(), (int) (System.currentTimeMillis()) + String.valueOf(packageName).hashCode(), intent, PendingIntent.FLAG_UPDATE_CURRENT);
        return openPendingIntent;
    }

    /**
     * Creates the download intent for one message and returns it, or returns null when the message
     * has no download link. setAsPendingIntent makes it the body tap. showDownloadIcon shows the
     * install button, which gets the intent as its own tap only when the body does not already
     * carry it. Adding the index to the request code keeps grid slots built in one millisecond
     * distinct.
     */
    private PendingIntent downloadAction(final NotificationContent notification, final int currentIndex, final boolean showDownloadIcon, boolean setAsPendingIntent) {
        if (notification.getmMessage() != null && notification.getmMessage().get(currentIndex) != null && !TextUtils.isEmpty(notification.getmMessage().get(currentIndex).getDownloadConfigure())) {
            String Url = notification.getmMessage().get(currentIndex).getDownloadConfigure();
            Intent intent = new Intent(getApplicationContext(), HandleNotificationService.class);
            intent.setAction("DOWNLOAD_APK_ACTION");
            intent.putExtra("notification_id_param", notification.getNotificationId());
            intent.putExtra("current_index_param", currentIndex);
            intent.putExtra("notification_download_param", Url);
            PendingIntent installPendeingIntent = PendingIntent.getService(getApplicationContext(), (int) (System.currentTimeMillis()) + currentIndex, intent, PendingIntent.FLAG_UPDATE_CURRENT);
            if (setAsPendingIntent) {
                pendingIntent = installPendeingIntent;
            }
            if (showDownloadIcon) {
                contentView.setViewVisibility(R.id.install_btn, View.VISIBLE);
                contentViewBig.setViewVisibility(R.id.install_btn, View.VISIBLE);
                if (!setAsPendingIntent) {
                    contentView.setOnClickPendingIntent(R.id.install_btn, installPendeingIntent);
                    contentViewBig.setOnClickPendingIntent(R.id.install_btn, installPendeingIntent);
                }
            }

            return installPendeingIntent;
        }
        return null;
    }

    /**
     * Broadcast sent when a grid or survey slot is tapped. It carries SELECTED_ACTION and the
     * current_index_param that the SELECTED_ACTION case of handleNotifAction reads. Adding the
     * index to the request code keeps one slot's intent from overwriting another's extras.
     */
    private PendingIntent selectedAction(int notificaitonId, int currentIndex) {
        Intent intent = new Intent(getApplicationContext(), MyFirebaseMessagingService.NotificationReceiver.class);
        intent.setAction(SELECTED_ACTION);
        intent.putExtra("notification_id_param", notificaitonId);
        intent.putExtra("current_index_param", currentIndex);
        PendingIntent selectedPendingIntent = PendingIntent.getBroadcast(getApplicationContext(), (int) (System.currentTimeMillis()) + currentIndex, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        return selectedPendingIntent;

    }

    /**
     * Wires the banner arrows. One Intent object is reused for both broadcasts with the same
     * request code; the two PendingIntents stay distinct because their actions differ. Both carry
     * the page shown now, so the action can step back or forward from it.
     */
    private void setImagesSwitch(int notificationId, int currentIndex) {
        Intent intent = new Intent(getApplicationContext(), MyFirebaseMessagingService.NotificationReceiver.class);
        intent.setAction(PREV_ACTION);
        intent.putExtra("current_index_param", currentIndex);
        intent.putExtra("notification_id_param", notificationId);

        PendingIntent prevPendingIntent = PendingIntent.getBroadcast(getApplicationContext(), (int) (System.currentTimeMillis()), intent, PendingIntent.FLAG_UPDATE_CURRENT);

        contentViewBig.setOnClickPendingIntent(R.id.prev_layout, prevPendingIntent);

        intent.setAction(NEXT_ACTION);
        intent.putExtra("current_index_param", currentIndex);
        intent.putExtra("notification_id_param", notificationId);

        PendingIntent nextPendingIntent = PendingIntent.getBroadcast(getApplicationContext(), (int) (System.currentTimeMillis()), intent, PendingIntent.FLAG_UPDATE_CURRENT);
        contentViewBig.setOnClickPendingIntent(R.id.next_layout, nextPendingIntent);

    }

    /**
     * Loads every usable URL in order, blocking on each with a 40 second limit, then calls
     * onSuccess on the calling thread. URLs that are null, empty or the text "null" are skipped:
     * for [a, null, "null", b] two images load. An interrupt, failed load or timeout stops the
     * loop and calls onFailed with no reschedule. With no network neither callback runs.
     */
    private void loadImages(List<String> imageUrlList, final CallBackLoadImages callback) {
        if (imageUrlList == null || imageUrlList.size() == 0) {
            jobFinished(mJobParameters, false);
        }
        LogUtil.i(TAG, "loadImages size: " + imageUrlList.size());
        if (NetworkUtils.isInternetConnected(getApplicationContext())){

            try {
                bitmapList.clear();
                for (int i = 0; i < imageUrlList.size(); i++) {
                    String iconUrl = imageUrlList.get(i);
                    LogUtil.i(TAG, "loadImages imageUrl: " + iconUrl);
                    if (iconUrl != null && iconUrl.length() > 0 && !iconUrl.equalsIgnoreCase("null")) {
                        RequestOptions options = new RequestOptions()
                                .centerCrop()
                                .transform(new GlideRoundTransform(getApplicationContext(), 10));
                        // Glide's submit().get() waits for the decoded bitmap, which is why
                        // callers run this method off the main thread. The options crop to fill
                        // and apply GlideRoundTransform with 10.
                        Bitmap bitmap = Glide.with(getApplicationContext()).asBitmap().load(iconUrl).apply(options).submit().get(LOAD_IMAGES_TIME_OUT_MILLI, TimeUnit.MILLISECONDS);
                        bitmapList.add(bitmap);

                    }

                }
                // onSuccess receives the shared bitmapList; the callbacks in this class build from
                // the notification data and do not read the list.
                callback.onSuccess(bitmapList);
            }catch (InterruptedException e){
                e.printStackTrace();
                callback.onFailed(e, false);
            }catch (ExecutionException e){
                e.printStackTrace();
                callback.onFailed(e, false);
            }catch (TimeoutException e){
                e.printStackTrace();
                callback.onFailed(e, false);
            }

        }

    }

    /**
     * Shows the highlight under the selected slot of the expanded grid and hides the rest; a
     * single-item grid gets no highlight. With exactly 4 items, indexes 2 and 3 map to the fourth
     * and fifth highlights, matching where setGirdImages placed those images.
     */
    private void imageSelectedEvent(int currentIndex, final int eventSize) {
        if (eventSize > 1) {

            switch (currentIndex) {
                case INDEX_FIRST:
                    contentViewBig.setViewVisibility(R.id.first_downloaded_linear, View.VISIBLE);
                    contentViewBig.setViewVisibility(R.id.second_downloaded_linear, View.GONE);
                    contentViewBig.setViewVisibility(R.id.third_downloaded_linear, View.GONE);
                    contentViewBig.setViewVisibility(R.id.fourth_downloaded_linear, View.GONE);
                    contentViewBig.setViewVisibility(R.id.fifth_downloaded_linear, View.GONE);
                    contentViewBig.setViewVisibility(R.id.sixth_downloaded_linear, View.GONE);
                    break;
                case INDEX_SECOND:
                    contentViewBig.setViewVisibility(R.id.first_downloaded_linear, View.GONE);
                    contentViewBig.setViewVisibility(R.id.second_downloaded_linear, View.VISIBLE);
                    contentViewBig.setViewVisibility(R.id.third_downloaded_linear, View.GONE);
                    contentViewBig.setViewVisibility(R.id.fourth_downloaded_linear, View.GONE);
                    contentViewBig.setViewVisibility(R.id.fifth_downloaded_linear, View.GONE);
                    contentViewBig.setViewVisibility(R.id.sixth_downloaded_linear, View.GONE);
                    break;
                case INDEX_THIRD:
                    contentViewBig.setViewVisibility(R.id.first_downloaded_linear, View.GONE);
                    contentViewBig.setViewVisibility(R.id.second_downloaded_linear, View.GONE);
                    if (eventSize == 4) {
                        contentViewBig.setViewVisibility(R.id.third_downloaded_linear, View.GONE);
                        contentViewBig.setViewVisibility(R.id.fourth_downloaded_linear, View.VISIBLE);
                    } else {
                        contentViewBig.setViewVisibility(R.id.third_downloaded_linear, View.VISIBLE);
                        contentViewBig.setViewVisibility(R.id.fourth_downloaded_linear, View.GONE);
                    }
                    contentViewBig.setViewVisibility(R.id.fifth_downloaded_linear, View.GONE);
                    contentViewBig.setViewVisibility(R.id.sixth_downloaded_linear, View.GONE);
                    break;
                case INDEX_FOURTH:
                    contentViewBig.setViewVisibility(R.id.first_downloaded_linear, View.GONE);
                    contentViewBig.setViewVisibility(R.id.second_downloaded_linear, View.GONE);
                    contentViewBig.setViewVisibility(R.id.third_downloaded_linear, View.GONE);
                    if (eventSize == 4) {
                        contentViewBig.setViewVisibility(R.id.fourth_downloaded_linear, View.GONE);
                        contentViewBig.setViewVisibility(R.id.fifth_downloaded_linear, View.VISIBLE);
                    } else {
                        contentViewBig.setViewVisibility(R.id.fourth_downloaded_linear, View.VISIBLE);
                        contentViewBig.setViewVisibility(R.id.fifth_downloaded_linear, View.GONE);
                    }
                    contentViewBig.setViewVisibility(R.id.sixth_downloaded_linear, View.GONE);
                    break;
                case INDEX_FIFTH:
                    contentViewBig.setViewVisibility(R.id.first_downloaded_linear, View.GONE);
                    contentViewBig.setViewVisibility(R.id.second_downloaded_linear, View.GONE);
                    contentViewBig.setViewVisibility(R.id.third_downloaded_linear, View.GONE);
                    contentViewBig.setViewVisibility(R.id.fourth_downloaded_linear, View.GONE);
                    contentViewBig.setViewVisibility(R.id.fifth_downloaded_linear, View.VISIBLE);
                    contentViewBig.setViewVisibility(R.id.sixth_downloaded_linear, View.GONE);
                    break;
                case INDEX_SIXTH:
                    contentViewBig.setViewVisibility(R.id.first_downloaded_linear, View.GONE);
                    contentViewBig.setViewVisibility(R.id.second_downloaded_linear, View.GONE);
                    contentViewBig.setViewVisibility(R.id.third_downloaded_linear, View.GONE);
                    contentViewBig.setViewVisibility(R.id.fourth_downloaded_linear, View.GONE);
                    contentViewBig.setViewVisibility(R.id.fifth_downloaded_linear, View.GONE);
                    contentViewBig.setViewVisibility(R.id.sixth_downloaded_linear, View.VISIBLE);
                    break;
            }

        }

    }

    /**
     * Draws a survey grid with a selected or unselected mark on each slot, taken from
     * SurverySelectUtils. Each slot's tap is wired to SELECTED_ACTION and the survey text to
     * SURVEY_ACTION. A new notification first gets a selection state sized to its message count.
     * Slots follow the same placement as setGirdImages, including the shift to the fourth and
     * fifth slots with exactly 4 messages.
     */
    private void updateSurveyNotif(NotificationContent notification, int currentIndex, boolean isNewNotification) {
        if (isNewNotification) {
            SurverySelectUtils.getInstance().initSeletedItem(notification.getNotificationId(), notification.getmMessage().size());
        }
        if (notification.getmMessage() != null) {
            // One select Intent is reused for every slot with a new current_index_param. Each
            // PendingIntent adds the index to the request code, so FLAG_UPDATE_CURRENT does not
            // overwrite the index stored for the previous slot.
            Intent selectIntent = new Intent(getApplicationContext(), MyFirebaseMessagingService.NotificationReceiver.class);
            selectIntent.setAction(SELECTED_ACTION);
            selectIntent.putExtra("notification_id_param", notification.getNotificationId());
            Intent surveyIntent = new Intent(getApplicationContext(), MyFirebaseMessagingService.NotificationReceiver.class);
            surveyIntent.setAction(SURVEY_ACTION);
            surveyIntent.putExtra("notification_id_param", notification.getNotificationId());
            surveyIntent.putExtra("current_index_param", currentIndex);
            PendingIntent surveypendingIntent = PendingIntent.getBroadcast(getApplicationContext(), (int) (System.currentTimeMillis()), surveyIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            contentViewBig.setViewVisibility(R.id.survery_tv, View.VISIBLE);
            contentViewBig.setOnClickPendingIntent(R.id.survery_tv, surveypendingIntent);
            // A null or empty selection array draws every slot as unselected.
            SparseBooleanArray booleanArray = SurverySelectUtils.getInstance().getSelectedItem(notification.getNotificationId());
            if (notification.getmMessage().size() > 0 && notification.getmMessage().get(INDEX_FIRST) != null) {
                int notificationSize = notification.getmMessage().size();
                if (notificationSize == 2 || notificationSize == 4) {
                    contentViewBig.setViewVisibility(R.id.third_content_rl, View.GONE);
                    contentViewBig.setViewVisibility(R.id.sixth_content_rl, View.GONE);
                }
                if (notification.getmMessage().get(INDEX_FIRST).getPic() != null) {
                    Bitmap bitmap = CommonUtils.getBitmapByUrl(getApplicationContext(), notification.getmMessage().get(INDEX_FIRST).getPic());
                    contentView.setImageViewBitmap(R.id.collpose_switch_iv, bitmap);
                    contentViewBig.setImageViewBitmap(R.id.first_image, bitmap);
                    contentViewBig.setViewVisibility(R.id.first_content_rl, View.VISIBLE);
                    if (booleanArray != null && booleanArray.size() > 0 && booleanArray.get(INDEX_FIRST)) {
                        contentViewBig.setImageViewResource(R.id.first_download_iv, R.mipmap.notification_survey_selected);
                    } else {
                        contentViewBig.setImageViewResource(R.id.first_download_iv, R.mipmap.notification_survey_unselectd);
                    }
                    contentViewBig.setViewVisibility(R.id.first_download_iv, View.VISIBLE);

                    selectIntent.putExtra("current_index_param", INDEX_FIRST);
                    PendingIntent selectPendingIntent = PendingIntent.getBroadcast(getApplicationContext(), (int) (System.currentTimeMillis()) + INDEX_FIRST, selectIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                    contentViewBig.setOnClickPendingIntent(R.id.first_content_rl, selectPendingIntent);

                }
                // Unlike setMessage, any non-null text is used here, and the first message's text
                // goes into both views.
                if (notification.getmMessage().get(INDEX_FIRST).getMsg() != null) {
                    contentView.setTextViewText(R.id.collpose_msg_tv, notification.getmMessage().get(INDEX_FIRST).getMsg());
                    contentViewBig.setTextViewText(R.id.expand_desc_content_tv, notification.getmMessage().get(INDEX_FIRST).getMsg());
                } else {
                    contentView.setViewVisibility(R.id.collpose_msg_tv, View.GONE);
                    contentViewBig.setViewVisibility(R.id.expand_desc_content_tv, View.GONE);
                }
            }

            if (notification.getmMessage().size() > 1 && notification.getmMessage().get(INDEX_SECOND) != null && notification.getmMessage().get(INDEX_SECOND).getPic() != null) {
                Bitmap bitmap = CommonUtils.getBitmapByUrl(getApplicationContext(), notification.getmMessage().get(INDEX_SECOND).getPic());
                contentViewBig.setImageViewBitmap(R.id.second_image, bitmap);
                contentViewBig.setViewVisibility(R.id.second_content_rl, View.VISIBLE);
                if (booleanArray != null && booleanArray.size() > 0 && booleanArray.get(INDEX_SECOND)) {
                    contentViewBig.setImageViewResource(R.id.second_download_iv, R.mipmap.notification_survey_selected);
                } else {
                    contentViewBig.setImageViewResource(R.id.second_download_iv, R.mipmap.notification_survey_unselectd);
                }
                contentViewBig.setViewVisibility(R.id.second_download_iv, View.VISIBLE);
                selectIntent.putExtra("current_index_param", INDEX_SECOND);


                PendingIntent selectPendingIntent = PendingIntent.getBroadcast(getApplicationContext(), (int) (System.currentTimeMillis()) + INDEX_SECOND, selectIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                contentViewBig.setOnClickPendingIntent(R.id.second_content_rl, selectPendingIntent);
            }
            if (notification.getmMessage().size() > 2 && notification.getmMessage().get(INDEX_THIRD) != null && notification.getmMessage().get(INDEX_THIRD).getPic() != null) {
                Bitmap bitmap = CommonUtils.getBitmapByUrl(getApplicationContext(), notification.getmMessage().get(INDEX_THIRD).getPic());
                if (notification.getmMessage().size() == 4) {
                    contentViewBig.setImageViewBitmap(R.id.fourth_image, bitmap);
                    contentViewBig.setViewVisibility(R.id.fourth_content_rl, View.VISIBLE);
                    contentViewBig.setViewVisibility(R.id.second_content_ll, View.VISIBLE);
                    if (booleanArray != null && booleanArray.size() > 0 && booleanArray.get(INDEX_THIRD)) {
                        contentViewBig.setImageViewResource(R.id.fourth_download_iv, R.mipmap.notification_survey_selected);
                    } else {
                        contentViewBig.setImageViewResource(R.id.fourth_download_iv, R.mipmap.notification_survey_unselectd);
                    }
                    contentViewBig.setViewVisibility(R.id.fourth_download_iv, View.VISIBLE);
                } else {
                    contentViewBig.setImageViewBitmap(R.id.third_image, bitmap);
                    contentViewBig.setViewVisibility(R.id.third_content_rl, View.VISIBLE);
                    if (booleanArray != null && booleanArray.size() > 0 && booleanArray.get(INDEX_THIRD)) {
                        contentViewBig.setImageViewResource(R.id.third_download_iv, R.mipmap.notification_survey_selected);
                    } else {
                        contentViewBig.setImageViewResource(R.id.third_download_iv, R.mipmap.notification_survey_unselectd);
                    }
                    contentViewBig.setViewVisibility(R.id.third_download_iv, View.VISIBLE);
                }
                selectIntent.putExtra("current_index_param", INDEX_THIRD);
                PendingIntent selectPendingIntent = PendingIntent.getBroadcast(getApplicationContext(), (int) (System.currentTimeMillis()) + INDEX_THIRD, selectIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                if (notification.getmMessage().size() == 4) {
                    contentViewBig.setOnClickPendingIntent(R.id.fourth_content_rl, selectPendingIntent);
                } else {
                    contentViewBig.setOnClickPendingIntent(R.id.third_content_rl, selectPendingIntent);
                }
            }
            if (notification.getmMessage().size() > 3 && notification.getmMessage().get(INDEX_FOURTH) != null && notification.getmMessage().get(INDEX_FOURTH).getPic() != null) {
                Bitmap bitmap = CommonUtils.getBitmapByUrl(getApplicationContext(), notification.getmMessage().get(INDEX_FOURTH).getPic());
                if (notification.getmMessage().size() == 4) {
                    contentViewBig.setImageViewBitmap(R.id.fifth_image, bitmap);
                    contentViewBig.setViewVisibility(R.id.fifth_content_rl, View.VISIBLE);
                    if (booleanArray != null && booleanArray.size() > 0 && booleanArray.get(INDEX_FOURTH)) {
                        contentViewBig.setImageViewResource(R.id.fifth_download_iv, R.mipmap.notification_survey_selected);
                    } else {
                        contentViewBig.setImageViewResource(R.id.fifth_download_iv, R.mipmap.notification_survey_unselectd);
                    }
                    contentViewBig.setViewVisibility(R.id.fifth_download_iv, View.VISIBLE);
                } else {
                    contentViewBig.setImageViewBitmap(R.id.fourth_image, bitmap);
                    contentViewBig.setViewVisibility(R.id.fourth_content_rl, View.VISIBLE);
                    contentViewBig.setViewVisibility(R.id.second_content_ll, View.VISIBLE);
                    if (booleanArray != null && booleanArray.size() > 0 && booleanArray.get(INDEX_FOURTH)) {
                        contentViewBig.setImageViewResource(R.id.fourth_download_iv, R.mipmap.notification_survey_selected);
                    } else {
                        contentViewBig.setImageViewResource(R.id.fourth_download_iv, R.mipmap.notification_survey_unselectd);
                    }
                    contentViewBig.setViewVisibility(R.id.fourth_download_iv, View.VISIBLE);
                }
                selectIntent.putExtra("current_index_param", INDEX_FOURTH);
                PendingIntent selectPendingIntent = PendingIntent.getBroadcast(getApplicationContext(), (int) (System.currentTimeMillis()) + INDEX_FOURTH, selectIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                if (notification.getmMessage().size() == 4) {
                    contentViewBig.setOnClickPendingIntent(R.id.fifth_content_rl, selectPendingIntent);
                } else {
                    contentViewBig.setOnClickPendingIntent(R.id.fourth_content_rl, selectPendingIntent);
                }
            }
            if (notification.getmMessage().size() > 4 && notification.getmMessage().get(INDEX_FIFTH) != null && notification.getmMessage().get(INDEX_FIFTH).getPic() != null) {
                Bitmap bitmap = CommonUtils.getBitmapByUrl(getApplicationContext(), notification.getmMessage().get(INDEX_FIFTH).getPic());
                contentViewBig.setImageViewBitmap(R.id.fifth_image, bitmap);
                contentViewBig.setViewVisibility(R.id.fifth_content_rl, View.VISIBLE);
                contentViewBig.setViewVisibility(R.id.sixth_content_rl, View.INVISIBLE);
                if (booleanArray != null && booleanArray.size() > 0 && booleanArray.get(INDEX_FIFTH)) {
                    contentViewBig.setImageViewResource(R.id.fifth_download_iv, R.mipmap.notification_survey_selected);
                } else {
                    contentViewBig.setImageViewResource(R.id.fifth_download_iv, R.mipmap.notification_survey_unselectd);
                }
                contentViewBig.setViewVisibility(R.id.fifth_download_iv, View.VISIBLE);
                selectIntent.putExtra("current_index_param", INDEX_FIFTH);
                PendingIntent selectPendingIntent = PendingIntent.getBroadcast(getApplicationContext(), (int) (System.currentTimeMillis()) + INDEX_FIFTH, selectIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                contentViewBig.setOnClickPendingIntent(R.id.fifth_content_rl, selectPendingIntent);
            }
            if (notification.getmMessage().size() > 5 && notification.getmMessage().get(INDEX_SIXTH) != null && notification.getmMessage().get(INDEX_SIXTH).getPic() != null) {
                Bitmap bitmap = CommonUtils.getBitmapByUrl(getApplicationContext(), notification.getmMessage().get(INDEX_SIXTH).getPic());
                contentViewBig.setImageViewBitmap(R.id.sixth_image, bitmap);
                contentViewBig.setViewVisibility(R.id.sixth_content_rl, View.VISIBLE);
                if (booleanArray != null && booleanArray.size() > 0 && booleanArray.get(INDEX_SIXTH)) {
                    contentViewBig.setImageViewResource(R.id.sixth_download_iv, R.mipmap.notification_survey_selected);
                } else {
                    contentViewBig.setImageViewResource(R.id.sixth_download_iv, R.mipmap.notification_survey_unselectd);
                }
                contentViewBig.setViewVisibility(R.id.sixth_download_iv, View.VISIBLE);
                selectIntent.putExtra("current_index_param", INDEX_SIXTH);
                PendingIntent selectPendingIntent = PendingIntent.getBroadcast(getApplicationContext(), (int) (System.currentTimeMillis()) + INDEX_SIXTH, selectIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                contentViewBig.setOnClickPendingIntent(R.id.sixth_content_rl, selectPendingIntent);
            }

        }

    }

    /**
     * Joins the ids of the selected messages with commas, in the key order of the sparse array,
     * and drops the trailing comma. Selections at 0 and 2 with ids 11 and 13 give "11,13". With
     * nothing selected the result is empty, which the SURVEY_ACTION case treats as nothing to
     * send.
     */
    private String getSurveyParam(NotificationContent notification) {
        String survParam = "";
        SparseBooleanArray booleanArray = SurverySelectUtils.getInstance().getSelectedItem(notification.getNotificationId());
        for (int i = 0; booleanArray != null && i < booleanArray.size(); i++) {
            if (booleanArray.valueAt(i)) {
                int keyIndex = booleanArray.keyAt(i);
                survParam = survParam + notification.getmMessage().get(keyIndex).getId() + ",";
            }
        }
        if (survParam.endsWith(",")) {
            survParam = survParam.substring(0, survParam.length() - 1);
        }
        return survParam;
    }

    /**
     * Only the collapsed view has the dismiss button. Its tap sends DISMISS_ACTION with the id to
     * HandleNotificationService.
     */
    private void dismissButtonEvent(NotificationContent notification) {
        Intent intent = new Intent(getApplicationContext(), HandleNotificationService.class);
        intent.setAction("DISMISS_ACTION");
        intent.putExtra("notification_id_param", notification.getNotificationId());
        PendingIntent dissmisPendingIntent = PendingIntent.getService(getApplicationContext(), (int) (System.currentTimeMillis()), intent, PendingIntent.FLAG_UPDATE_CURRENT);
        contentView.setOnClickPendingIntent(R.id.dissmiss_btn, dissmisPendingIntent);

    }

    /**
     * Builds a tap intent for HandleNotificationService. A null url gives a cancel action; any
     * other url gives a view action with the url as redirect_url. Both carry the
     * NOTIFICATION_ACTION_GO_TO_PLAYSTORE extra and the id, and the request code comes from the
     * clock.
     */
    public static PendingIntent getPendingIntentUrl(Context context, String url, int notifId){
        Intent intent = new Intent(context, HandleNotificationService.class);

        if (url == null){
            intent.setAction("NOTIFICATION_CANCEL_ACTION");

        }else {
            intent.setAction("NOTIFICATION_ACTION_GO_TO_PLAYSTORE");
            intent.putExtra("notification_action_param", "android.intent.action.VIEW");
            intent.putExtra("redirect_url", url);
        }
        intent.putExtra("NOTIFICATION_ACTION_GO_TO_PLAYSTORE", "NOTIFICATION_ACTION_GO_TO_PLAYSTORE");
        intent.putExtra("notification_id_param", notifId);
        PendingIntent pendingIntent = PendingIntent.getService(context, (int) (System.currentTimeMillis()), intent, PendingIntent.FLAG_UPDATE_CURRENT);
        return pendingIntent;
    }


    /**
     * Called from the main-looper handler, so the blocking image loads move to a new thread. On
     * success the push is built as a first display, so it is stored, tracked and logged like a
     * fresh push. On failure the job is reported finished with the flag loadImages passed.
     */
    private void buildTriggerNotification(final NotificationContent notification) {

        final List<String> imageUrl = new ArrayList<>();
        if (notification.getmMessage() != null && notification.getmMessage().size() > 0) {
            for (int i = 0; i < notification.getmMessage().size(); i++) {
                imageUrl.add(notification.getmMessage().get(i).getPic());
            }
        }

        new Thread(new Runnable() {
            @Override
            public void run() {
                loadImages(imageUrl, new CallBackLoadImages() {
                    @Override
                    public void onSuccess(List<Bitmap> bitmapList) {
                        //Show notification
                            buildNotification(notification, INDEX_FIRST, false);

                    }

                    @Override
                    public void onFailed(Exception e, boolean willReschedule) {
                        LogUtil.d(TAG, "Download failed, job finished");
                        if (e != null && e.getMessage() != null) {
                            LogUtil.d(TAG, e.getMessage());
                            TrackingUtils.getInstance().logException(e);
                        }
                        jobFinished(mJobParameters, willReschedule);
                    }
                });
            }
        }).start();
    }




    /**
     * Logs the reschedule flag and reports the current job finished.
     */
    private void finishNow(boolean needsReschedule) {
        LogUtil.d(TAG, "job finished reschedule=" + needsReschedule);
        jobFinished(mJobParameters, needsReschedule);
    }
}
