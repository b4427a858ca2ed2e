package io.branch.search;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.Context;
import android.util.Log;
import android.view.View;

import io.branch.search.internal.interfaces.LocalInterface;
import io.branch.search.internal.shared.IBranchOnRawSQLEvents;
import io.branch.search.ui.BranchEntity;
import io.branch.search.ui.KBranchSearchEvents;
import io.branch.search.ui.KBranchZeroStateEvents;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONObject;

/**
 * Internal implementation of {@link BranchSearch}.  Use
 * {@link #initialize(Context, BranchConfiguration)} or {@link #getInstance()} to get the
 * singleton instance.
 */
public class BranchSearchInternal extends BranchSearch implements BranchSearchApi {

    public ConnectivityMonitor networkState;

    /**
     * Singleton instance
     */
    public static BranchSearchInternal instance;

    public KBranchRemoteConfiguration remoteConfiguration;

    /**
     * The application {@link Context}
     */
    public final Context context;

    /**
     * The {@link BranchConfiguration} that defines this instance.
     */
    public BranchConfiguration configuration;

    /**
     * The current {@link BranchSessionState} for this instance.
     */
    public BranchSessionState locationState;

    /**
     * Shared by all instances; the opt-in and opt-out methods below write to it without an
     * instance.
     */
    public static ScopedStateHolder<HistoricalTrackingStatus> trackingStore = new ScopedStateHolder<>(CoroutineScopes.defaultScope());

    /**
     * Events tracked before initialize are held here; trackEvent caps its size.
     */
    public static List<AnalyticsEvent> pendingEvents = Collections.synchronizedList(new ArrayList<AnalyticsEvent>());

    public ClickTracker searchExecutor;
    public CompositeSearchExecutor compositeExecutor;
    public LocalInterface localInterface;
    public BranchAnalytics analytics;
    public NetworkDatabase sqliteExecutor;

    /**
     * Requires a tracking status in the configuration and throws IllegalStateException without
     * one.
     */
    public BranchSearchInternal(final Context context, BranchConfiguration configuration, BranchSessionState locationState) {
        super();

        if (configuration.historicalTrackingStatus == null) {
            throw new IllegalStateException("You must use BranchConfiguration.trackingStatus(...) during init.");
        }

        // Keeps the application context only, so the instance does not hold on to the caller's
        // context.
        this.context = context.getApplicationContext();
        // Remote configuration is restored before any executor is built, so they can read it
        // during construction.
        RemoteConfigStore.loadOverrides(this.context, this);
        this.configuration = configuration;
        this.locationState = locationState;

        // Executors receive this instance, so the fields above must already be set.
        analytics = new BranchAnalytics(this);
        sqliteExecutor = new NetworkDatabase(this.context);
        searchExecutor = new ClickTracker(this);
        compositeExecutor = new CompositeSearchExecutor(this);
        localInterface = new LocalInterface(this);

        // Update storage
        new StateUpdateScope(trackingStore, configuration.historicalTrackingStatus, new TrackingStatusHandler.Default(this.configuration, localInterface, analytics));
    }

    /**
     * Retrieve the singleton Branch Search instance
     */
    public static BranchSearchInternal getInstance() {
        return instance;
    }

    /**
     * Returns the existing instance, or creates and initializes one with the given
     * {@link BranchConfiguration}.
     */
    public static BranchSearchInternal initialize(Context context, BranchConfiguration configuration) {
        // Later calls return the first instance and ignore their configuration.
        if (instance != null) return instance;
        context = context.getApplicationContext();
        // Stale updater jobs are cancelled before the new instance is created.
        clearStaleJobs(context);
        instance = new BranchSearchInternal(context, configuration, new BranchSessionState(context, configuration));
        // Session and configuration are initialised only after the instance is assigned.
        instance.locationState.initialize(context);
        instance.configuration.initialize(context);

        // if there are pending events, track them now
        if (!pendingEvents.isEmpty()) {
            // Queued events are replayed through the new instance.
            for(AnalyticsEvent event : pendingEvents) {
                instance.trackAnalyticsEvent(event);
            }
        }
        // Register behaviors
        CallbackHub.startCollecting();
        // Behaviours are registered after the queued events have been replayed.
        return instance;
    }

    /**
     * Cancels every pending job whose service class name contains "SQLUpdaterService".
     */
    public static void clearStaleJobs(final Context context) {
        JobScheduler scheduler = context.getSystemService(JobScheduler.class);

        // this is test for pending jobs that contain SQLite updater class name and cancel the jobs
        List<JobInfo> pendingJobs = new ArrayList<>();
        // Matching jobs are collected first and cancelled in a separate pass.
        for (JobInfo job : scheduler.getAllPendingJobs()) {
            if (job.getService().getClassName().contains("SQLUpdaterService")) {
                pendingJobs.add(job);
            }
        }
        for (JobInfo jobInfo : pendingJobs) {
            scheduler.cancel(jobInfo.getId());
            Log.i("BranchSearchInternal.clearJobs", "cleaned job with id " + jobInfo.getId());
        }
    }

    /**
     * Checks whether Branch Search is enabled for this app, using the Branch key from the manifest.
     * The result is delivered via {@link IBranchServiceEnabledEvents#onBranchServiceEnabledResult}.
     */
    public static void isServiceEnabled(Context context, final IBranchServiceEnabledEvents events) {
        final String branchKey = Util.getBranchKey(context);
        // Fails fast when the manifest has no Branch key instead of sending a request without one.
        if (branchKey == null) {
            throw new RuntimeException("isServiceEnabled(Context, IBranchServiceEnabledEvents) was called " +
                    "but no Branch key was found in the Manifest file. Please define one or simply use " +
                    "isServiceEnabled(String, IBranchServiceEnabledEvents) instead.");
        }
        isServiceEnabled(branchKey, events);
    }

    /**
     * Checks whether Branch Search is enabled for this app, using the provided Branch key.
     * The result is delivered via {@link IBranchServiceEnabledEvents#onBranchServiceEnabledResult}.
     */
    public static void isServiceEnabled(String branchKey, final IBranchServiceEnabledEvents events) {
        // Uses a configuration built from the key alone, so this works before initialize.
        BranchConfiguration configuration = BranchConfiguration.fromBranchKey(branchKey);
        ClickTracker.sendAsync(configuration.getServiceEnabledUrl(), new JsonCallback() {
            @Override
            public void accept(JSONObject jsonObject) {
                // An error object is turned into a failed result rather than parsed as JSON.
                BranchServiceEnabledResult result = jsonObject instanceof BranchSearchError ? BranchServiceEnabledResult.fromError((BranchSearchError) jsonObject) : BranchServiceEnabledResult.fromJson(jsonObject);
                events.onBranchServiceEnabledResult(result);
            }
        }, RequestChannel.IS_SERVICE_ENABLED, BranchSearchInternal.getInstance(), null);
    }

    /**
     * Tracks the event if the SDK is initialized, otherwise queues it (up to
     * {@link BranchSearch#maxEventTrackingQueueSize} events) to be tracked on initialization.
     *
     * @return true if the event was tracked right away
     */
    public static boolean trackEvent(AnalyticsEvent event) {
        // Read once into a local so the null check and the call see the same instance.
        BranchSearchInternal current = instance;
        if (current != null) {
            current.trackAnalyticsEvent(event);
            return true;
        }
        // Once the queue holds maxEventTrackingQueueSize events, further ones are dropped.
        if (pendingEvents.size() < BranchSearch.maxEventTrackingQueueSize) {
            pendingEvents.add(event);
        }
        // False means the event was queued or dropped, not tracked.
        return false;
    }

    /**
     * The application {@link Context}
     */
    public Context getContext() {
        return context;
    }

    public void logEntity(AnalyticsEntity entity, String contentType) {
        analytics.trackClick(entity, contentType);
    }

    public void logEntity(AnalyticsEntity entity, String contentType, JSONObject jsonObject) {
        analytics.trackClick(entity, contentType, jsonObject);
    }

    public void trackMessage(String message) {
        this.getSearchExecutor().trackClick(message);
    }

    public void logMessage(String debugKey, String imalog) {
        analytics.logFailure(debugKey, imalog);
    }

    @Override
    public void logError(String debugKey, String imalog, Throwable throwable) {
        analytics.logError(debugKey, imalog, throwable);
    }

    public void logError(String debugKey, Throwable error) {
       analytics.logFailure(debugKey, error);
    }

    @Override
    public void logEvent(String type, JSONObject envelope, boolean isInternalEvent) {
        analytics.addToQueue(type, envelope, isInternalEvent);
    }

    /**
     * Adds a callback for raw SQL updates.
     */
    @Override
    public void addOnRawSQLUpdateCallback(IBranchOnRawSQLEvents callback) {
        getConfiguration().addOnRawSQLUpdateCallback(callback);
    }

    @Override
    public boolean autoSuggest(BranchAutoSuggestRequest request, IBranchAutoSuggestEvents autoSuggestEvents) {
        return searchExecutor.autoSuggest(request, autoSuggestEvents);
    }

    /**
     * The current {@link BranchConfiguration}
     */
    public BranchConfiguration getConfiguration() {
        return configuration;
    }

    /**
     * The current {@link BranchSessionState}
     */
    public BranchSessionState getLocationState() {
        return locationState;
    }

    @Override
    public void compositeSearch(BranchCompositeSearchRequest request, IBranchExclusiveCompositeSearchEvents compositeSearchEvents) {
        compositeExecutor.compositeSearch(request, null, compositeSearchEvents, null);
    }

    @Override
    public void compositeSearch(BranchCompositeSearchRequest request, IBranchExclusiveCompositeSearchPlusAppStoreEvents compositeSearchEvents) {
        compositeExecutor.compositeSearch(request, null, null, compositeSearchEvents);
    }

    @Override
    public void compositeSearch(BranchCompositeSearchRequest request, KBranchSearchEvents compositeSearchEvents) {
        compositeExecutor.compositeSearch(request, compositeSearchEvents, null, null);
    }

    /**
     * The {@link LocalInterface} executor
     */
    public LocalInterface getLocalInterface() {
        return localInterface;
    }

    /**
     * The {@link ClickTracker}
     */
    public ClickTracker getSearchExecutor() {
        return searchExecutor;
    }

    /**
     * The {@link KBranchRemoteConfiguration}
     */
    public KBranchRemoteConfiguration getRemoteConfiguration() {
        return remoteConfiguration;
    }

    @Override
    public void localQueryHint(BranchQueryHintRequest request, IBranchLocalQueryHintEvents queryHintEvents) {
        localInterface.queryHints(request, queryHintEvents);
    }

    @Override
    public void localSearch(BranchLocalSearchRequest request, IBranchLocalSearchEvents localSearchEvents) {
        localInterface.search(request, localSearchEvents);
    }

    @Override
    public void localZeroState(BranchZeroStateRequest request, IBranchZeroStateEvents responseListener) {
        localInterface.zeroState(request, responseListener);
    }

    @Override
    public void notifyAppDataOverrideChanges() {
        localInterface.syncLocalData();
    }

    /**
     * Returns the current tracking status.
     */
    @Override
    public BranchConfiguration.BranchTrackingStatus getTrackingStatus() {
        return configuration.trackingStatusRef.get();
    }
    /**
     * Opts out of tracking when {@code optedOut} is true, otherwise opts in.
     */
    @Override
    public void optOutOfTracking(boolean optedOut) {
        // true opts out, false opts in; only the opt-in path logs the deprecation message.
        if(optedOut) {
            optOutOfTracking();
        } else {
            optInToTracking();
            logMessage("BranchSearchInternal.optOutOfTracking",
                    "Use of deprecated method optOutOfTracking(boolean)");
        }
    }

    /**
     * Opt out of tracking
     */
    public static void optOutOfTracking() {
        // Stores the status together with the time of the change.
        trackingStore.update(new HistoricalTrackingStatus(BranchConfiguration.BranchTrackingStatus.OPTED_OUT.sqlValue, System.currentTimeMillis()));
    }

    /**
     * opt-in to tracking
     */
    public static void optInToTracking() {
        trackingStore.update(new HistoricalTrackingStatus(BranchConfiguration.BranchTrackingStatus.OPTED_IN.sqlValue, System.currentTimeMillis()));
    }


    /**
     * @param request the request with which to do the query with, See {@link BranchSearchRequest}
     * @param callback the callback that handles the control flow of the query.
     */
    @Override
    public boolean query(BranchSearchRequest request, IBranchSearchEvents callback) {
        return searchExecutor.searchWithEvents(request, callback);
    }

    /**
     * @param request  the request with which to do the query with, See {@link BranchQueryHintRequest}
     * @param callback the callback that handles the control flow of the query.
     */
    @Override
    public boolean queryHint(BranchQueryHintRequest request, IBranchQueryHintEvents callback) {
        return searchExecutor.queryHint(request, callback);
    }

    /**
     * Fetches a set of global Query Hints
     */
    @Override
    public boolean queryHint(IBranchQueryHintEvents callback) {
        return searchExecutor.queryHint(BranchQueryHintRequest.create(), callback);
    }

    /**
     * @param request the request with which to do the query with, See {@link BranchZeroStateRequest}
     * @param responseListener the callback that handles the control flow of the query.
     */
    @Override
    public boolean remoteZeroState(BranchZeroStateRequest request, IBranchRemoteZeroStateEvents responseListener) {
        return searchExecutor.zeroStateWithEvents(request, responseListener);
    }


    /**
     * Set a location manually
     */
    @Override
    public void setLocation(double latitude, double longitude) {
        // Overrides the session location directly; DefaultBinding instances that already cached a
        // value keep it.
        locationState.latitude = latitude;
        locationState.longitude = longitude;
    }

    @Override
    public Boolean trackAnalyticsEvent(AnalyticsEvent event) {
        return analytics.trackEvent(event);
    }

    /**
     * Tracks impressions of the given entity on the given view.
     */
    @Override
    public void trackImpressions(View view, BranchEntity entity) {
        entity.trackImpressions(view);
    }

    /**
     * Tracks impressions of the given entity on the given view.
     */
    @Override
    public void trackImpressions(View view, AnalyticsEntity entity) {
        analytics.trackImpression(view, entity);
    }

    @Override
    public void zeroState(BranchZeroStateRequest request, KBranchZeroStateEvents responseListener) {
        compositeExecutor.zeroState(request, responseListener);
    }

    @Override
    public void trackClick(BranchQueryHint queryHint) {
        analytics.trackHintClick(queryHint);
    }

    @Override
    public void trackClick(BranchAutoSuggestion autoSuggestion) {
        analytics.trackAutoSuggestClick(autoSuggestion);
    }
}
