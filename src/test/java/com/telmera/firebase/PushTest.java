/*
 * Simulates the push pipeline end to end. message() builds the JSON the push API serves. deliver()
 * stores that JSON in StandIns.push, hands a data-only RemoteMessage to MyFirebaseMessagingService
 * and runs the job it schedules. shown() then waits for the posted notification. tileTaps() reads
 * the click PendingIntents out of the expanded RemoteViews, and tap() sends the button actions
 * through NotificationReceiver and its receive job. The remaining tests work on the
 * DatabaseService singleton, the tracking provider, the tracking hit counter
 * StandIns.search.hits("/track") and the offer download path. A push's JSON must be stored before
 * delivery, because the delivered Bundle carries only its id and headers.
 */
package com.telmera.firebase;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.widget.FrameLayout;

import com.google.firebase.messaging.RemoteMessage;
import com.telmera.start.AppHost;
import com.telmera.start.DeviceDownloads;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;

import java.util.HashSet;
import java.util.Set;


import standin.StandIns;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Pushes: delivered as the FCM host delivers them, shown, tapped, answered, stored and tracked. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PushTest {

    /** The full notification the push API holds for the id. */
    public static JSONObject message(int id, int type, int subType, String channel, int pictures) throws Exception {
        // One sub-message is created for each picture. Sub-message ids are id * 10 + i as strings,
        // so id 202 gives "2020", "2021" and "2022". Each one names com.example.game<i>, which
        // some tests install.
        JSONArray messages = new JSONArray();
        for (int i = 0; i < pictures; i++) {
            messages.put(new JSONObject().put("id", String.valueOf(id * 10 + i)).put("msg", "Offer " + i)
                    .put("pic", StandIns.search.imageUrl(i % 2 == 0 ? "3366cc" : "cc6633"))
                    .put("appName", "Game " + i).put("appPackage", "com.example.game" + i));
        }
        // Every field except id_notif is a string. triggered_condition defaults to "no", and the
        // triggered-push test overrides it.
        return new JSONObject().put("id_notif", id).put("title", "Title " + id).put("channel_id", channel)
                .put("notification_type", String.valueOf(type)).put("sub_type", String.valueOf(subType))
                .put("triggered_condition", "no").put("lockscreen_display", "true")
                .put("redirect_url", "https://offers.example/" + id).put("messages", messages);
    }

    /** The notification as the app keeps it, read from the push API's JSON. */
    static NotificationContent content(JSONObject message) {
        // NotificationContent reads a fastjson object, so the org.json object is round-tripped
        // through its text form.
        return NotificationContent.jsonObjectToString(com.alibaba.fastjson.JSON.parseObject(message.toString()));
    }

    /** Hands the push to the messaging service the way the FCM host does. */
    static void deliver(Context context, JSONObject message) throws Exception {
        // The launcher opens the database before any push arrives.
        DatabaseService.getInstance(context);
        // The Bundle below carries only the id and headers, so the full message must already be
        // available by that id when the job fetches it.
        StandIns.push.putMessage(message.getInt("id_notif"), message);
        Bundle data = new Bundle();
        data.putString("from", context.getString(com.android.launcher3.R.string.gcm_defaultSenderId));
        data.putString("id_notif", String.valueOf(message.getInt("id_notif")));
        data.putString("channel_id", message.getString("channel_id"));
        data.putString("notification_type", message.getString("notification_type"));
        data.putString("lockscreen_display", "true");
        // effective_days is copied only when the message sets it, so most pushes are delivered
        // without it.
        if (message.has("effective_days")) data.putString("effective_days", message.getString("effective_days"));
        // A fresh service is built for each push, and onMessageReceived is called directly, as the
        // FCM host would call it.
        Robolectric.buildService(MyFirebaseMessagingService.class).create().get().onMessageReceived(new RemoteMessage(data));
        // The service only schedules the work; running this job is what fetches and posts the
        // notification.
        AppHost.runPendingJob(context, JobScheduleHandler.PUSH_NOTIFICATION_SCHEDU_JOB_ID);
    }

    static Notification shown(Context context, int id) throws Exception {
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        assertTrue("notification " + id, AppHost.waitFor(() -> shadowOf(manager).getNotification(id) != null, 15000));
        Notification notification = shadowOf(manager).getNotification(id);
        // The notification's channel must exist in the manager, so a push posted on an
        // unregistered channel fails here.
        assertNotNull(manager.getNotificationChannel(notification.getChannelId()));
        return notification;
    }

    @Test
    public void eachPushTypeIsShownOnItsChannel() throws Exception {
        Context context = AppHost.prepare();
        // A number padded with spaces is read as the number.
        deliver(context, message(101, 1, 3, "INFO", 1).put("effective_days", " 0 "));
        Notification text = shown(context, 101);
        assertNotNull(text.contentView);
        deliver(context, message(102, 3, 1, "PROMOTION", 4));
        // Four pictures must give four distinct tile request codes. Duplicate codes would collapse
        // in the set and give fewer.
        assertEquals(4, tileTaps(context, shown(context, 102)).size());
        deliver(context, message(103, 8, 5, "SURVEY", 3));
        assertEquals(3, tileTaps(context, shown(context, 103)).size());
    }

    /**
     * Applies the expanded view as the notification shade does, and answers the request codes of
     * its tiles' taps: one PendingIntent a tile gives one code a tile.
     */
    static Set<Integer> tileTaps(Context context, Notification notification) {
        // The view is applied first so that its reflected action list can be read as the shade
        // would use it.
        notification.bigContentView.apply(context, new FrameLayout(context));
        Set<Integer> codes = new HashSet<>();
        for (Object action : (Iterable<?>) ReflectionHelpers.getField(notification.bigContentView, "mActions")) {
            // Only click responses are kept, and of those only taps whose intent carries
            // SELECTED_ACTION are counted. Other buttons are not tiles.
            if (!action.getClass().getSimpleName().equals("SetOnClickResponse")) continue;
            PendingIntent tap = ReflectionHelpers.getField(ReflectionHelpers.getField(action, "mResponse"), "mPendingIntent");
            if (MyJobService.SELECTED_ACTION.equals(shadowOf(tap).getSavedIntent().getAction())) {
                codes.add(shadowOf(tap).getRequestCode());
            }
        }
        return codes;
    }

    static void tap(Context context, String action, int id, int index) throws Exception {
        // These extras name the notification and the tile index that the receiver reads.
        Intent tap = new Intent(action).putExtra("notification_id_param", id).putExtra("current_index_param", index);
        new MyFirebaseMessagingService.NotificationReceiver().onReceive(context, tap);
        // The receiver only schedules work, so the receive job is run here to carry the tap out.
        AppHost.runPendingJob(context, JobScheduleHandler.PUSH_RECEIVE_SCHEDU_JOB_ID);
    }

    @Test
    public void tapsMoveTheBannerAndAnswerTheSurvey() throws Exception {
        Context context = AppHost.prepare();
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        deliver(context, message(201, 2, 3, "PROMOTION", 3));
        Notification first = shown(context, 201);
        tap(context, "NEXT_ACTION", 201, 0);
        // The tap reposts the banner as a new Notification object, which is why identity rather
        // than equality is compared.
        assertTrue(AppHost.waitFor(() -> shadowOf(manager).getNotification(201) != first, 10000));

        deliver(context, message(202, 8, 5, "SURVEY", 3));
        Notification survey = shown(context, 202);
        // Selects tile 1 of push 202, which getSelectedItem(202).get(1) then reports.
        tap(context, MyJobService.SELECTED_ACTION, 202, 1);
        assertTrue(AppHost.waitFor(() -> SurverySelectUtils.getInstance().getSelectedItem(202).get(1), 5000));
        // The answer is sent from the survey as re-drawn with the choice, as the user sees it.
        assertTrue(AppHost.waitFor(() -> shadowOf(manager).getNotification(202) != survey, 10000));
        tap(context, MyJobService.SURVEY_ACTION, 202, 1);
        assertTrue(AppHost.waitFor(() -> !StandIns.push.surveys.isEmpty(), 10000));
        // The submitted answer carries the id of sub-message 1, which is 202 * 10 + 1 = "2021" as
        // built by message().
        assertEquals("2021", StandIns.push.surveys.get(StandIns.push.surveys.size() - 1).get("id"));
        assertTrue(AppHost.waitFor(() -> shadowOf(manager).getNotification(202) == null, 5000));
    }

    @Test
    public void aStoredPushIsShownWhenAnAppOfItsTypeIsLaunched() throws Exception {
        Context context = AppHost.prepare();
        // triggered_condition "yes" stores the push instead of showing it. The zero wait and
        // frequency, together with a date window that spans the present, let it fire at once when
        // an app of type 7 is launched.
        JSONObject stored = message(301, 1, 3, "RECOMMENDATION", 1).put("triggered_condition", "yes")
                .put("app_type", "7").put("wait_time", "0").put("frequency", "0")
                .put("start_date", "2000-01-01 00:00:00").put("end_date", "2999-01-01 00:00:00");
        deliver(context, stored);
        assertTrue(AppHost.waitFor(() -> DatabaseService.getInstance(context).getPushById(301) != null, 10000));
        App maps = new App();
        maps.setId(9001);
        maps.setAppType(7);
        maps.setPackageName("com.example.maps");
        // Registering Maps as type 7 is what links the launch below to the stored push.
        assertTrue(DatabaseService.getInstance(context).insertApps(java.util.Collections.singletonList(maps)));
        JobScheduleHandler.startTriggeredPushJob(context, "com.example.maps");
        AppHost.runPendingJob(context, JobScheduleHandler.PUSH_CLICK_SCHEDU_JOB_ID);
        shown(context, 301);
    }

    @Test
    public void theDatabaseKeepsNotificationsPushesAndApps() throws Exception {
        Context context = AppHost.prepare();
        DatabaseService db = DatabaseService.getInstance(context);
        // Two pictures give two sub-messages. The update trims them to 1, and the removal reports
        // 1 row.
        NotificationContent notification = content(message(501, 1, 2, "INFO", 2));
        db.insertNotification(notification);
        assertEquals("Title 501", db.getNotificationById(501).getNotifTitle());
        assertEquals(2, db.getNotificationById(501).getmMessage().size());
        notification.setmMessage(notification.getmMessage().subList(0, 1));
        assertTrue(db.updateNotification(notification));
        assertEquals(1, db.getNotificationById(501).getmMessage().size());
        assertEquals(1, db.removeNotificationById(501));
        assertEquals(null, db.getNotificationById(501));
        // The app list is seeded from the asset when the database is created.
        assertEquals(java.util.Collections.singletonList("1"), db.getAppTypeByPackageName("com.whatsapp"));
    }

    @Test
    public void theMonthlyRefreshFetchesNewerAppsAndPurgesEndedPushes() throws Exception {
        Context context = AppHost.prepare();
        DatabaseService db = DatabaseService.getInstance(context);
        assertTrue(AppHost.waitFor(() -> db.getAppTypeLastId() != null, 5000));
        // The entry at the current last id must not be added, while the one at last + 1 is
        // fetched.
        int last = Integer.parseInt(db.getAppTypeLastId());
        StandIns.push.addApp(new JSONObject().put("id", last).put("appType", 5).put("packageName", "com.example.old"));
        StandIns.push.addApp(new JSONObject().put("id", last + 1).put("appType", 5).put("packageName", "com.example.new"));
        // Push 701 ended in 2000 and must be purged. Push 702 runs until 2999 and must survive.
        db.insertPush(content(message(701, 1, 3, "INFO", 1).put("start_date", "2000-01-01 00:00:00")
                .put("end_date", "2000-01-01 00:00:00")));
        db.insertPush(content(message(702, 1, 3, "INFO", 1).put("start_date", "2000-01-01 00:00:00")
                .put("end_date", "2999-01-01 00:00:00")));
        context.getSharedPreferences("Launcher", Context.MODE_PRIVATE).edit().putLong(
                com.telmera.WikoLauncherExtension.GET_APP_INFO_TIME_SPF, System.currentTimeMillis() - 31L * 86400000L).commit();
        Robolectric.buildActivity(com.telmera.WikoLauncherExtension.class).setup();
        assertTrue(AppHost.waitFor(() -> !db.getAppTypeByPackageName("com.example.new").isEmpty(), 10000));
        assertTrue(db.getAppTypeByPackageName("com.example.old").isEmpty());
        assertTrue(AppHost.waitFor(() -> db.getPushById(701) == null, 5000));
        assertNotNull(db.getPushById(702));
    }

    @Test
    public void anOfferedAppIsTrackedWhenInstalledLaunchedAndRemoved() throws Exception {
        Context context = AppHost.prepare();
        JSONObject offer = message(801, 1, 2, "PROMOTION", 1);
        offer.getJSONArray("messages").getJSONObject(0).put("openPostback", StandIns.search.trackUrl("open=801"));
        DatabaseService db = DatabaseService.getInstance(context);
        db.insertNotification(content(offer));
        com.telmera.WikoLauncherExtension launcher = Robolectric.buildActivity(com.telmera.WikoLauncherExtension.class).setup().get();
        android.content.ComponentName game = AppHost.installApp("com.example.game0", "Game");
        // The package-added broadcast is sent by hand, then a short pause lets the receiver update
        // the sub-message status to 13.
        launcher.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.example.game0")));
        AppHost.waitFor(() -> false, 100);
        assertEquals(13, db.getNotificationById(801).getmMessage().get(0).getStatusCode());
        int before = StandIns.search.hits("/track");
        launcher.startActivitySafely(null, new Intent(Intent.ACTION_MAIN).setComponent(game), null);
        // Launching the offered app moves the status to 15 within the same call.
        assertEquals(15, db.getNotificationById(801).getmMessage().get(0).getStatusCode());
        // Running the tracker job sends the open postback, which raises the hit count.
        AppHost.runPendingJob(context, JobScheduleHandler.OFFERTRACKER_SCHEDU_JOB_ID);
        assertTrue(AppHost.waitFor(() -> StandIns.search.hits("/track") > before, 10000));
        launcher.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_REMOVED, Uri.parse("package:com.example.game0")));
        AppHost.waitFor(() -> false, 100);
        // Removing the package deletes the stored offer.
        assertEquals(null, db.getNotificationById(801));
    }

    @Test
    public void theTrackingProviderStoresAndAnswersNotifications() throws Exception {
        Context context = AppHost.prepare();
        android.content.ContentResolver resolver = context.getContentResolver();
        Uri notifications = com.telmera.trackinghit.TrackingHitProvider.CONTENT_URI_NOTIFICATIONS;
        resolver.insert(notifications, content(message(901, 1, 2, "INFO", 1)).toContentValues());
        try (android.database.Cursor row = resolver.query(notifications, null, "id_notif = ?", new String[]{"901"}, null)) {
            assertTrue(row.moveToFirst());
            assertEquals("Title 901", new NotificationContent(row).getNotifTitle());
        }
        // A delete with no selection reports 0 rows. A query on an unknown path under the provider
        // returns null.
        assertEquals(0, resolver.delete(notifications, null, null));
        assertEquals(null, resolver.query(Uri.withAppendedPath(com.telmera.trackinghit.TrackingHitProvider.CONTENT_URI, "other"),
                null, null, null, null));
    }

    @Test
    public void displayAndClickOfAnOfferReachTheirTrackingUrls() throws Exception {
        Context context = AppHost.prepare();
        AppHost.installApp("com.example.game0", "Game");
        JSONObject offer = message(601, 1, 2, "PROMOTION", 1);
        // The display URL is hit by the tracker job after the push is shown. The click URL is hit
        // by clickEngage for the configured package. Together they give two hits.
        offer.getJSONArray("messages").getJSONObject(0).put("openDisplay", StandIns.search.trackUrl("display=601"))
                .put("openConfigure", "com.example.game0").put("openClick", StandIns.search.trackUrl("click=601"));
        int before = StandIns.search.hits("/track");
        deliver(context, offer);
        shown(context, 601);
        // The tracker job is scheduled only after the offer has been shown, so its arrival is
        // waited for before it is run.
        assertTrue(AppHost.waitFor(() -> context.getSystemService(JobScheduler.class)
                .getPendingJob(JobScheduleHandler.OFFERTRACKER_SCHEDU_JOB_ID) != null, 10000));
        AppHost.runPendingJob(context, JobScheduleHandler.OFFERTRACKER_SCHEDU_JOB_ID);
        assertTrue(AppHost.waitFor(() -> StandIns.search.hits("/track") >= before + 1, 10000));
        com.telmera.trackinghit.TrackingHitManager.getInstance(context)
                .clickEngage(context, DatabaseService.getInstance(context).getNotificationById(601), "com.example.game0");
        assertTrue(AppHost.waitFor(() -> StandIns.search.hits("/track") >= before + 2, 10000));
    }

    @Test
    public void theInstalledNoticeOpensTheAppAndCountsTheOfferClick() throws Exception {
        Context context = AppHost.prepare();
        AppHost.installApp("com.example.game0", "Game");
        JSONObject offer = message(602, 1, 2, "PROMOTION", 1);
        offer.getJSONArray("messages").getJSONObject(0).put("openConfigure", "com.example.game0")
                .put("openClick", StandIns.search.trackUrl("click=602"));
        DatabaseService.getInstance(context).insertNotification(content(offer));
        // Posts the app-installed notice for offer 602. Its content intent is then replayed into
        // HandleNotificationService.
        com.telmera.notification.NotificationUtils.setAppHasInstalledNotification(context, "com.example.game0", "602");
        Notification notice = shadowOf(context.getSystemService(NotificationManager.class)).getAllNotifications().get(0);
        int before = StandIns.search.hits("/track");
        Robolectric.buildIntentService(HandleNotificationService.class, shadowOf(notice.contentIntent).getSavedIntent()).handleIntent();
        // Handling the notice must start the installed game and count the offer click.
        assertEquals("com.example.game0", shadowOf(org.robolectric.RuntimeEnvironment.getApplication())
                .getNextStartedActivity().getComponent().getPackageName());
        assertTrue(AppHost.waitFor(() -> StandIns.search.hits("/track") > before, 10000));
    }

    @Test
    @Config(shadows = DeviceDownloads.class)
    public void anOfferedAppIsDownloadedAndInstalled() throws Exception {
        Context context = AppHost.prepare();
        // The item is registered before the download so that the list holds its id for the
        // completion broadcast.
        DownloadListManager.getInstance().addDownloadItem("com.example.game1", "3");
        new DownloadUtils(context).downloadAPK("http://offers.test/game1.apk", "Game", "com.example.game1", "3");
        long id = DownloadListManager.getInstance().getDownloadList().get(0).getDownloadId();
        context.sendBroadcast(new Intent(android.app.DownloadManager.ACTION_DOWNLOAD_COMPLETE)
                .putExtra(android.app.DownloadManager.EXTRA_DOWNLOAD_ID, id));
        // The completion broadcast is followed by a 300 ms pause before the started activity is
        // read.
        AppHost.waitFor(() -> false, 300);
        Intent install = shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertNotNull(install);
        // The install is served through the app's ".provider" authority, and the download list is
        // emptied afterwards.
        assertEquals(context.getPackageName() + ".provider", install.getData().getAuthority());
        assertTrue(DownloadListManager.getInstance().getDownloadList().isEmpty());
    }
}
