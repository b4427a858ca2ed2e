/*
 * Tests the search SDK's local data. start installs two apps, starts the SDK opted in, and waits
 * until its aux store lists both apps. search runs a local search, waits for either callback and
 * requires a result. names flattens the results into app and app/link names. downloadBundle adds
 * one app entry with a link and a hint to StandIns.search and runs the pending bundle job. The
 * tests cover search without a bundle, zero state and hints before and after it, shortcut sync,
 * and recording of clicks and usage.
 */
package io.branch.search;

import android.app.AppOpsManager;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.content.pm.LauncherApps;
import android.content.pm.ShortcutInfo;
import android.os.Process;

import com.telmera.start.AppHost;

import io.branch.search.internal.rawsqlite.BundleUpdateService;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowJobService;
import org.robolectric.shadows.ShadowUsageStatsManager;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import standin.StandIns;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Local data: the installed-app inventory, bundle databases and the searches over both. */
@RunWith(RobolectricTestRunner.class)
public class LocalSearchTest {

    /**
     * Apps installed here exist before the SDK starts, so its first inventory pass can see them.
     */
    static BranchSearchInternal start() throws Exception {
        AppHost.prepare();
        AppHost.installApp("com.example.maps", "Maps");
        AppHost.installApp("com.example.mail", "Mail");
        BranchSearchInternal branch = AppHost.startSearchSdk(BranchConfiguration.BranchTrackingStatus.OPTED_IN);
        SqliteLocalManager local = branch.localInterface.localDataManager;
        // The condition is never true, so this is a fixed 200 ms pause.
        AppHost.waitFor(() -> false, 200);
        // Polls off the test thread every 50 ms for up to 100 tries, about 5 s, until queryCurrent
        // holds at least the two installed apps. The test fails if it never does.
        assertTrue(AppHost.onBackground(() -> {
            for (int i = 0; i < 100 && local.database.getAuxStore().queryCurrent().size() < 2; i++) Thread.sleep(50);
            return local.database.getAuxStore().queryCurrent().size() >= 2;
        }));
        return branch;
    }

    static BranchLocalSearchResult search(BranchSearchInternal branch, String query) throws Exception {
        // Holds whichever callback answers, a result or an error.
        AtomicReference<Object> answer = new AtomicReference<>();
        branch.localSearch(BranchLocalSearchRequest.create(query), new IBranchLocalSearchEvents() {
            @Override
            public void onBranchLocalSearchResult(BranchLocalSearchResult result) {
                answer.set(result);
            }

            @Override
            public void onBranchLocalSearchError(BranchLocalError error) {
                answer.set(error);
            }
        });
        // Waits up to 10 s for an answer; an error fails the next assertion with the error's text
        // as its message.
        assertTrue(AppHost.waitFor(() -> answer.get() != null, 10000));
        assertTrue(String.valueOf(answer.get()), answer.get() instanceof BranchLocalSearchResult);
        return (BranchLocalSearchResult) answer.get();
    }

    static List<String> names(BranchLocalSearchResult result) {
        List<String> names = new ArrayList<>();
        for (BranchLocalAppResult app : result.getResults()) {
            names.add(app.getAppName());
            // Maps with link "Cafes nearby" gives "Maps" and then "Maps/Cafes nearby".
            for (BranchLocalLinkResult link : app.getLinks()) names.add(app.getAppName() + "/" + link.getName());
        }
        return names;
    }

    /**
     * Runs the bundle job that the SDK's start schedules once it has loaded its offline bundle, as
     * the job scheduler would, against the stand-in's bundle of one app with a link and a hint.
     */
    public static void downloadBundle(BranchSearchInternal branch) throws Exception {
        StandIns.search.addEntry(new JSONObject().put("package_name", "com.example.maps").put("app_name", "Maps")
                .put("links", new JSONArray().put(new JSONObject().put("entity_id", "maps-cafe").put("name", "Cafes nearby")
                        .put("description", "Coffee around you").put("url", "https://maps.example/cafes"))));
        StandIns.search.addHint("coffee");
        Context context = branch.getContext();
        // Waits until the SDK marks its bundle offline and schedules the update job, since running
        // earlier would find no pending job.
        assertTrue(AppHost.waitFor(() -> BundlePreferences.getInstance(context).isOfflineBundle()
                && BundleUpdateService.isJobPending(context), 10000));
        ShadowJobService job = shadowOf(AppHost.runPendingJob(context, BundleUpdateService.JOB_ID));
        assertTrue(AppHost.waitFor(job::getIsJobFinished, 20000));
        // A finished job that asks for no reschedule means the bundle download succeeded.
        assertFalse(job.getIsRescheduleNeeded());
    }

    @Test
    public void installedAppsAreSearchedWithoutABundle() throws Exception {
        BranchSearchInternal branch = start();
        // "ma" matches both installed names, and the list must also match this order.
        assertEquals(List.of("Maps", "Mail"), names(search(branch, "ma")));
    }

    @Test
    public void zeroStateAndHintsComeFromTheBundle() throws Exception {
        BranchSearchInternal branch = start();
        AtomicReference<Object> zero = new AtomicReference<>();
        IBranchZeroStateEvents zeroEvents = new IBranchZeroStateEvents() {
            @Override
            public void onBranchZeroStateResult(BranchZeroStateResult result) {
                zero.set(result);
            }

            @Override
            public void onBranchZeroStateError(BranchLocalError error) {
                zero.set(error);
            }
        };
        branch.localZeroState(BranchZeroStateRequest.create(), zeroEvents);
        assertTrue(AppHost.waitFor(() -> zero.get() != null, 5000));
        // Before any bundle is downloaded, zero state answers with an InvalidDB error.
        assertTrue(zero.get() instanceof BranchLocalError.InvalidDB);

        downloadBundle(branch);
        // Clearing the reference makes the wait catch the new answer instead of the earlier error.
        zero.set(null);
        branch.localZeroState(BranchZeroStateRequest.create(), zeroEvents);
        assertTrue(AppHost.waitFor(() -> zero.get() != null, 5000));
        // The first zero-state app is the Maps entry that downloadBundle put into the bundle.
        assertEquals("Maps", ((BranchZeroStateResult) zero.get()).getResults().get(0).getAppName());

        AtomicReference<BranchQueryHintResult> hints = new AtomicReference<>();
        branch.localQueryHint(BranchQueryHintRequest.create(), new IBranchLocalQueryHintEvents() {
            @Override
            public void onBranchQueryHintResult(BranchQueryHintResult result) {
                hints.set(result);
            }

            @Override
            public void onBranchQueryHintError(BranchLocalError error) {
                throw new AssertionError(error);
            }
        });
        assertTrue(AppHost.waitFor(() -> hints.get() != null, 5000));
        // "coffee" is the hint that downloadBundle added.
        assertTrue(hints.get().getHints().toString().contains("coffee"));
    }

    @Test
    public void shortcutsAreSyncedAndFoundWithTheirApp() throws Exception {
        Context context = AppHost.prepare();
        LauncherApps launcherApps = context.getSystemService(LauncherApps.class);
        // LauncherApps answers shortcut queries only for a shortcut host, so the permission is set
        // first.
        shadowOf(launcherApps).setHasShortcutHostPermission(true);
        AppHost.installApp("com.example.maps", "Maps");
        // The shortcut is added before start so that the SDK's first sync can find it.
        shadowOf(launcherApps).addDynamicShortcut(new ShortcutInfo.Builder(context.createPackageContext("com.example.maps", 0), "nav-home")
                .setShortLabel("Navigate home").setActivity(new android.content.ComponentName("com.example.maps", "com.example.maps.MainActivity"))
                .setIntent(new android.content.Intent("view")).build());
        BranchSearchInternal branch = start();
        SqliteLocalManager local = branch.localInterface.localDataManager;
        List<LocalEntity> entities = AppHost.onBackground(() -> {
            // Polls for up to about 5 s until the link store holds the synced shortcut.
            for (int i = 0; i < 100 && local.database.getLinkStore().getAll().isEmpty(); i++) Thread.sleep(50);
            return local.database.getLinkStore().getAll();
        });
        assertEquals("Navigate home", entities.get(0).name);
        // The shortcut id is stored in its Util.encodeId form, not as given.
        assertEquals(Util.encodeId("nav-home"), entities.get(0).hashedShortcutId);
        // The shortcut comes back as a link under its app.
        assertEquals(List.of("Maps", "Maps/Navigate home"), names(search(branch, "maps")));
    }

    @Test
    public void clicksImpressionsAndAppUsageAreRecorded() throws Exception {
        BranchSearchInternal branch = start();
        Context context = branch.getContext();
        BranchLocalAppResult maps = search(branch, "maps").getResults().get(0);
        // open returns null when it succeeds, and it starts the Maps activity, which the next line
        // checks.
        assertNull(maps.open(context));
        assertEquals("com.example.maps", shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getPackageName());

        // Allowing the usage-stats app op lets the SDK read usage events.
        shadowOf(context.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_GET_USAGE_STATS,
                Process.myUid(), context.getPackageName(), AppOpsManager.MODE_ALLOWED);
        ShadowUsageStatsManager usage = shadowOf(context.getSystemService(UsageStatsManager.class));
        usage.addEvent(ShadowUsageStatsManager.EventBuilder.buildEvent().setPackage("com.example.mail")
                .setTimeStamp(System.currentTimeMillis()).setEventType(android.app.usage.UsageEvents.Event.ACTIVITY_RESUMED).build());
        // The short sleep moves the clock past the event's timestamp before the SDK collects
        // usage.
        Thread.sleep(5);
        // The app comes to the foreground, and the SDK collects the usage since its start.
        Robolectric.buildActivity(android.app.Activity.class).setup();

        SqliteLocalManager local = branch.localInterface.localDataManager;
        // Waits up to about 5 s until the click from opening Maps and the usage of Mail are both
        // stored.
        assertTrue(AppHost.onBackground(() -> {
            for (int i = 0; i < 100; i++) {
                if (!local.database.getPrimaryStore().getAppClicks().isEmpty()
                        && !local.database.getSecondaryStore().getAll().isEmpty()) return true;
                Thread.sleep(50);
            }
            return false;
        }));
        assertEquals("com.example.maps", AppHost.onBackground(() -> local.database.getPrimaryStore().getAppClicks().get(0).packageName));
        // The click goes to the primary store and the app usage to the secondary store.
        assertEquals("com.example.mail", AppHost.onBackground(() -> local.database.getSecondaryStore().getAll().get(0).packageName));
    }
}
