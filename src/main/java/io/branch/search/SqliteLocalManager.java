/*
 * Keeps the SDK's local database held by RoomDatabaseHolder: it syncs launcher apps and their
 * shortcuts into it, records clicks, impressions, virtual requests, usage data and tracking
 * status, and answers local app searches by label. start must run first, since it creates the
 * database the other methods use, posts the first sync and builds one LiveData per DatabaseTable.
 * Each LiveData is observed through ObserverRegistrar, EntryObserver and ListDispatcher, which
 * push every snapshot to each raw SQLite replica whose whitelist includes that table. Whitelists
 * live in SharedPreferences and are mirrored in whitelistCache, and writes are posted as Runnables
 * through log rather than run inline.
 */
package io.branch.search;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.LauncherActivityInfo;
import android.content.pm.LauncherApps;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.SQLException;
import android.os.Handler;
import android.os.RemoteException;
import android.os.UserHandle;
import android.os.UserManager;

import androidx.lifecycle.LiveData;

import io.requery.android.database.CursorWindowAllocationException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class SqliteLocalManager implements RawSQLiteManager.RawSqlListener, RawSQLiteManager.TableResolver {
    public final BranchSearchInternal host;
    /**
     * The first sync, every write method and each observed snapshot are posted here.
     */
    public final HandlerThreadWrapper log = new HandlerThreadWrapper("BranchSQLiteManager");
    /**
     * Holds each replica's whitelist of table names under the key prefix
     * raw_sqlite_local_replica_whitelists_ followed by the dbTag.
     */
    public final SharedPreferences prefs;
    /**
     * Filled by start; start observes every entry, and onDatabaseReady reads each entry's current
     * value to seed a replica.
     */
    public Map<DatabaseTable, LiveData<? extends List<? extends SyncItem>>> liveDataByTable = new HashMap<>();
    public RoomDatabaseHolder database;
    /**
     * Both are set by start and also stored in liveDataByTable under local_packages and
     * local_entities.
     */
    public LiveData<List<LocalPackage>> localPackages;
    public LiveData<List<LocalEntity>> localEntities;
    /**
     * Mirror of the whitelist prefs keyed by dbTag: resolve fills it lazily, setWhitelist
     * overwrites an entry and clearWhitelist drops one, so prefs and cache change together.
     */
    public Map<String, Set<DatabaseTable>> whitelistCache = new HashMap<>();
    /**
     * searchApps tests each launchable app's label against the query text with this matcher.
     */
    public WordMatcher queryMatcher = new WordMatcher(
            new WordMatcher.WordBoundaryClassifier(),
            new WordMatcher.SurrogateClassifier());


    /**
     * Only opens prefs; database and all LiveData stay null until start runs.
     */
    public SqliteLocalManager(BranchSearchInternal host) {
        this.host = host;
        this.prefs = BranchSharedPrefs.getPrefs(host.getContext(), BranchSharedPrefs.PrefsFile.room_db);
    }

    /** Forwards a table snapshot from an observer to {@link #copyToRawDatabase}. */
    public static void forwardToRawDatabase(SqliteLocalManager manager, DatabaseTable table, List list, RawSQLiteDb db) {
        manager.copyToRawDatabase(table, list, db);
    }

    /**
     * Gives other code the Handler behind log, the same one used for the posted work here.
     */
    public Handler getHandler() {
        return log.getHandler();
    }

    /**
     * Reads the label from the app's own Resources after applying a Configuration with the locale
     * from Util.getLocale, so the label follows that locale. Any exception, such as a missing
     * resource for labelRes, falls back to ApplicationInfo.loadLabel.
     */
    public final String loadAppLabel(PackageManager pm, ApplicationInfo appInfo, Context context) {
        final Configuration config = new Configuration();
        config.setLocale(Util.getLocale(context));
        try {
            Resources resources = pm.getResourcesForApplication(appInfo.packageName);
            resources.updateConfiguration(config, context.getResources().getDisplayMetrics());
            return resources.getString(appInfo.labelRes);
        } catch (Exception e) {
            return appInfo.loadLabel(pm).toString();
        }
    }

    /**
     * Requires start. Scans the packages from queryCurrent, keeps those Util.isAppLaunchable
     * accepts and whose label matches, then looks up linked entities for the kept package names
     * only and builds the results. Only one label is tested: relabeledName when an override set
     * it, else originalName, so an app relabeled from Mail to Inbox is tested as Inbox.
     */
    public List<BranchLocalAppResult> searchApps(BranchLocalSearchRequest query, VirtualRequest virtualRequest) {
        List<LocalPackage> foundLocalPackages = new ArrayList<>();
        List<String> foundLocalPackageIds = new ArrayList<>();
        List<LocalPackage> localPackages = database.getAuxStore().queryCurrent();
        for (LocalPackage localPackage : localPackages) {
            if (Util.isAppLaunchable(host, localPackage.packageName)) {
                String label = localPackage.relabeledName != null ? localPackage.relabeledName : localPackage.originalName;
                if (queryMatcher.matches(label, query.getQuery())) {
                    foundLocalPackages.add(localPackage);
                    foundLocalPackageIds.add(localPackage.packageName);
                }
            }
        }
        List<LocalEntity> localEntities = database.getLinkStore().getByPackages(foundLocalPackageIds);
        return LocalSearchResultFactory.createResults(host.getContext(), foundLocalPackages, localEntities, virtualRequest);
    }

    /**
     * Exact, case-sensitive compare with the context locale's language tag; e.g. en-US matches
     * en-US but not en-us, and a null locale gives false.
     */
    public final boolean matchesLocale(String locale, Context context) {
        return Util.getLocale(context).toLanguageTag().equals(locale);
    }

    /**
     * Returns the cached set for dbTag, or builds one from prefs by passing each stored name to
     * DatabaseTable.valueOf. Without a stored pref the result is an empty set, which is cached
     * too, so prefs are read once per tag until setWhitelist or clearWhitelist changes the cache.
     */
    @Override
    public Set<DatabaseTable> resolve(String dbTag) {
        if (whitelistCache.containsKey(dbTag)) {
            return whitelistCache.get(dbTag);
        }

        Set<String> whitelistNames = prefs.getStringSet("raw_sqlite_local_replica_whitelists_" + dbTag, null);
        Set<DatabaseTable> whitelist = new HashSet<>();
        if (whitelistNames != null) {
            for (String whitelistName : whitelistNames) {
                whitelist.add(DatabaseTable.valueOf(whitelistName));
            }

        }
        whitelistCache.put(dbTag, whitelist);
        return whitelist;
    }

    /**
     * Persists with apply, which writes in the background, while the cache gets the caller's set
     * itself, so resolve sees the new whitelist at once.
     */
    public final void setWhitelist(String dbTag, Set<DatabaseTable> whitelist) {
        Set<String> whitelistString = new HashSet<>();
        for (DatabaseTable t : whitelist) {
            // Stored as getTableName strings, which resolve later passes to DatabaseTable.valueOf.
            whitelistString.add(t.getTableName());
        }
        prefs.edit().putStringSet("raw_sqlite_local_replica_whitelists_" + dbTag, whitelistString).apply();
        whitelistCache.put(dbTag, whitelist);
    }

    /**
     * Clears both places, so the next resolve for this tag yields an empty set and copies to it
     * stop.
     */
    public final void clearWhitelist(String dbTag) {
        whitelistCache.remove(dbTag);
        prefs.edit().remove("raw_sqlite_local_replica_whitelists_" + dbTag).apply();
    }

    /**
     * Creates the database holder, posts syncLocalData, builds LiveData for ten tables over one
     * shared provider, then launches one ObserverRegistrar per table with the same QuerySource.
     */
    public void start(
            Context context,
            QuerySource rawSqlManager) {
        database = new RoomDatabaseHolder(context);

        // database is assigned just above, so the posted sync finds it set.
        log.post(new Runnable() {
            @Override
            public void run() {
                syncLocalData();
            }
        });

        // This one provider, tied to the IO coroutine scope, backs all ten observable queries
        // below.
        SafeRoomObservableProvider provider = new SafeRoomObservableProvider(database.database, CoroutineScopes.ioScope());
        localPackages = database.getAuxStore().observePackages(provider);
        localEntities = database.getLinkStore().getLocalEntitiesLive(provider);
        liveDataByTable.put(DatabaseTable.local_packages, localPackages);
        liveDataByTable.put(DatabaseTable.local_entities, localEntities);
        liveDataByTable.put(DatabaseTable.app_usage_stats, database.getTertiaryStore().observeAppUsageStats(provider));
        liveDataByTable.put(DatabaseTable.tracking_status_history, database.getNotificationStore().liveHistory(provider));
        liveDataByTable.put(DatabaseTable.app_usage_events, database.getSecondaryStore().liveAppUsageEvents(provider));
        liveDataByTable.put(DatabaseTable.app_clicks, database.getPrimaryStore().getLiveAppClicks(provider));
        liveDataByTable.put(DatabaseTable.search_clicks, database.getPrimaryStore().getLiveSearchClicks(provider));
        liveDataByTable.put(DatabaseTable.unified_virtual_requests, database.getPrimaryStore().getLiveVirtualRequests(provider));
        liveDataByTable.put(DatabaseTable.unified_entities, database.getPrimaryStore().getLiveUnifiedEntities(provider));
        liveDataByTable.put(DatabaseTable.unified_impressions, database.getPrimaryStore().getLiveUnifiedImpressions(provider));

        // Registration is launched instead of done here; each registrar gets the entry itself and
        // reads its key and value when it runs.
        for (final Map.Entry<DatabaseTable, LiveData<? extends List<? extends SyncItem>>> entry: liveDataByTable.entrySet()) {
            CoroutineScopes.launch(new ObserverRegistrar(this, entry, rawSqlManager));
        }
    }

    /**
     * Copies only when resolve for the replica's dbTag contains the table; otherwise the snapshot
     * is dropped without notice. The whole list goes into one runTransaction through
     * SyncItemsTask, and an SQLException is sent to host.logError instead of being thrown.
     */
    public final void copyToRawDatabase(DatabaseTable table, List<SyncItem> value, RawSQLiteDb db) {
        Set<DatabaseTable> whitelistedTables = resolve(db.getDbTag());
        if (whitelistedTables == null || !whitelistedTables.contains(table)) {
            return;
        }
        try {
            db.runTransaction(new SyncItemsTask(value));
        } catch (SQLException e) {
            host.logError("SQLiteManager.maybeCopyIntoRawDatabase", e);
        }
    }

    /**
     * Stores the replica's own table list as its whitelist first, so the copies below pass the
     * whitelist check, then seeds it from every LiveData that already holds a value. Tables whose
     * LiveData has not emitted yet are skipped here and reach the replica later through
     * EntryObserver.
     */
    @Override
    public void onDatabaseReady(RawSQLiteDb db) {
        setWhitelist(db.getDbTag(), db.getTables());
        for (Map.Entry<DatabaseTable, LiveData<? extends List<? extends SyncItem>>> entry: liveDataByTable.entrySet()) {
            List<SyncItem> value = (List<SyncItem>) entry.getValue().getValue();
            if (value != null) {
                copyToRawDatabase(entry.getKey(), value, db);
            }
        }
    }

    /**
     * A changed replica is treated like a new one: its whitelist is replaced and every current
     * snapshot is copied again.
     */
    @Override
    public void onDatabaseChanged(RawSQLiteDb db) {
        onDatabaseReady(db);
    }

    /**
     * Only the whitelist is dropped; later copies for this tag are skipped unless a whitelist is
     * set again.
     */
    @Override
    public void onDatabaseRemoved(String dbTag) {
        clearWhitelist(dbTag);
    }

    /**
     * Posts the insert through log, building a new HistoricalTrackingStatus from status and
     * timestamp. SQLException or IllegalStateException is logged and the write is lost, which is
     * the pattern all the add methods below follow.
     */
    public void setLatestTrackingStatus(final HistoricalTrackingStatus status) {
        log.post(new Runnable() {
            @Override
            public void run() {
                try {
                    database.getNotificationStore().addStatus(
                            new HistoricalTrackingStatus(status.status, status.timestamp));
                } catch (SQLException | IllegalStateException e) {
                    SdkLog.logError("SQLiteManager", "Exception from setLatestTrackingStatus.", e);
                }
            }
        });
    }

    /**
     * Reads directly instead of through log, so a status posted just before may not be stored yet.
     */
    public HistoricalTrackingStatus getLatestTrackingStatus() {
        return database.getNotificationStore().getLatest();
    }

    /**
     * The click object is captured and written when the Runnable runs.
     */
    public void addAppClick(final AppClick click) {
        log.post(new Runnable() {
            @Override
            public void run() {
                try {
                    database.getPrimaryStore().recordAppClick(click);
                } catch (SQLException | IllegalStateException e) {
                    SdkLog.logError("SQLiteManager", "Exception from addClick(AppClick).", e);
                }
            }
        });
    }

    /**
     * Same posting and error handling as addAppClick, writing through recordSearchClick.
     */
    public void addSearchClick(final SearchClickEntry click) {
        log.post(new Runnable() {
            @Override
            public void run() {
                try {
                    database.getPrimaryStore().recordSearchClick(click);
                } catch (SQLException | IllegalStateException e) {
                    SdkLog.logError("SQLiteManager", "Exception from addClick(SearchClick).", e);
                }
            }
        });
    }

    /**
     * The Runnable holds the caller's list itself, so changes made to it before the write runs are
     * what get stored.
     */
    public void addImpressions(final List<UnifiedImpressionRow> impressions) {
        log.post(new Runnable() {
            @Override
            public void run() {
                try {
                    database.getPrimaryStore().insertUnifiedImpressions(impressions);
                } catch (SQLException | IllegalStateException e) {
                    SdkLog.logError("SQLiteManager", "Exception from addImpressions.", e);
                }
            }
        });
    }

    /**
     * The request and its entities are written together in one recordVirtualRequest call.
     */
    public void addVirtualRequest(final VirtualRequestEntity clientRequest, final List<UnifiedEntityRow> clientEntities) {
        log.post(new Runnable() {
            @Override
            public void run() {
                try {
                    database.getPrimaryStore().recordVirtualRequest(clientRequest, clientEntities);
                } catch (SQLException | IllegalStateException e) {
                    SdkLog.logError("SQLiteManager", "Exception from addVirtualRequest.", e);
                }
            }
        });
    }

    /**
     * Goes to the secondary store; the list is captured like in addImpressions.
     */
    public void addAppUsageEvents(final List<AppUsageEventEntity> events) {
        log.post(new Runnable() {
            @Override
            public void run() {
                try {
                    database.getSecondaryStore().insertEvents(events);
                } catch (SQLException | IllegalStateException e) {
                    SdkLog.logError("SQLiteManager", "Exception from addAppUsageEvents.", e);
                }
            }
        });
    }

    /**
     * The parameter named events holds AppUsageStats rows, written to the tertiary store.
     */
    public void addAppUsageStats(final List<AppUsageStats> events) {
        log.post(new Runnable() {
            @Override
            public void run() {
                try {
                    database.getTertiaryStore().insertAppUsageStats(events);
                } catch (SQLException | IllegalStateException e) {
                    SdkLog.logError("SQLiteManager", "Exception from addAppUsageStats.", e);
                }
            }
        });
    }

    /**
     * Packages are synced before shortcuts because syncLocalShortcuts reads the packages
     * syncLocalPackages just stored. Any listed exception stops the rest and is only logged, so a
     * package failure also skips the shortcut sync.
     */
    public void syncLocalData() {
        try {
            syncLocalPackages();
            syncLocalShortcuts();
        } catch (SQLException | IllegalStateException | RemoteException | CursorWindowAllocationException e) {
            SdkLog.logError("SQLiteManager.syncLocalData", "Exception from syncLocalData.", e);
        }
    }

    /**
     * Builds one LocalPackage per launcher activity across all user profiles, skipping this app's
     * own package, then hands the list and the current time in seconds to syncInstalled. A package
     * with several launcher activities is added once per activity.
     */
    public void syncLocalPackages() throws RemoteException {
        final Context context = host.getContext();
        final PackageManager packageManager = context.getPackageManager();
        final List<LocalPackage> localPackage = new ArrayList<>();
        // now is in seconds, like installTimestamp below.
        final long now = System.currentTimeMillis()/1000L;

        final LauncherApps launcherApps = context.getSystemService(LauncherApps.class);
        final UserManager userManager = context.getSystemService(UserManager.class);

        // Profiles come from LauncherApps.getProfiles on API 26 and later, else from
        // UserManager.getUserProfiles.
        final List<UserHandle> userHandles = android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O ?
                launcherApps.getProfiles() : userManager.getUserProfiles();
        for (final UserHandle userHandle : userHandles) {
            // A null package name asks LauncherApps for every launcher activity of that user.
            for (final LauncherActivityInfo activity : launcherApps.getActivityList(null, userHandle)) {
                String packageName = activity.getComponentName().getPackageName();
                if (context.getPackageName().equals(packageName)) {
                    // Skip our own app
                    continue;
                }

                try {
                    // A NameNotFoundException skips only this activity, is logged, and the loop
                    // goes on.
                    final PackageInfo packageInfo = packageManager.getPackageInfo(packageName, 0);
                    final long installDate = packageInfo.firstInstallTime;
                    // Rounds milliseconds to the nearest second: 12345678 ms gives 12345.678 + 0.5
                    // = 12346.178, truncated to 12346.
                    final long installTimestamp = (long)(installDate * 0.001 + 0.5);
                    final CharSequence origLabel;
                    // The locale-aware label is loaded only when the host's locale string equals
                    // the context locale tag; otherwise the default loadLabel is used.
                    if (matchesLocale(host.getLocationState().getLocale(), context)) {
                        origLabel = loadAppLabel(packageManager, packageInfo.applicationInfo, context);
                    } else {
                        origLabel = packageInfo.applicationInfo.loadLabel(packageManager);
                    }
                    // relabeledName stays null without an override for this package and user, and
                    // searchApps then uses originalName.
                    AppDataOverride override = host.getConfiguration().getOverrideStore().fetchOverride(packageName, userHandle);
                    String relabeledName = override != null ? override.getLabel() : null;

                    // The user serial number is stored as userId; syncLocalShortcuts maps it back
                    // with getUserForSerialNumber.
                    Long userId = userManager.getSerialNumberForUser(userHandle);
                    String originalName = origLabel.toString();
                    // The seventh argument is installTimestamp if the app was installed less than
                    // 300 seconds ago, else now; with now at 1000, an install at 800 keeps 800
                    // while one at 600 gives 1000.
                    localPackage.add(new LocalPackage(
                            packageName,
                            userId,
                            originalName,
                            relabeledName,
                            true,
                            installTimestamp,
                            now - installTimestamp < 300
                                    ? installTimestamp : now,
                            0,
                            0));
                } catch (PackageManager.NameNotFoundException e) {
                    SdkLog.logError("SQLiteManager.syncLocalPackages",
                            "Unexpected NameNotFoundException for " + packageName, e);
                }
            }
        }

        // Written once after every profile is scanned; if an exception leaves the loop, this call
        // is never reached and stored packages stay as they were.
        database.getAuxStore().syncInstalled(localPackage, now);

        SdkLog.logWithTag("SQLiteManager", "syncLocalPackages: "
                + "SUCCESS"
                + " - got " + localPackage.size() + " items.");
    }

    /**
     * Uses queryAll rather than the queryCurrent used by searchApps, fills a BranchShortcutList
     * per stored package through the configured shortcut handler, and replaces all stored entities
     * with the combined list.
     */
    public final void syncLocalShortcuts() {
        List<LocalPackage> packages = database.getAuxStore().queryAll();
        List<LocalEntity> localEntities = new ArrayList<>();

        final Context context = host.getContext();
        final IBranchShortcutHandler shortcutHandler = host.getConfiguration().getShortcutHandler();
        final UserManager userManager = context.getSystemService(UserManager.class);

        for (LocalPackage localPackage : packages) {
            final BranchShortcutList shortcutList = new BranchShortcutList(
                    localPackage.packageName,
                    localPackage.originalName,
                    localPackage.userId);

            // localPackage.userId holds the user serial number saved by syncLocalPackages, turned
            // back into a UserHandle here.
            shortcutHandler.loadShortcuts(context, localPackage.packageName, userManager.getUserForSerialNumber(localPackage.userId), shortcutList);
            localEntities.addAll(shortcutList.getShortcuts());
        }
        // Runs once after every package is loaded, so an exception from any handler call skips it
        // and leaves the stored entities unchanged.
        database.getLinkStore().replaceAll(localEntities);
    }
}
