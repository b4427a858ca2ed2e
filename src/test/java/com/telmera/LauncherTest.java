/*
 * Drives WikoLauncherExtension under Robolectric from a prepared AppHost and checks what it leaves
 * behind in preferences, the predictive_app.db and notification.db files, dialogs, notifications
 * and view state. launches() counts rows of table_log, and launch() builds the intent a
 * home-screen tap sends. decidedTerms() waits for the background terms decision before the
 * activity is built. Remote configuration and push messages are put into StandIns.push before
 * setup, because the start reads them. Most effects happen on background threads, so assertions
 * poll with AppHost.waitFor.
 */
package com.telmera;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.job.JobParameters;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import com.android.launcher3.AppInfo;
import com.android.launcher3.LauncherState;
import com.android.launcher3.Utilities;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.telmera.firebase.JobScheduleHandler;
import com.telmera.firebase.NewFireBaseManager;
import com.telmera.firebase.PushTest;
import com.telmera.generalsearch.search.SearchSettings;
import com.telmera.settings.Settings;
import com.telmera.start.AppHost;
import com.telmera.start.FcmBackend;
import com.telmera.widget.WeatherManager;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

import standin.StandIns;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/** The launcher from its start: terms, app launches and predictions, all apps, demo units, weather. */
@RunWith(RobolectricTestRunner.class)
public class LauncherTest {

    static long launches(Context context, String where) {
        // Opens the file read-only on each call and closes it again. A null where counts every
        // row, and a non-null where is raw SQL such as "id_app LIKE '%com.example.maps%'".
        try (SQLiteDatabase db = SQLiteDatabase.openDatabase(context.getDatabasePath("predictive_app.db").getPath(), null,
                SQLiteDatabase.OPEN_READONLY)) {
            return DatabaseUtils.queryNumEntries(db, "table_log", where);
        }
    }

    static Intent launch(ComponentName app) {
        // An explicit component with ACTION_MAIN and CATEGORY_LAUNCHER, the same shape a
        // home-screen tap sends, so the launch is logged.
        return new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setComponent(app);
    }

    /** Lets the terms decision, made in the background from the first use of CguStatusDependency, finish. */
    static Context decidedTerms() throws Exception {
        Context context = AppHost.prepare();
        CguStatusDependency.getInstance(context);
        // FIRST_BOOT defaults to true, so the wait ends only once the background decision has
        // written false.
        assertTrue(AppHost.waitFor(() -> !context.getSharedPreferences("CGU_GRAPH_STATUS", 0).getBoolean("FIRST_BOOT", true), 5000));
        // The condition is never true, so this call is a plain 200 ms pause that lets the work
        // after the flag finish.
        AppHost.waitFor(() -> false, 200);
        return context;
    }

    @Test
    public void startUpAsksForTheTermsAndFetchesTheServerTime() throws Exception {
        Context context = decidedTerms();
        WikoLauncherExtension launcher = Robolectric.buildActivity(WikoLauncherExtension.class).setup().get();
        assertNotNull(launcher.getGeneralSearchContainer().getGlobalSearchManager());
        // The default of -1 means "never written", so a positive value shows that the first start
        // stored its time.
        assertTrue(context.getSharedPreferences("Launcher", 0).getLong(WikoLauncherExtension.FIRST_LAUNCH_TIME_SPF, -1) > 0);
        assertTrue(context.getDatabasePath("notification.db").exists());
        // The terms dialog is only looked at after the server time is valid.
        assertTrue(AppHost.waitFor(() -> Settings.isValidServerTime(context), 5000));
        Dialog terms = ShadowDialog.getLatestDialog();
        assertTrue(terms.isShowing());
        ((AlertDialog) terms).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(AppHost.waitFor(() -> Settings.hasLauncherAcceptedCgu(context), 2000));
        assertTrue(Settings.statsEnabledByUser(context, false));
    }

    @Test
    public void theStartAppliesTheRemoteSearchConfiguration() throws Exception {
        Context context = AppHost.prepare();
        StandIns.push.putConfig(context.getPackageName(), new JSONObject()
                .put("web_search_engine", new JSONObject().put("value", "bing"))
                .put("allapp_show_keyboard", new JSONObject().put("value", true))
                .put("search_branch_sdk", new JSONObject().put("value", false)));
        // The switch starts out on, so the false value waited for below can only come from
        // "search_branch_sdk": false in the remote config.
        assertTrue(SearchSettings.isBranchSwitchState(context));
        Robolectric.buildActivity(WikoLauncherExtension.class).setup();
        assertTrue(AppHost.waitFor(() -> !SearchSettings.isBranchSwitchState(context), 5000));
        // "web_search_engine" set to "bing" must leave Google web search off.
        assertFalse(SearchSettings.isGoogleWeb(context));
        assertTrue(Utilities.getPrefs(context).getBoolean("search_allapp_show_keyboard", false));
    }

    @Test
    public void acceptedTermsTakeTheRemoteSamplingBoundaryOfTheAnalytics() throws Exception {
        Context context = decidedTerms();
        StandIns.push.putConfig(context.getPackageName(), new JSONObject()
                .put("report_probability", new JSONObject().put("value", 2500)));
        Robolectric.buildActivity(WikoLauncherExtension.class).setup();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The remote report_probability of 2500 is expected to come back as a ratio of 25, and
        // only after the terms have been accepted above.
        assertTrue(AppHost.waitFor(() -> NewFireBaseManager.getInstance().getRemoteConfigRatio(context) == 25, 5000));
    }

    @Test
    @Config(shadows = FcmBackend.class)
    public void theLaunchersResumeStartsTheDailyJourneyBatch() throws Exception {
        Context context = AppHost.prepare();
        // An app-opening message with no app to open is left out, and the next one is still shown.
        StandIns.push.addJourneyMessage(PushTest.message(402, 1, 2, "INFO", 1));
        StandIns.push.addJourneyMessage(PushTest.message(401, 1, 3, "INFO", 1));
        ActivityController<WikoLauncherExtension> controller = Robolectric.buildActivity(WikoLauncherExtension.class).setup();
        // The first resume fetches the server time, the next starts the journey with the token.
        assertTrue(AppHost.waitFor(() -> Settings.isValidServerTime(context), 5000));
        // The first resume fetches the server time. This second resume, with the time now valid,
        // is the one that starts the journey.
        controller.pause().resume();
        // Runs the job the resume scheduled, instead of waiting for the scheduler.
        AppHost.runPendingJob(context, JobScheduleHandler.PUSH_JOURNEY_NOTIFICATION_SCHEDU_JOB_ID);
        android.app.NotificationManager notifications = context.getSystemService(android.app.NotificationManager.class);
        assertTrue(AppHost.waitFor(() -> org.robolectric.Shadows.shadowOf(notifications).getNotification(401) != null, 15000));
    }

    @Test
    public void aLauncherUpdatedFromAnOldVersionPostsTheUpdateNotice() throws Exception {
        Context context = AppHost.prepare();
        // With FIRST_BOOT already false, the start is treated as an update of an older install
        // rather than a first boot.
        context.getSharedPreferences("CGU_GRAPH_STATUS", 0).edit().putBoolean("FIRST_BOOT", false).commit();
        Robolectric.buildActivity(WikoLauncherExtension.class).setup();
        android.app.NotificationManager notifications = context.getSystemService(android.app.NotificationManager.class);
        // The wait ends when the recorded version becomes 302042. After that, the first posted
        // notification must carry the update title.
        assertTrue(AppHost.waitFor(() -> Settings.getLastVersionInstalled(context) == 302042, 5000));
        assertEquals(context.getString(com.android.launcher3.R.string.wiko_notif_title), org.robolectric.Shadows.shadowOf(notifications)
                .getAllNotifications().get(0).extras.getString(android.app.Notification.EXTRA_TITLE));
    }

    @Test
    public void launchedAppsArePredictedAndForgottenWhenRemoved() throws Exception {
        Context context = AppHost.prepare();
        ComponentName maps = AppHost.installApp("com.example.maps", "Maps");
        AppHost.installApp("com.example.clock", "Clock");
        // Predictions are produced only after suggestions are switched on here.
        Settings.setSuggestedAppEnabled(context, true);
        WikoLauncherExtension launcher = Robolectric.buildActivity(WikoLauncherExtension.class).setup().get();
        // Each of the three launches must succeed and add one log row, which is why the count
        // waited for is 3.
        for (int i = 0; i < 3; i++) assertTrue(launcher.startActivitySafely(null, launch(maps), null));
        String mapsRows = "id_app LIKE '%com.example.maps%'";
        assertTrue(AppHost.waitFor(() -> launches(context, mapsRows) == 3, 5000));
        // The list is copied so that binding and the later removal do not act on the launcher's
        // own list.
        List<AppInfo> all = new ArrayList<>(launcher.getAppsView().getApps().getApps());
        launcher.bindAllApplications(new ArrayList<>(all));
        // tryAndUpdatePredictedApps is retried inside the poll, because the launch rows are scored
        // in the background and one call may come too early.
        assertTrue(AppHost.waitFor(() -> {
            launcher.tryAndUpdatePredictedApps();
            List<AppInfo> predicted = launcher.getAppsView().getApps().getPredictedApps();
            return !predicted.isEmpty() && predicted.get(0).componentName.equals(maps);
        }, 5000));
        ArrayList<AppInfo> removed = new ArrayList<>();
        for (AppInfo app : all) if (app.componentName.equals(maps)) removed.add(app);
        // Removing Maps must delete all three of its log rows.
        launcher.bindAppInfosRemoved(removed);
        assertTrue(AppHost.waitFor(() -> launches(context, mapsRows) == 0, 5000));
    }

    @Test
    public void theDailyScoringJobKeepsTheLastDaysLaunches() throws Exception {
        Context context = AppHost.prepare();
        ComponentName maps = AppHost.installApp("com.example.maps", "Maps");
        Settings.setSuggestedAppEnabled(context, true);
        WikoLauncherExtension launcher = Robolectric.buildActivity(WikoLauncherExtension.class).setup().get();
        launcher.startActivitySafely(null, launch(maps), null);
        assertTrue(AppHost.waitFor(() -> launches(context, null) == 1, 5000));
        try (SQLiteDatabase db = SQLiteDatabase.openDatabase(context.getDatabasePath("predictive_app.db").getPath(), null,
                SQLiteDatabase.OPEN_READWRITE)) {
            // Adds a row dated 2000-01-01 next to the fresh launch. The scoring job must then drop
            // the old row and keep the recent one, leaving 1.
            db.execSQL("INSERT INTO table_log (id_app, timestamp, dayweek) VALUES (?, ?, ?)",
                    new Object[]{"old", "2000-01-01 00:00:00", 1});
        }
        // JobParameters has no public constructor, so it is built by reflection. onStartJob is
        // then called directly on a created service.
        JobParameters params = ReflectionHelpers.callConstructor(JobParameters.class);
        Robolectric.buildService(PredictiveAppsProvider2.DailyScoringUpdate.class).create().get().onStartJob(params);
        assertEquals(0, launches(context, "id_app = 'old'"));
        assertEquals(1, launches(context, null));
    }

    @Test
    public void theOpenAllAppsIntentAndTheSwipeShowAllApps() throws Exception {
        AppHost.prepare();
        ActivityController<WikoLauncherExtension> controller = Robolectric.buildActivity(WikoLauncherExtension.class).setup();
        WikoLauncherExtension launcher = controller.get();
        // A new intent with this action switches the state to ALL_APPS within the same call.
        controller.newIntent(new Intent("com.telmera.slp.OPEN_ALL_APPS"));
        assertEquals(LauncherState.ALL_APPS, launcher.getStateManager().getState());
        // Part way up the swipe the hotseat fades in and the search bar is gone.
        launcher.getAllAppsController().setProgress(0.8f);
        assertEquals(0.5f, launcher.getHotseat().getAlpha(), 0.01f);
        assertEquals(0f, launcher.getAppsView().getSearchView().getAlpha(), 0.01f);
        assertTrue(launcher.getWorkspace().getTranslationY() < 0);
    }

    @Test
    public void aDemoUnitGetsItsIconOnTheWorkspace() throws Exception {
        Context context = AppHost.prepare();
        AppHost.installApp("com.ape.retailmode", "Demo");
        Utilities.getPrefs(context).edit().putBoolean(Settings.SET_DEMO_MODE_ON_WORKSPACE, true).commit();
        WikoLauncherExtension launcher = Robolectric.buildActivity(WikoLauncherExtension.class).setup().get();
        // The flag is consumed on start, so the key is gone afterwards.
        assertFalse(Utilities.getPrefs(context).contains(Settings.SET_DEMO_MODE_ON_WORKSPACE));
        assertTrue(AppHost.waitFor(() -> containsLabel(launcher.getWorkspace(), "Demo"), 3000));
    }

    /**
     * Searches the view tree depth-first and stops at the first TextView whose text has the same
     * characters as label. contentEquals compares characters only, so styled text matches as well.
     */
    static boolean containsLabel(android.view.View view, String label) {
        if (view instanceof android.widget.TextView && label.contentEquals(((android.widget.TextView) view).getText())) return true;
        if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) if (containsLabel(group.getChildAt(i), label)) return true;
        }
        return false;
    }

    @Test
    public void pausePutsTheTermsAwayAndDestroyReleasesImages() throws Exception {
        decidedTerms();
        ActivityController<WikoLauncherExtension> controller = Robolectric.buildActivity(WikoLauncherExtension.class).setup();
        Dialog terms = ShadowDialog.getLatestDialog();
        assertTrue(terms.isShowing());
        controller.pause();
        // Pausing dismisses the terms dialog.
        assertFalse(terms.isShowing());
        controller.stop().destroy();
        // Destroying the activity leaves the shared ImageLoader uninitialized.
        assertFalse(ImageLoader.getInstance().isInited());
    }

    @Test
    public void withoutAWeatherAppTheWeatherIsUnknown() throws Exception {
        Context context = AppHost.prepare();
        // No weather app is installed, so between open and close the reported temperature is the
        // invalid marker.
        WeatherManager weather = WeatherManager.getInstance(context);
        weather.open();
        assertEquals(WeatherManager.INVALID_TEMPERATURE, weather.getWeather().getTemperature());
        weather.close();
    }
}
