package io.branch.search;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import com.telmera.WikoLauncherExtension;
import com.telmera.start.AppHost;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowJobService;

import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import standin.SearchServer;
import standin.StandIns;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The SDK's network paths, against the search service's stand-in. */
@RunWith(RobolectricTestRunner.class)
public class SearchNetworkTest {

    static BranchSearchInternal start() throws Exception {
        BranchSearchInternal branch = AppHost.startSearchSdk(BranchConfiguration.BranchTrackingStatus.OPTED_IN);
        StandIns.search.addEntry(new JSONObject().put("package_name", "com.example.music").put("app_name", "Music")
                .put("links", new JSONArray().put(new JSONObject().put("entity_id", "music-jazz").put("name", "Jazz radio")
                        .put("description", "Live jazz").put("url", "https://music.example/jazz")
                        .put("image_url", StandIns.search.imageUrl("cc3333")))));
        return branch;
    }

    /**
     * Both callbacks write to the same reference, so whichever fires first ends the wait; an error
     * answer then fails the instanceof check below instead of returning.
     */
    static BranchSearchResult remoteSearch(BranchSearchInternal branch, String query) throws Exception {
        AtomicReference<Object> answer = new AtomicReference<>();
        branch.query(BranchSearchRequest.create(query), new IBranchSearchEvents() {
            @Override
            public void onBranchSearchResult(BranchSearchResult result) {
                answer.set(result);
            }

            @Override
            public void onBranchSearchError(BranchSearchError error) {
                answer.set(error);
            }
        });
        // Fails when neither callback has fired within 10000 ms.
        assertTrue(AppHost.waitFor(() -> answer.get() != null, 10000));
        // String.valueOf puts the error's own text into the failure message when the answer is a
        // BranchSearchError.
        assertTrue(String.valueOf(answer.get()), answer.get() instanceof BranchSearchResult);
        return (BranchSearchResult) answer.get();
    }

    @Test
    public void remoteSearchAndZeroStateCarryTheServiceResults() throws Exception {
        BranchSearchInternal branch = start();
        BranchAppResult music = remoteSearch(branch, "jazz").getResults().get(0);
        assertEquals("Music", music.getAppName());
        assertEquals("Jazz radio", music.getLinks().get(0).getName());
        // Each link points back to the app result that holds it, so the first link's parent must
        // equal the app it came from.
        assertEquals(music, music.getLinks().get(0).getParentAppGroup());

        AtomicReference<BranchRemoteZeroStateResult> zero = new AtomicReference<>();
        // An error never sets zero, so the wait below still fails even if the AssertionError
        // thrown in the error callback does not reach the test thread.
        branch.remoteZeroState(BranchZeroStateRequest.create(), new IBranchRemoteZeroStateEvents() {
            @Override
            public void onBranchZeroStateResult(BranchRemoteZeroStateResult result) {
                zero.set(result);
            }

            @Override
            public void onBranchZeroStateError(BranchSearchError error) {
                throw new AssertionError(error.getErrorMsg());
            }
        });
        assertTrue(AppHost.waitFor(() -> zero.get() != null, 10000));
        // Only checks that zero state returned something, not which entries.
        assertFalse(zero.get().getResults().isEmpty());
    }

    @Test
    public void autoSuggestionsCompleteTheQuery() throws Exception {
        BranchSearchInternal branch = start();
        AtomicReference<BranchAutoSuggestResult> result = new AtomicReference<>();
        // The prefix "ja" is expected to complete to the link name "Jazz radio" that start()
        // added.
        branch.autoSuggest(BranchAutoSuggestRequest.create("ja"), new IBranchAutoSuggestEvents() {
            @Override
            public void onBranchAutoSuggestResult(BranchAutoSuggestResult suggestions) {
                result.set(suggestions);
            }

            @Override
            public void onBranchAutoSuggestError(BranchSearchError error) {
                throw new AssertionError(error.getErrorMsg());
            }
        });
        assertTrue(AppHost.waitFor(() -> result.get() != null, 10000));
        assertEquals("Jazz radio", result.get().getSuggestions().get(0).getQuery());
    }

    @Test
    public void clicksAndImpressionsReachTheirUrls() throws Exception {
        BranchSearchInternal branch = start();
        BranchLinkResult jazz = remoteSearch(branch, "jazz").getResults().get(0).getLinks().get(0);
        int before = StandIns.search.hits("/track");
        // Opening the link and tracking its impression URL each count as one /track hit, hence
        // before + 2 below; the check uses >= so extra hits do not fail it.
        jazz.open(branch.getContext());
        branch.trackMessage(jazz.getImpressionUrl());
        assertTrue(AppHost.waitFor(() -> StandIns.search.hits("/track") >= before + 2, 10000));
        // Opening the link also starts an activity for its URL, which Robolectric records as the
        // next started activity.
        assertEquals("https://music.example/jazz",
                shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).getNextStartedActivity().getDataString());
    }

    @Test
    public void analyticsAreUploadedWhenTheLauncherGoesToTheBackgroundWithRetry() throws Exception {
        BranchSearchInternal branch = start();
        // setup() takes the launcher through create, start and resume, so that pause().stop()
        // below can move it to the background.
        ActivityController<WikoLauncherExtension> launcher = Robolectric.buildActivity(WikoLauncherExtension.class).setup();
        BranchLinkResult jazz = remoteSearch(branch, "jazz").getResults().get(0).getLinks().get(0);
        // Logs an event for the jazz link, whose entity id "music-jazz" must appear in the upload.
        branch.logEntity(jazz, "test_click");
        int uploads = StandIns.search.analytics.size();
        int before = StandIns.search.hits("/v1/analytics");
        StandIns.search.analyticsFailures.set(1);
        launcher.pause().stop();
        // A longer wait than the others, to leave time for the failed try and the retry.
        assertTrue(AppHost.waitFor(() -> StandIns.search.analytics.size() > uploads, 15000));
        assertEquals(before + 2, StandIns.search.hits("/v1/analytics"));
        // The first new upload sits at index uploads, the list's old size.
        assertTrue(StandIns.search.analytics.get(uploads).toString().contains("music-jazz"));
    }

    @Test
    public void bundleJobDownloadsWhatTheNextLocalSearchUses() throws Exception {
        // Uses LocalSearchTest's setup and bundle download rather than start(), so the remote
        // "Music" entry is not added here.
        BranchSearchInternal branch = LocalSearchTest.start();
        LocalSearchTest.downloadBundle(branch);
        RawSQLiteDb db = branch.localInterface.rawSqlSyncManager.databaseManager.find(SearchServer.BUNDLE_DB);
        // The whitelisted replica of the installed apps is copied into the bundle database.
        assertTrue(AppHost.waitFor(() -> db.query("SELECT package_name FROM local_packages", null,
                ResultMapper.STRING_MAPPER).contains("com.example.mail"), 5000));
        // List equality checks order too: the app row "Maps" must come before its link "Maps/Cafes
        // nearby".
        assertEquals(List.of("Maps", "Maps/Cafes nearby"), LocalSearchTest.names(LocalSearchTest.search(branch, "cafes")));
    }

    @Test
    public void scheduledQueriesOfTheBundleRunInTheirJobAndPingTheService() throws Exception {
        BranchSearchInternal branch = start();
        Context context = branch.getContext();
        LocalSearchTest.downloadBundle(branch);
        RawSQLiteDb db = branch.localInterface.rawSqlSyncManager.databaseManager.find(SearchServer.BUNDLE_DB);
        // The doubled quotes are SQL escapes, so the stored query text is SELECT 'q=cafes' AS
        // params. The test expects null back from runTransaction.
        assertNull(db.runTransaction(sql -> sql.execSQL("INSERT INTO scheduled_queries VALUES (7, "
                + "'SELECT ''q=cafes'' AS params', NULL, 'SELECT 1', NULL, 1, NULL, 1)")));
        // The SDK's start scheduled the periodic job that runs them.
        ShadowJobService scheduled = shadowOf(AppHost.runPendingJob(context, 2266222));
        // Waits until the job reports that it has finished, then checks that the run left a row in
        // the execution history.
        assertTrue(AppHost.waitFor(scheduled::getIsJobFinished, 15000));
        assertFalse(db.query("SELECT query_id FROM scheduled_query_execution_history", null, ResultMapper.STRING_MAPPER).isEmpty());
        JobScheduler scheduler = context.getSystemService(JobScheduler.class);
        // Finds the pending job whose PING_PARAMS extra equals the params value selected by the
        // inserted query; if several match, the last one is kept.
        JobInfo ping = null;
        for (JobInfo job : scheduler.getAllPendingJobs()) {
            if ("q=cafes".equals(job.getExtras().getString("PING_PARAMS"))) ping = job;
        }
        assertNotNull(ping);
        int before = StandIns.search.hits("/v1/ping");
        // Running the ping job must finish without asking for a reschedule and send exactly one
        // /v1/ping request.
        ShadowJobService pinged = shadowOf(AppHost.runPendingJob(context, ping.getId()));
        assertTrue(AppHost.waitFor(pinged::getIsJobFinished, 15000));
        assertFalse(pinged.getIsRescheduleNeeded());
        assertEquals(before + 1, StandIns.search.hits("/v1/ping"));
    }

    @Test
    public void remoteConfigurationOfAnAnswerIsAppliedAndKept() throws Exception {
        BranchSearchInternal branch = start();
        // Applies a local delta with a ping job cap of 3 and checks that it took effect before the
        // search replaces it.
        RemoteConfigStore.applyDelta(new JSONObject().put("enc_key", StandIns.ENC_KEY).put("enc_key_id", "standin").put("ping_job_cap", 3).toString(), branch);
        assertEquals(3, branch.remoteConfiguration.getPingJobCap());
        // After the search the cap reads 30, so the configuration from the service's answer has
        // replaced the delta's 3.
        remoteSearch(branch, "jazz");
        // The service's answer carries its own configuration, which replaces the earlier one.
        assertEquals(StandIns.ENC_KEY, branch.remoteConfiguration.getEncKey());
        assertEquals(30, branch.remoteConfiguration.getPingJobCap());
        // The configuration is persisted under "historical_overrides" in the BNC_remote_config
        // preferences; the default "" makes the contains check fail when nothing was stored.
        String kept = branch.getContext().getSharedPreferences("BNC_remote_config", Context.MODE_PRIVATE)
                .getString("historical_overrides", "");
        assertTrue(kept.contains(StandIns.ENC_KEY));
    }

    @Test
    public void searchesStopOnceTheirNetworkCapIsUsed() throws Exception {
        BranchSearchInternal branch = start();
        // This first search spends bytes before the cap rule exists, so the rule applied next is
        // already exceeded.
        remoteSearch(branch, "jazz");
        // The answer used more than the 10 bytes a day this rule then allows searches.
        RemoteConfigStore.applyDelta(new JSONObject().put("enc_key", StandIns.ENC_KEY).put("enc_key_id", "standin")
                .put("network_capping_rules", new JSONArray().put(new JSONObject().put("window_days", 1)
                        .put("cap_bytes", 10).put("type", "|SEARCH|").put("transport", ""))).toString(), branch);
        // The hit count must stay unchanged, so the capped search is refused inside the SDK
        // without any request to /v1/search.
        int before = StandIns.search.hits("/v1/search");
        AtomicReference<BranchSearchError> error = new AtomicReference<>();
        // A result here throws, and only the error callback sets the reference the wait checks.
        branch.query(BranchSearchRequest.create("jazz"), new IBranchSearchEvents() {
            @Override
            public void onBranchSearchResult(BranchSearchResult result) {
                throw new AssertionError("searched past the cap");
            }

            @Override
            public void onBranchSearchError(BranchSearchError e) {
                error.set(e);
            }
        });
        assertTrue(AppHost.waitFor(() -> error.get() != null, 10000));
        assertEquals(before, StandIns.search.hits("/v1/search"));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void resultImagesLoadThroughGlide() throws Exception {
        BranchSearchInternal branch = start();
        BranchLinkResult jazz = remoteSearch(branch, "jazz").getResults().get(0).getLinks().get(0);
        AtomicReference<Drawable> image = new AtomicReference<>();
        jazz.loadImageDrawableInternal((BranchDrawableCallback<BranchLinkResult>) (link, drawable) -> image.set(drawable));
        assertTrue(AppHost.waitFor(() -> image.get() != null, 15000));
        assertEquals(16, image.get().getIntrinsicWidth());
        ImageView view = new ImageView(branch.getContext());
        // Glide's view targets take their size from the view or its layout params, so a fixed 16
        // by 16 size gives the load into the ImageView a target size.
        view.setLayoutParams(new android.view.ViewGroup.LayoutParams(16, 16));
        jazz.loadImageDrawable(view);
        assertTrue(AppHost.waitFor(() -> view.getDrawable() != null, 15000));
    }
}
