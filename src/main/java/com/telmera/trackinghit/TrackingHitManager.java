/*
 * Turns app lifecycle events and notification clicks into status changes on stored notification
 * messages, tracking-URL calls and broadcasts to the package installer. Callers report installs,
 * uninstalls, launches and clicks. Each handler loads the matching NotificationContent from
 * DatabaseService, moves a Message's status code forward and writes the notification back. Clicks
 * set 11, installs set 13 and launches set 15. It then sends an ACTION_HIT broadcast carrying that
 * code. Click handlers also start requests through the shared OfferTracker, whose asynchronous
 * callbacks rewrite the stored click and postback URLs with the returned transaction id, so later
 * postbacks carry it. Every broadcast first checks the launcher CGU flag in Settings.
 */
package com.telmera.trackinghit;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import com.telmera.firebase.DatabaseService;
import com.telmera.firebase.DownloadItem;
import com.telmera.firebase.InstallManager;
import com.telmera.firebase.Message;
import com.telmera.firebase.NotificationContent;
import com.telmera.notification.NotificationUtils;
import com.telmera.settings.Settings;
import com.telmera.utils.LogUtil;
import com.telmera.utils.Utils;
import com.telmera.wikotracking.TrackingUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Process-wide singleton that holds the first Context it was given and one lazily built
 * OfferTracker; all handlers share that state.
 */
public class TrackingHitManager {

    private static final String TAG = TrackingHitManager.class.getSimpleName();
    private static TrackingHitManager instance;
    /**
     * Built on the first getTracker call and reused afterwards, so the Context of that first call
     * is the one the tracker keeps.
     */
    private OfferTracker mTracker;
    /**
     * Context from the first getInstance call. Most methods use it, while appLaunched and the
     * tracking helpers use the Context argument they are passed.
     */
    private Context mContext;

    /**
     * Custom actions sent to the installer package. Each intent is limited to PACKAGE_INSTALLER
     * with setPackage, so only that app's receivers are matched.
     */
    private static final String ACTION_HIT = "com.telmera.intent.action.HIT";
    private static final String ACTION_PACKAGE_LAUNCHED = "com.telmera.intent.action.PACKAGE_LAUNCHED";
    private static final String ACTION_PACKAGE_ADDED = "com.telmera.intent.action.PACKAGE_ADDED";
    private static final String ACTION_PACKAGE_REMOVED = "com.telmera.intent.action.PACKAGE_REMOVED";

    private static final String PACKAGE_INSTALLER = "com.telmera.packageinstaller";

    /**
     * Creates the instance on the first call with that call's Context; the Context passed on any
     * later call is not used.
     */
    public static final TrackingHitManager getInstance(Context context) {
        if (instance == null) {
            instance = new TrackingHitManager(context);
        }
        return instance;
    }

    private TrackingHitManager(Context context) {
        this.mContext = context;
    }

    /**
     * Broadcast hit intent to the package installer if the launcher CGU are accepted
     * @param typeHit: hit type (notification status code)
     * @param notif: notificationContent
     */
    public final void broadcastIntentToDynamicPreload(int typeHit, NotificationContent notif) {
        // Without the accepted-CGU flag nothing is sent, and the caller gets no sign that the hit
        // was dropped.
        if (!Settings.hasLauncherAcceptedCgu(mContext)) {
            return;
        }

        try {
            Intent hitIntent = new Intent(ACTION_HIT);
            // The hit type travels in the data URI, so a typeHit of 13 yields notification:13. The
            // notification's bundle extras are copied into the intent alongside it.
            hitIntent.setData(Uri.parse("notification:" + Integer.toString(typeHit)));
            hitIntent.putExtras(notif.getBundleExtras());
            hitIntent.setPackage(PACKAGE_INSTALLER);
            mContext.sendBroadcast(hitIntent);

            LogUtil.i(TAG, "Broadcast: " + hitIntent.toString());
        } catch (Exception e) {
            TrackingUtils.getInstance().logException(e);
        }
    }

    /**
     * Broadcast remove intent to the package installer if the launcher CGU are accepted
     * @param packageName
     */
    public final void broadcastDynamicPreloadPackageRemoved(String packageName) {
        if (!Settings.hasLauncherAcceptedCgu(mContext)) {
            return;
        }

        try {
            Intent uninstalledIntent = new Intent(ACTION_PACKAGE_REMOVED);
            // Data is a package: URI built from the raw name, so the receiver reads the removed
            // package from the intent data.
            uninstalledIntent.setData(Uri.parse("package:" + packageName));
            uninstalledIntent.setPackage(PACKAGE_INSTALLER);
            mContext.sendBroadcast(uninstalledIntent);

            LogUtil.i(TAG, ": " + uninstalledIntent.toString());
        } catch (Exception e) {
            TrackingUtils.getInstance().logException(e);
        }
    }

    /**
     * Broadcast add intent to the package installer if the launcher CGU are accepted
     * @param packageName
     */
    public final void broadcastDynamicPreloadPackageAdded(String packageName) {
        // Unlike the other broadcasts, the bookkeeping for notification-triggered downloads runs
        // before the CGU check, so it happens even when no broadcast is sent.
        try {
            // Installation triggered by a notification
            List<DownloadItem> downloadItems = InstallManager.getInstance().getNotificationInstallPackageNames();
            // Each pending DownloadItem whose package name matches is removed from InstallManager
            // by its index, and the notification id it carried is recorded against the package
            // through NotificationUtils.
            if (downloadItems != null) {
                for (int i = 0; i < downloadItems.size(); i++) {
                    if (downloadItems.get(i) != null && packageName.equals(downloadItems.get(i).getPackageName())) {
                        String notificationId = downloadItems.get(i).getNotificationId();
                        InstallManager.getInstance().removeInstallPackageNameById(i);
                        // record that the application has been installed via a notification
                        NotificationUtils.setAppHasInstalledNotification(mContext, packageName, notificationId);
                    }
                }
            }

        // From here the flow matches the other broadcasts: the added-package intent is skipped
        // when the CGU flag is not set, but the download bookkeeping above has already run.
        if (!Settings.hasLauncherAcceptedCgu(mContext)) {
            return;
        }

            Intent addedIntent = new Intent(ACTION_PACKAGE_ADDED);
            addedIntent.setData(Uri.parse("package:" + packageName));
            addedIntent.setPackage(PACKAGE_INSTALLER);
            mContext.sendBroadcast(addedIntent);

            LogUtil.i(TAG, "Broadcast: " + addedIntent.toString());
        } catch (Exception e) {
            TrackingUtils.getInstance().logException(e);
        }
    }

    /**
     * Broadcast launched intent to the package installer when an app is launched
     * @param intent: it is the intent that triggered the app being launched
     */
    public void broadcastLaunchAppDynamicPreload(Context context, final Intent intent) {
        // The gate reads the stored Context, while the broadcast itself goes through the context
        // argument.
        if (!Settings.hasLauncherAcceptedCgu(mContext)) {
            return;
        }

        try {
            // The package name is taken from the launch intent through Utils and placed in a
            // package: data URI for the installer.
            String packageToPreload = Utils.getPackageNameFromIntent(intent);

            Intent launchedIntent = new Intent(ACTION_PACKAGE_LAUNCHED);
            // set package before broadcast
            launchedIntent.setPackage(PACKAGE_INSTALLER);
            launchedIntent.setData(Uri.parse("package:" + packageToPreload));
            context.sendBroadcast(launchedIntent);

            LogUtil.i(TAG, "Broadcast: " + launchedIntent.toString());
        } catch (Exception e) {
            TrackingUtils.getInstance().logException(e);
        }
    }

    /**
     * Update updatedNotification in LocalDatabase
     * @param notification
     */
    public final void updateNotificationStatus(NotificationContent notification) {
        // A null notification is ignored. The boolean from DatabaseService is only logged, never
        // returned, so callers cannot tell whether the write succeeded.
        if (notification == null) {
            return;
        }

        boolean ok = DatabaseService.getInstance(mContext).updateNotification(notification);
        LogUtil.d(TAG, "update notif ok ? = " + ok);
    }

    /**
     * Update local database, associated notification message with installed status, broadcast hit
     * @param packageName
     */
    public final void appInstalled(String packageName) {
        if (packageName == null) {
            return;
        }

        // Only one notification is handled per package: the one getNotificationForPackageName
        // returns.
        NotificationContent notif = DatabaseService.getInstance(mContext).getNotificationForPackageName(packageName);

        if (notif == null || notif.getmMessage() == null) {
            return;
        }

        Iterator iter = notif.getmMessage().iterator();
        while (iter.hasNext()) {
            Message currentMessage = (Message) iter.next();

            LogUtil.d(TAG, "appInstalled status code = " + currentMessage.getStatusCode());

            // Messages already at status 13 or higher are skipped, so a repeated install event
            // does not rewrite the status or resend the hit. A message at 11 after a click moves
            // on to 13.
            if (currentMessage.getStatusCode() >= 13) {
                continue;
            }

            // Only the first matching message is updated; the break below ends the scan after one
            // hit.
            if (packageName.equals(currentMessage.getAppPackage())) {
                LogUtil.d(TAG, "Generate Tracking Hit notification id=" + notif.getNotificationId());
                // update currentMessage status to installed
                currentMessage.setStatus(13);

                DatabaseService.getInstance(mContext).updateNotification(notif);

                // broadcast hit
                NotificationContent notifToCallback = new NotificationContent(packageName);
                notifToCallback.setNotificationId(notif.getNotificationId());
                broadcastIntentToDynamicPreload(13, notifToCallback);
                break;
            }
        }
    }

    /**
     * Delete notification in local database, broadcast hit
     * @param packageName
     */
    public final void appUninstall(String packageName) {
        if (packageName == null) {
            return;
        }

        // Unlike appInstalled, every notification tied to the package is handled, each on its own.
        ArrayList<NotificationContent> listNotificationDeleted = DatabaseService.getInstance(mContext).getNotificationsForPackageName(packageName);
        if (listNotificationDeleted == null) {
            return;
        }

        for (NotificationContent notif : listNotificationDeleted) {
            if (notif.getmMessage() == null) {
                // no messages: remove the whole notification
                int nbNotDeleted = DatabaseService.getInstance(mContext).removeNotificationById(notif.getNotificationId());
                LogUtil.d(TAG, "delete notification removed from local database delete=" + nbNotDeleted);
                continue;
            }

            // Messages to drop are gathered first and removed in a second pass, so the message
            // list is not changed while the loop walks it.
            ArrayList<Message> list = new ArrayList<>();

            // Each message for the package sends its own hit with type 16, so a notification with
            // two messages for this package sends two broadcasts. Messages with an empty package
            // name are swept out too, with no hit.
            for (Message m : notif.getmMessage()) {
                if (packageName.equals(m.getAppPackage())) {
                    // delete message from notification
                    list.add(m);

                    // broadcast hit
                    NotificationContent notifToCallback = new NotificationContent(packageName);
                    notifToCallback.setNotificationId(notif.getNotificationId());
                    broadcastIntentToDynamicPreload(16, notifToCallback);
                } else {
                    // delete message with no packageName
                    if (TextUtils.isEmpty(m.getAppPackage())) {
                        list.add(m);
                        continue;
                    }
                }
            }

            for (Message m : list) {
                notif.getmMessage().remove(m);
            }

            // if messages remain, update local database
            if (notif.getmMessage().size() > 0) {
                boolean ok = DatabaseService.getInstance(mContext).updateNotification(notif);
                LogUtil.d(TAG, "update message removed from local database update=" + ok);
            } else { // we remove the notification from local database
                int nbNotDeleted = DatabaseService.getInstance(mContext).removeNotificationById(notif.getNotificationId());
                LogUtil.d(TAG, "delete notification removed from local database delete1=" + nbNotDeleted);
            }
        }
    }

    /**
     * when application has been lauched, retrieve associated notification messages
     * call URL_OPEN_POSTBACK , URL_DOWN_POSTBACK, broadcast hit
     * @param context
     * @param packageName
     */
    public final void appLaunched(Context context, String packageName) {
        if (packageName == null) {
            return;
        }

        // Database access uses the context argument here, not the stored Context.
        NotificationContent notif = DatabaseService.getInstance(context).getNotificationForPackageName(packageName);

        if (notif == null) {
            LogUtil.d(TAG, "appLaunched - notification content is null return ");
            return;
        }

        if (notif.getmMessage() == null) {
            LogUtil.d(TAG, "appLaunched - notification message is null return ");
            return;
        }

        for (Message m : notif.getmMessage()) {
            // verify if packageName has been installed with notification
            if (packageName.equals(m.getAppPackage()) && m.getStatusCode() == 13) {
                LogUtil.d(TAG, "appLaunched notification id=" + notif.getNotificationId() +
                        " - ok for tracking postback url openPostback=" + m.getOpenPostback() + "  downPostback=" + m.getDownPostback());

                // Open and download postbacks are fired as stored, without URL building. By now
                // the click callbacks may have rewritten them with a transaction id.
                if (!TextUtils.isEmpty(m.getOpenPostback())) {
                    getTracker(context).executeURLWithoutBuild(m.getOpenPostback());
                }

                if (!TextUtils.isEmpty(m.getDownPostback())) {
                    getTracker(context).executeURLWithoutBuild(m.getDownPostback());
                }

                // update current message status to launched
                m.setStatus(15);

                DatabaseService.getInstance(context).updateNotification(notif);

                // broadcast hit
                NotificationContent notifToCallback = new NotificationContent(m.getAppPackage());
                notifToCallback.setNotificationId(notif.getNotificationId());
                broadcastIntentToDynamicPreload(15, notifToCallback);

                // The break stops after the first qualifying message, so each launch event moves
                // at most one message to 15.
                break;
            } else {
                LogUtil.d(TAG, "appLaunched - status is not installed ");
            }
        }
    }

    /**
     * when user click on notification or popup, execute openTrackingUrl
     * @param context
     * @param notifiID : notification ID
     * @param openUrl: openConfigurationUrl
     */
    public void clickOpenUriNotif(Context context, int notifiID, String openUrl) {
        // The lookup uses the stored Context, while the tracking call below gets the context
        // argument, and it runs even when notif is null because that helper checks for null
        // itself.
        NotificationContent notif = DatabaseService.getInstance(mContext).getNotificationById(notifiID);
        if (notif != null && notif.getmMessage() != null) {
            Iterator iter = notif.getmMessage().iterator();
            while (iter.hasNext()) {
                Message currentMessage = (Message) iter.next();

                // Only the first message whose open-configure URL equals openUrl is set to 11, and
                // an empty openUrl matches nothing. The notification is written back whether or
                // not a message matched.
                if (!TextUtils.isEmpty(openUrl) && openUrl.equals(currentMessage.getOpenConfigure())) {
                    // update current message status
                    currentMessage.setStatus(11);
                    break;
                }
            }

            updateNotificationStatus(notif);
        }

        // request notification messages from the open configurationUrl we have to tracks
        executeOpenTrackingUrl(context, notif, openUrl);
    }

    /**
     * when user click on a promotion, update status, execute download tracking, broadcast hit
     * @param context
     * @param notif : retrieve from local database
     * @param packageName : package
     */
    public void clickDownloadUriNotif(Context context, NotificationContent notif, String packageName) {
        Message currentMessageSearched = null;

        if (notif == null || notif.getmMessage() == null) {
            return;
        }

        Iterator iter = notif.getmMessage().iterator();
        while (iter.hasNext()) {
            Message currentMessage = (Message) iter.next();

            // Picks the first message for the package whose status is below 11. Messages already
            // clicked or further along are passed over, so a second click on the same offer
            // changes nothing and sends no hit.
            if (!TextUtils.isEmpty(currentMessage.getAppPackage()) && currentMessage.getAppPackage().equals(packageName)) {
                // Do this only once
                if (currentMessage.getStatusCode() >= 11) {
                    continue;
                }

                currentMessageSearched = currentMessage;
                break;
            }
        }

        if (currentMessageSearched != null) {
            // update current message status
            currentMessageSearched.setStatus(11);

            // update updatedNotification in local database
            updateNotificationStatus(notif);

            // request notification messages from the download configurationUrl we have to tracks
            executeDownloadTrackingUrl(context, notif, packageName);

            // broadcast hit
            NotificationContent notifToCallback = new NotificationContent(currentMessageSearched.getAppPackage());
            notifToCallback.setNotificationId(notif.getNotificationId());
            // The hit with type 11 goes out after the database write and once the tracking request
            // has been started. That request finishes later in its callback, which is where the
            // URLs get the transaction id.
            getInstance(context).broadcastIntentToDynamicPreload(11, notifToCallback);
        }
    }

    /**
     * Handles a click that opens an app. It starts open tracking for matching messages, then sends
     * an 11 hit for each message whose open-configure value equals packageName. The open-configure
     * field is compared with a package name, the same comparison executeOpenAppTrackingUrl makes.
     * The helper checks notif for null itself, so it is called before the check below.
     */
    public void clickEngage(Context context, NotificationContent notif, String packageName) {
        // execute open tracking/postback on notification
        executeOpenAppTrackingUrl(context, notif, packageName);

        // broadcast hits
        if (notif == null || notif.getmMessage() == null) {
            return;
        }

        Iterator iter = notif.getmMessage().iterator();
        while (iter.hasNext()) {
            Message currentMessage = (Message) iter.next();

            // Every matching message produces a hit, with no status guard, so repeated engages
            // repeat the hits.
            if (!TextUtils.isEmpty(currentMessage.getOpenConfigure()) && currentMessage.getOpenConfigure().equals(packageName)) {
                NotificationContent notifToCallback = new NotificationContent(currentMessage.getOpenConfigure());
                notifToCallback.setNotificationId(notif.getNotificationId());
                broadcastIntentToDynamicPreload(11, notifToCallback);
            }
        }
    }

    /**
     * call back open tracking url, and prepare open click and open postback with transaction ID
     * @param context
     * @param notif: notification requested
     * @param openUrl: url we want to track
     */
    private final void executeOpenTrackingUrl(final Context context, final NotificationContent notif,
                                              final String openUrl) {
        try {
            if (notif == null || notif.getmMessage() == null) {
                return;
            }

            for (final Message m : notif.getmMessage()) {
                // compare message variable url_open_configure with url we want to track
                if (!TextUtils.isEmpty(openUrl) && openUrl.equals(m.getOpenConfigure())) {
                    LogUtil.d(TAG, "executeOpenTrackingUrl openUrl=" + openUrl + " openClick=" + m.getOpenClick() + " openPostback=" + m.getOpenPostback());

                    // The callback runs when OfferTracker finishes. The shared notif and message
                    // objects are changed there, not in this loop, and the outer catch does not
                    // cover that later code.
                    getTracker(context).executeTrackingURL(m.getOpenClick(), m.getOpenPostback(), new OfferTracker.ICallback() {
                        @Override
                        public void onResult(final String transactionId, final boolean trackingResult, final Exception e) {
                            LogUtil.d(TAG, "executeOpenTrackingUrl transactionId = " + transactionId + " isFinished = " + trackingResult);

                            // On success both the click URL and the open postback are rebuilt with
                            // the transaction id through preparePostbackURL. The prepared click
                            // URL also replaces the open-configure value, so a later
                            // clickOpenUriNotif must pass that prepared URL to match this message.
                            if (transactionId != null && trackingResult) {
                                // prepare openClick within transaction id
                                String preparedOpenClick = getTracker(context).preparePostbackURL(m.getOpenClick(), transactionId);
                                // save prepared openClick as open configure and open click
                                m.setOpenConfigure(preparedOpenClick);

                                m.setOpenClick(preparedOpenClick);
                                LogUtil.d(TAG, "executeOpenTrackingUrl prepare openClick= " + m.getOpenClick());

                                // prepare open postback within transaction id
                                String preparedOpenPostback = getTracker(context).preparePostbackURL(m.getOpenPostback(), transactionId);
                                // save prepared open postback
                                m.setOpenPostback(preparedOpenPostback);
                                LogUtil.d(TAG, "executeOpenTrackingUrl prepare openPost= " + m.getOpenPostback());
                            }

                            // The notification is saved whether or not tracking succeeded, unlike
                            // the download callback, which saves only on success.
                            DatabaseService.getInstance(context).updateNotification(notif);

                        }
                    });
                }
            }
        } catch (Exception e) {
            TrackingUtils.getInstance().logException(e);
        }
    }

    /**
     * call back download tracking url with post back
     * @param context
     * @param notif: notification clicked
     * @param packageName: packageName to track
     */
    private final void executeDownloadTrackingUrl(final Context context, final NotificationContent notif, final String packageName) {
        try {
            if (notif == null || notif.getmMessage() == null) {
                return;
            }

            for (final Message m : notif.getmMessage()) {
                // An empty packageName matches nothing. Every message for the package starts its
                // own download tracking request.
                if (!TextUtils.isEmpty(packageName) && packageName.equals(m.getAppPackage())) {
                    LogUtil.d(TAG, "executeDownloadTrackingUrl packageName=" + packageName + " downClick=" + m.getDownClick() + " downPostback=" + m.getDownPostback());

                    getTracker(context).executeTrackingURL(m.getDownClick(), m.getDownPostback(), new OfferTracker.ICallback() {
                        @Override
                        public void onResult(String transactionId, boolean trackingResult, Exception e) {
                            LogUtil.d(TAG, "executeDownloadTrackingUrl transactionId = " + transactionId + " isFinished = " + trackingResult);

                            // On success the rewritten downPostback is what appLaunched later
                            // fires when the app starts with the message at status 13. On failure
                            // the stored URLs stay as they were and nothing is saved.
                            if (transactionId != null && trackingResult) {
                                // prepare down click with transaction id
                                String preparedDownClick = getTracker(context).preparePostbackURL(m.getDownClick(), transactionId);

                                // save prepared down click
                                m.setDownClick(preparedDownClick);
                                LogUtil.d(TAG, "executeDownloadTrackingUrl prepare downClick= " + m.getDownClick());

                                // prepare down postback with transaction id
                                String preparedDownPostback = getTracker(context).preparePostbackURL(m.getDownPostback(), transactionId);

                                // save prepared down postback
                                m.setDownPostback(preparedDownPostback);
                                LogUtil.d(TAG, "executeDownloadTrackingUrl prepare downPost= " + m.getDownPostback());

                                DatabaseService.getInstance(context).updateNotification(notif);
                            }
                        }
                    });
                }
            }
        } catch (Exception e) {
            TrackingUtils.getInstance().logException(e);
        }
    }

    /**
     * Execution of tracking and postback for OPEN POSTBACK
     */
    private void executeOpenAppTrackingUrl(final Context context, final NotificationContent notif, final String packageName) {
        try {
            if (notif == null || notif.getmMessage() == null) {
                return;
            }
            for (final Message m : notif.getmMessage()) {
                // Matches the open-configure field against packageName, as clickEngage does, and
                // an empty packageName matches nothing.
                if (!TextUtils.isEmpty(packageName) && packageName.equals(m.getOpenConfigure())) {
                    LogUtil.d(TAG, "executeOpenAppTrackingUrl packageName=" + packageName + " openClick=" + m.getOpenClick() + " openPostback=" + m.getOpenPostback());
                    String trackingUrl = m.getOpenClick();
                    String postBackUrl =  m.getOpenPostback();
                    // execute tracking url
                    getTracker(context).executeTrackingURL(trackingUrl, postBackUrl, new OfferTracker.ICallback() {
                        @Override
                        public void onResult(String transactionId, boolean trackingResult, Exception e) {
                            LogUtil.d(TAG, "executeOpenAppTrackingUrl transactionId = " + transactionId + " isFinished = " + trackingResult);
                            if (transactionId != null && trackingResult) {
                                String preparedOpenClick = getTracker(context).preparePostbackURL(m.getOpenClick(), transactionId);
                                m.setOpenClick(preparedOpenClick);
                                LogUtil.d(TAG, "executeOpenAppTrackingUrl prepare openClick= " + m.getOpenClick());

                                String preparedOpenPostback = getTracker(context).preparePostbackURL(m.getOpenPostback(), transactionId);
                                m.setOpenPostback(preparedOpenPostback);
                                LogUtil.d(TAG, "executeOpenAppTrackingUrl prepare openPost= " + m.getOpenPostback());
                            }
                            // This runs on success and on failure. If the message is below status
                            // 15, the open postback fires at once, the status jumps to 15 and a 15
                            // hit is sent. Since appLaunched needs status 13, its postbacks are
                            // then skipped for this message.
                            try{
                                if (m.getStatusCode() < 15){
                                    LogUtil.d(TAG, "executeOpenAppTrackingUrl openPostback=" + m.getOpenPostback() + " downPostback=" + m.getDownPostback());
                                    // On failure this fires the open postback as it was stored
                                    // before the callback, without a transaction id.
                                    getTracker(context).executeURLWithoutBuild(m.getOpenPostback());

                                    // update current message status to launched
                                    m.setStatus(15);
                                    DatabaseService.getInstance(context).updateNotification(notif);

                                    // The hit is built from the open-configure value rather than
                                    // the app package, and is sent only when that value is
                                    // non-empty.
                                    if (!TextUtils.isEmpty(m.getOpenConfigure())){
                                        NotificationContent notifToCallback = new NotificationContent(m.getOpenConfigure());
                                        notifToCallback.setNotificationId(notif.getNotificationId());
                                        TrackingHitManager.getInstance(context).broadcastIntentToDynamicPreload(15, notifToCallback);
                                    }
                                }
                            }catch(Exception e2){
                                LogUtil.e(TAG, e2.getLocalizedMessage());
                                TrackingUtils.getInstance().logException(e2);
                            }
                        }
                    });
                }
            }
        } catch (Exception e) {
            TrackingUtils.getInstance().logException(e);
        }
    }

    /**
     * used for Display tracking. this function is for getting gaid
     * @param ctx : context
     * @param listener : called with the result once the display urls are executed
     */
    public void printDisplay(final Context ctx, NotificationContent notif, final OfferTracker.GeneralCallback listener){
        // urlInjectGaid hands back a notification through its own callback. The display URLs are
        // read from that returned notification, which is also the one saved.
        getTracker(ctx).urlInjectGaid(notif, new OfferTracker.NotifCallback(){
            @Override
            public void onResult(NotificationContent notif, Exception e){
                if(e == null){
                    // Collects open and download display URLs from every message, skipping empty
                    // ones, and executes them in one batch. With no messages an empty list is
                    // passed.
                    ArrayList<String> displayUrls = new ArrayList<String>();
                    if (notif.getmMessage() != null)
                    for (Message m : notif.getmMessage()){
                        LogUtil.i(TAG, "openDisplay=" + m.getOpenDisplay()
                                + " downDisplay=" + m.getDownDisplay());
                        if (!TextUtils.isEmpty(m.getOpenDisplay())){
                            displayUrls.add(m.getOpenDisplay());
                        }
                        if (!TextUtils.isEmpty(m.getDownDisplay())){
                            displayUrls.add(m.getDownDisplay());
                        }
                    }
                    getTracker(mContext).executeURLSWithoutBuild(displayUrls);
                    DatabaseService.getInstance(ctx).updateNotification(notif);
                }
                // The listener is called on success and on failure, with the exception or null. On
                // failure no URL is executed and nothing is saved.
                listener.onResult(e);
            }
        });
    }

    /**
     * Builds the shared OfferTracker from the first Context supplied and returns that same tracker
     * afterwards. The Context passed on later calls is not used, so every caller shares one
     * tracker.
     */
    public final OfferTracker getTracker(Context context) {
        if (mTracker == null) {
            mTracker = new OfferTracker(context);
        }
        return mTracker;
    }

}
