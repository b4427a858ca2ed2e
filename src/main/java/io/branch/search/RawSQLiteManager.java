/*
 * Runs the typed queries (hints, local search, zero state, ads, app store) against a registry of
 * bundle databases. Each query pairs a binding resolver, which supplies the parameters, with a
 * mapper, which turns cursor rows into results. init must run before any query or update, because
 * it creates the registry, which starts null, and it loads the packaged cold-start bundle on first
 * start. processUpdates applies bundle actions by type and notifies listeners of database changes.
 * runBundleUpdate holds the lock around a whole update.
 */
package io.branch.search;

import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;

import io.branch.search.internal.rawsqlite.BundleUpdateService;
import io.branch.search.internal.shared.IBranchOnRawSQLEvents;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.concurrent.locks.ReentrantLock;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Runs the raw SQLite queries of the bundle databases and applies bundle updates.
 */
public class RawSQLiteManager implements QuerySource {

    /**
     * Types of queries run against the bundle databases.
     */
    public enum QueryType {
        local_search,
        zero_state,
        query_hint,
        ads_local_search,
        ads_zero_state,
        app_store;

        /**
         * @return The key of the setup/teardown queries for this type.
         */
        public String getSetupTeardownKey() {
            // For example, zero_state gives "setup_teardown_zero_state", since the enum does not
            // override toString.
            return "setup_teardown_" + this.toString();
        }
    }

    /**
     * Resolves the tables that each database contains.
     */
    public interface TableResolver {
        /**
         * Resolves the tables that the passed db contains.
         *
         * @param db The db to resolve the tables for.
         * @return The tables that the passed db contains.
         */
        Set<DatabaseTable> resolve(String db);
    }

    /**
     * The cold-start load and the bundle updates are posted here as Runnables instead of running
     * on the caller's thread.
     */
    public final HandlerThreadWrapper logger = new HandlerThreadWrapper("RawSQLiteManager");

    /**
     * Held from the start to the end of each bundle update run.
     */
    public final ReentrantLock lock = new ReentrantLock();
    public final BranchSearchInternal context;
    /**
     * Listeners are notified in the order they were added.
     */
    public final List<RawSqlListener> listeners = new ArrayList<>();
    public DatabaseRegistry databaseManager = null;
    public ScheduledQueryManager bundleUpdater;
    public RawSQLiteManager(BranchSearchInternal context) {
        this.context = context;
    }

    /**
     * Queries the hints for the given request.
     */
    public BranchQueryHintResult getQueryHints(final VirtualRequest req) throws BranchLocalError.InvalidDB, IllegalStateException {
        final PrefixedCursorReader reader = new PrefixedCursorReader("ANH_");
        final ResultMapper<BranchQueryHint, List<BranchQueryHint>> mapHintModels = new ResultMapper<BranchQueryHint, List<BranchQueryHint>>() {
            @Override
            public BranchQueryHint mapCursor(Cursor hints) {
                final String bundleSourceId;
                // The bundle_source_id column is optional, so the hint carries null when the query
                // does not select it.
                if (hints.getColumnIndex("bundle_source_id") != -1) {
                    bundleSourceId = hints.getString(hints.getColumnIndex("bundle_source_id"));
                } else {
                    bundleSourceId = null;
                }
                // nextIndex gives each hint its position in the request; the row's ANH_-prefixed
                // columns are recorded on the request together with the hint.
                BranchQueryHint queryHint = new BranchQueryHint(req.pathTag, hints.getString(hints.getColumnIndex("hint")), req.requestId, req.nextIndex(), bundleSourceId);
                req.addResult(queryHint, reader.readPrefixed(hints));
                return queryHint;
            }

            @Override
            public List<BranchQueryHint> postProcess(List<BranchQueryHint> results) {
                // Hints are returned in query order, with no filtering.
                return results;
            }
        };
        List<BranchQueryHint> found = databaseManager.query(QueryType.query_hint, new BindingResolver.RequestIdBinding(req), mapHintModels);
        return new BranchQueryHintResult(found, req.requestId);
    }

    @Override
    public List<RawSQLiteDb> getQueries() {
        return databaseManager.getDatabases();
    }


    /**
     * Runs the local search queries.
     *
     * @param req The result context
     */
    public List<BranchLocalAppResult> localSearch(BranchLocalSearchRequest input, final VirtualRequest req) throws BranchLocalError.InvalidDB, IllegalStateException {
        final BindingResolver binding = new BindingResolver.LocalSearchBinding(input, req);
        // Rows are mapped to app results tagged with the local search link scope.
        ResultMapper.AppResultMapper appResultMapper = new ResultMapper.AppResultMapper(context, req, SearchScope.LOCAL_SEARCH_LINK);

        return databaseManager.query(QueryType.local_search, binding, appResultMapper);
    }

    /**
     * Runs the app store queries, binding the request and the item parameters.
     */
    public List<BranchAppStoreLinkResult> appStoreLinks(
            VirtualRequest request,
            BranchAppStoreRequest input,
            final JSONObject itemParams
    ) {
        final BindingResolver binding = new BindingResolver.SearchBinding(input, request);
        // The item parameters are parsed into JSON objects and chained with the request binding to
        // supply the app store query's arguments.
        final List<JSONObject> params = AppStorePostProcessor.parseValues(itemParams);
        return databaseManager.query(
                                QueryType.app_store,
                                BindingChain.create(binding, params),
                                new AppStoreLinkResultMapper(request)
                                );
    }

    public void startBundleUpdate(IBranchOnRawSQLEvents listener) {
        // A null JSON makes runBundleUpdate fetch the bundle through BundleLoader instead of
        // parsing a given one.
        runBundleUpdate(null, listener);
    }

    public final void applyCreate(BundleLoader.CreateAction action) throws Exception {
        // New databases are created under the BLUE raw name; an existing file with that name makes
        // the method throw IllegalStateException instead of overwriting it.
        String name = BlueGreen.BLUE.toRawName(action.db);
        Context context = this.context.getContext();
        File file = context.getDatabasePath(name);
        if (file.exists()) {
            throw new IllegalStateException("Database file already exists!!!!! Panic!!! " + file.getAbsolutePath());
        }
        final RawSQLiteDb db = new RawSQLiteDb(name, action.db, context, action.localReplicasWhitelist);
        // runTransaction returns the failure rather than throwing it; rethrowing it here keeps a
        // failed creation from being attached.
        Exception error = db.runTransaction(new ApplyCreateAction(action));
        if (error != null) throw error;
        attachDatabase(db);

        // A create action may name a database it replaces; that database is removed only after the
        // new one is attached.
        if (!TextUtils.isEmpty(action.deleteDb)) {
            removeDatabase(action.deleteDb);
        }
    }

    public final void applyTableUpdate(BundleLoader.ImagePreloadAction action) throws IllegalStateException {
        for (BundleLoader.ImageQuery imageQuery : action.imageQueries) {
            // Each image query runs against the action's database and yields URL strings, which
            // are preloaded under the scope the query names. An unknown name makes valueOf throw,
            // and processUpdates logs the error.
            List<String> urls = databaseManager.queryDatabase(action.db, imageQuery.query, imageQuery.binds, new BindingResolver.EmptyBinding(), ResultMapper.STRING_MAPPER);
            ImagePreloadKt.preloadImages(SearchScope.valueOf(imageQuery.name), urls, action.bucketSize.intValue());
        }
    }

    public final void applyUpdate(BundleLoader.UpdateAction action) {
        // Listeners receive onDatabaseReady with the database the registry returns for the applied
        // update.
        RawSQLiteDb db = databaseManager.applyUpdate(action);
        for (RawSqlListener listener : listeners) {
            listener.onDatabaseReady(db);
        }
    }

    public void attachDatabase(RawSQLiteDb db) {
        // The database is attached before onDatabaseChanged, so listeners see it already
        // registered.
        databaseManager.attach(db);
        for (RawSqlListener listener : listeners) {
            listener.onDatabaseChanged(db);
        }
    }

    public void addListener(RawSqlListener listener) {
        listeners.add(listener);
    }

    public void init(TableResolver resolver) {
        Context context = this.context.getContext();

        databaseManager = new DatabaseRegistry(resolver, context);

        bundleUpdater = new ScheduledQueryManager(this.context, databaseManager);

        JobUtils.initialize(this.context);

        // The offline bundle is loaded only if it has not been loaded and is not already loading.
        // The loading mark is set before posting, so a second init does not queue another load.
        if (!BundlePreferences.getInstance(context).isOfflineBundle() && !BundlePreferences.getInstance(context).isLoadingOffline()) {
            // 1. Load offline bundle in a different thread
            // 2. Process offline bundle
            // 3. Mark that we loaded the offline bundle
            // 4. Schedule the bundle update job right away
            BundlePreferences.getInstance(context).markLoadingOffline();
            logger.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        // On a JSON error, the offline mark and the first job are both skipped,
                        // because the exception jumps past them.
                        BundleLoader.BundleConfig config = new BundleLoader.BundleConfig(loadColdStartBundle());
                        processUpdates(config.actions);
                        BundlePreferences.getInstance(context).markOfflineBundle();
                        // Schedules the first bundle update job with a zero minimum and maximum
                        // wait.
                        BundleUpdateService.scheduleJob(
                                RawSQLiteManager.this.context,
                                0,
                                0,
                                false);
                    } catch (JSONException e) {
                        RawSQLiteManager.this.context.logError("BRANCH_RawSQLiteManager.init",
                                "error loading/parsing cold start bundle.", e);
                    }
                }
            });
        } else {
            BundleUpdateService.scheduleJob(this.context, 0, 0, false);
        }

        // Cleanup is scheduled on every init, whichever branch ran.
        bundleUpdater.scheduleCleanup();
    }

    public final void removeDatabase(String db) {
        // Listeners hear onDatabaseRemoved after the registry has dropped the database.
        databaseManager.remove(db);

        for (RawSqlListener listener : listeners) {
            listener.onDatabaseRemoved(db);
        }
    }

    public void processUpdates(List<BundleLoader.BundleAction> actions) {
        // Actions run in list order, each inside its own try. A failing action is logged and the
        // remaining actions still run.
        for (BundleLoader.BundleAction action : actions) {
            try {
                if (action instanceof BundleLoader.CreateAction) {
                    BundleLoader.CreateAction create = (BundleLoader.CreateAction) action;
                    applyCreate(create);
                } else if (action instanceof BundleLoader.UpdateAction) {
                    BundleLoader.UpdateAction update = (BundleLoader.UpdateAction) action;
                    applyUpdate(update);
                } else if (action instanceof BundleLoader.ImagePreloadAction) {
                    BundleLoader.ImagePreloadAction imagePreload = (BundleLoader.ImagePreloadAction) action;
                    applyTableUpdate(imagePreload);
                } else if (action instanceof BundleLoader.DeleteAction) {
                    BundleLoader.DeleteAction delete = (BundleLoader.DeleteAction) action;
                    removeDatabase(delete.db);
                } else if (action instanceof BundleLoader.ClearImagesAction) {
                    // Clears the whole image cache, not only the images of one database.
                    ImageCache.getInstance().clearCache();
                } else {
                    context.logMessage("BRANCH_RawSQLiteManager.processUpdates", "Unkwown type" + action);
                }
            } catch (Exception e) {
                context.logError("BRANCH_RawSQLiteManager.processUpdates", e);
            }
        }
    }

    public final void runBundleUpdate(final JSONObject json, final IBranchOnRawSQLEvents callback) {
        SdkLog.logWithTag("BRANCH_RawSQLiteManager", "startBundleUpdate");
        logger.post(new Runnable() {
            @Override
            public void run() {
                lock.lock();
                try {
                    SdkLog.logWithTag("BRANCH_RawSQLiteManager", "Executing " + (json != null ? "forced" : "") + " bundle update: " + new Date());
                    for (IBranchOnRawSQLEvents e : context.getConfiguration().getRawSQLEventListeners()) e.onBundleUpdateInit();
                    BundleLoader.BundleConfig bundle = null;
                    boolean updated = false;
                    try {
                        // A null JSON fetches the bundle using the registry's current bundle
                        // state; a given JSON is parsed directly and logged as a forced update.
                        if (json == null) {
                            bundle = new BundleLoader().load(context, databaseManager.getBundleState());
                        } else {
                            bundle = new BundleLoader().loadFromJson(json);
                        }

                        processUpdates(bundle.actions);

                        // Getting the loader's DEFAULT bundle counts as no update. The callbacks
                        // then report false, and no follow-up job is scheduled.
                        if (bundle != BundleLoader.DEFAULT) {
                            updated = true;
                        }
                    } catch (Exception e) {
                        SdkLog.logException("BRANCH_RawSQLiteManager.bundleInner", e);
                    }

                    // The caller's callback runs even when loading or processing failed, reporting
                    // updated as false.
                    callback.onBundleUpdateComplete(updated);

                    if (bundle != null && updated) {
                        // The next update is scheduled within the refresh window that the new
                        // bundle supplies.
                        BundleUpdateService.scheduleJob(
                                context,
                                bundle.minRefreshWaitMillis,
                                bundle.maxRefreshWaitMillis,
                                true);
                    }

                    for (IBranchOnRawSQLEvents event : context.getConfiguration().getRawSQLEventListeners()) {
                        event.onBundleUpdateComplete(updated);
                    }
                } catch (Exception e) {
                    SdkLog.logException("BRANCH_RawSQLiteManager.bundle", e);
                } finally {
                    lock.unlock();
                }
            }
        });
    }

    public final JSONObject loadColdStartBundle() {
        JSONObject res = new JSONObject();
        try {
            // Reads the whole asset into a buffer sized by available(), then decrypts and
            // decompresses it into UTF-8 JSON text.
            InputStream is = context.getContext().getAssets().open("cold_start_bundle");

            byte[] buffer = new byte[is.available()];
            is.read(buffer);
            is.close();

            byte[] cs = CryptoUtils.decrypt(buffer, "d7e25632f90dbab5", "cb4b9769b2f6749627360f7b6568e55e");

            res = new JSONObject(new String(Compression.decompress(cs), StandardCharsets.UTF_8));
        } catch (Exception e) {
            // Any failure is logged, and an empty JSON object is returned instead of an exception.
            context.logMessage("BRANCH_RawSQLiteManager.loadColdStartBundle",
                            "error retrieving cold start bundle, error: " + e);
        }

        return res;
    }

    public AdsWrapper adsLocalSearch(BranchLocalSearchRequest input, VirtualRequest req) throws BranchLocalError.InvalidDB, IllegalStateException {
        // The ad query's rows go through an auction mapper that produces a single AdsWrapper
        // rather than a list.
        return databaseManager.query(
                QueryType.ads_local_search,
                new BindingResolver.LocalSearchBinding(input, req),
                new ResultMapper.AdAuctionMapper(context, req, SearchScope.LOCAL_SEARCH_AD)
        );
    }

    public AdsWrapper adsZeroState(VirtualRequest req) throws BranchLocalError.InvalidDB, IllegalStateException {
        return databaseManager.query(
                QueryType.ads_zero_state,
                new BindingResolver.RequestIdBinding(req),
                new ResultMapper.AdAuctionMapper(context, req, SearchScope.LOCAL_ZERO_STATE_AD)
        );
    }

    public void scheduleBundleUpdate() {
        // The scheduled job is expedited only when the registry reports that a bundle update is
        // due.
        if (databaseManager.needsBundleUpdate()) {
            BundleUpdateService.expediteScheduledBundleUpdate(context);
        }
    }

    /**
     * Query the zero state data source.
     *
     * @param req The result context
     */
    public List<BranchLocalAppResult> zeroState(VirtualRequest req) throws BranchLocalError.InvalidDB, IllegalStateException {
        // Works like localSearch but uses the zero state link scope and binds only the request.
        ResultMapper.AppResultMapper resultMapper = new ResultMapper.AppResultMapper(context, req, SearchScope.LOCAL_ZERO_STATE_LINK);
        return databaseManager.query(QueryType.zero_state, new BindingResolver.RequestIdBinding(req), resultMapper);
    }

    public void startUpdates() {
        // Runs the scheduled queries of the updater created in init.
        bundleUpdater.runScheduledQueries();
    }

    /**
     * Listens for changes to the raw SQLite databases.
     */
    public interface RawSqlListener {
        /**
         * Called after an update action has been applied to a db.
         *
         * @param db The updated db.
         */
        void onDatabaseReady(RawSQLiteDb db);

        /**
         * Called when a db is attached.
         *
         * @param db The attached db.
         */
        void onDatabaseChanged(RawSQLiteDb db);

        /**
         * Called when a db is removed.
         *
         * @param name The name of the removed db.
         */
        void onDatabaseRemoved(String name);
    }
}
