/*
 * Wires up the SDK's local search features. Unless local is disabled, construction builds the
 * SQLite local manager and the raw SQL sync manager, links them, starts the local manager,
 * registers a launcher-apps callback, a locale-change receiver and a process lifecycle observer,
 * and schedules a bundle update. Search, hint and zero-state requests are passed to QueryExecutor.
 * The recording methods forward events to the local manager and do nothing when it is absent or
 * local is disabled. Package and shortcut changes, a change of language tag, and the first resume
 * as default launcher all lead to the local manager's syncLocalData. The event hubs, the lock and
 * the search config are static and shared by every instance.
 */
package io.branch.search.internal.interfaces;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.LauncherApps;
import android.content.pm.ShortcutInfo;
import android.os.UserHandle;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.OnLifecycleEvent;
import androidx.lifecycle.ProcessLifecycleOwner;

import io.branch.search.AppClick;
import io.branch.search.AppUsageTask;
import io.branch.search.BranchLocalSearchRequest;
import io.branch.search.BranchQueryHintRequest;
import io.branch.search.BranchSearchInternal;
import io.branch.search.BranchZeroStateRequest;
import io.branch.search.EntityBuffer;
import io.branch.search.EventHub;
import io.branch.search.HistoricalTrackingStatus;
import io.branch.search.IBranchLocalQueryHintEvents;
import io.branch.search.IBranchLocalSearchEvents;
import io.branch.search.IBranchZeroStateEvents;
import io.branch.search.LocalSearchConfig;
import io.branch.search.LocalSearchConfigHolder;
import io.branch.search.QueryExecutor;
import io.branch.search.RawSQLiteManager;
import io.branch.search.SdkLog;
import io.branch.search.SearchClickEntry;
import io.branch.search.SqliteLocalManager;
import io.branch.search.StatsListener;
import io.branch.search.Task2;
import io.branch.search.UnifiedEntityRow;
import io.branch.search.UnifiedImpressionRow;
import io.branch.search.Util;
import io.branch.search.VirtualRequestEntity;
import io.branch.search.internal.rawsqlite.BundleUpdateService;
import io.branch.search.internal.shared.IBranchOnRawSQLEvents;

import java.util.List;
import java.util.Locale;
import java.util.concurrent.Executor;

public class LocalInterface {

    /**
     * Both hubs are shared by all instances and schedule tasks under a name. statsHub receives
     * usage stats tasks and syncHub receives local data syncs.
     */
    public static final EventHub statsHub = new EventHub(12);
    public static final EventHub syncHub = new EventHub(2);
    /**
     * Guards the remove-then-add of the lifecycle observer, so instances created on different
     * threads do not interleave.
     */
    public static final Object lifecycleLock = new Object();
    /**
     * search passes every local search request through this shared default config before executing
     * it.
     */
    public static final LocalSearchConfig searchHandler = LocalSearchConfigHolder.defaultConfig;

    public final BranchSearchInternal branchContext;
    /**
     * Both managers stay null when local is disabled, and every method that uses them checks for
     * null first.
     */
    public RawSQLiteManager rawSqlSyncManager;
    public SqliteLocalManager localDataManager;

    /**
     * These static accessors are what the anonymous receiver, observer and callback use to reach
     * this instance's fields.
     */
    public static SqliteLocalManager managerOf(LocalInterface li) {
        return li.localDataManager;
    }

    public static BranchSearchInternal contextOf(LocalInterface li) {
        return li.branchContext;
    }

    public LocalInterface(BranchSearchInternal branchContext) {
        this.branchContext = branchContext;
        // Returning early leaves both managers null and registers no receiver, callback or
        // observer.
        if (branchContext.getConfiguration().isLocalDisabled()) {
            return;
        }
        Context appContext = branchContext.getContext();
        this.localDataManager = new SqliteLocalManager(branchContext);
        this.rawSqlSyncManager = new RawSQLiteManager(branchContext);
        // The raw SQL manager is linked to the local manager and initialized with it before the
        // local manager starts. The local manager must exist before registerLauncherCallback,
        // which takes its handler.
        this.rawSqlSyncManager.addListener(this.localDataManager);
        this.rawSqlSyncManager.init(this.localDataManager);
        this.localDataManager.start(appContext, rawSqlSyncManager);
        registerLauncherCallback(appContext);
        registerLocaleReceiver(appContext);
        registerLifecycleObserver();
        this.rawSqlSyncManager.scheduleBundleUpdate();
    }

    public HistoricalTrackingStatus getLocalData() {
        if (localDataManager == null || branchContext.getConfiguration().isLocalDisabled()) return null;
        return localDataManager.getLatestTrackingStatus();
    }

    public final void registerLocaleReceiver(Context context) {
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context ctx, Intent intent) {
                // A sync and refresh happen only when the language tag changes, for example from
                // en-US to fr-FR. syncLocalData is scheduled before the location state and
                // configuration are refreshed, and then the next bundle update is brought forward.
                Locale current = Util.getLocale(ctx);
                String lastSeen = contextOf(LocalInterface.this).getLocationState().getLanguageTag();
                if (!lastSeen.equals(current.toLanguageTag())) {
                    syncLocalData();
                    contextOf(LocalInterface.this).getLocationState().refresh(ctx);
                    contextOf(LocalInterface.this).getConfiguration().refresh(ctx);
                    BundleUpdateService.expediteScheduledBundleUpdate(contextOf(LocalInterface.this));
                }
            }
        };
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_LOCALE_CHANGED);
        context.registerReceiver(receiver, filter);
    }

    public void search(BranchLocalSearchRequest spec,
                       IBranchLocalSearchEvents events) {
        // The request passes through the shared config before QueryExecutor runs it with the
        // caller's event listener.
        searchHandler.search(spec);
        QueryExecutor.execute(branchContext, spec, events);
    }

    public void queryHints(BranchQueryHintRequest request,
                           IBranchLocalQueryHintEvents events) {
        QueryExecutor.execute(branchContext, request, events);
    }

    public void zeroState(BranchZeroStateRequest request,
                          IBranchZeroStateEvents events) {
        QueryExecutor.execute(branchContext, request, events);
    }

    public void addStatsListener(AppUsageTask usageTask) {
        usageTask.setListener(new StatsListener() {
            @Override
            public void onStatsUpdated(EntityBuffer buffer) {
                // The manager is null when local is disabled, and then the stats buffer is
                // dropped.
                if (managerOf(LocalInterface.this) == null) return;
                managerOf(LocalInterface.this).addAppUsageStats(buffer.getUsageStats());
                managerOf(LocalInterface.this).addAppUsageEvents(buffer.getLinkEvents());
            }
        });
        // The task is scheduled on the shared stats hub under the name localStatsUpdate. The
        // listener is set first, so results arriving from this run already reach the local
        // manager.
        statsHub.schedule("localStatsUpdate", usageTask);
    }

    public void addRawSqlEvents(IBranchOnRawSQLEvents listener) {
        // The listener is registered only when the raw SQL manager exists, that is when local is
        // enabled. The listener is stored on the configuration and not on the manager.
        if (this.rawSqlSyncManager == null) return;
        branchContext.getConfiguration().addOnRawSQLUpdateCallback(listener);
    }

    public void updateLocalConfig(HistoricalTrackingStatus status) {
        if (localDataManager == null || branchContext.getConfiguration().isLocalDisabled()) return;
        localDataManager.setLatestTrackingStatus(status);
    }

    public void updateLocalSettings(AppClick event) {
        if (localDataManager == null || branchContext.getConfiguration().isLocalDisabled()) return;
        localDataManager.addAppClick(event);
    }

    public void updateLocalFilter(SearchClickEntry clickEvent) {
        if (localDataManager == null || branchContext.getConfiguration().isLocalDisabled()) return;
        localDataManager.addSearchClick(clickEvent);
    }

    public void updateResults(VirtualRequestEntity spec, List<UnifiedEntityRow> rows) {
        if (localDataManager == null || branchContext.getConfiguration().isLocalDisabled()) return;
        localDataManager.addVirtualRequest(spec, rows);
    }

    public void refreshItems(List<UnifiedImpressionRow> impressions) {
        if (localDataManager == null || branchContext.getConfiguration().isLocalDisabled()) return;
        localDataManager.addImpressions(impressions);
    }

    public RawSQLiteManager getRawSqlSyncManager() {
        return rawSqlSyncManager;
    }

    public final void registerLauncherCallback(Context context) {
        // The callback is unregistered first so repeated calls never register it twice. A failed
        // unregister is logged and ignored. Callbacks are delivered on the local manager's
        // handler.
        LauncherApps launcherApps = context.getSystemService(LauncherApps.class);
        if (launcherApps != null) {
            try {
                launcherApps.unregisterCallback(launcherCallback);
            } catch (Exception e) {
                SdkLog.logError("LocalInterface", "Unable to unregister callback", e);
            }
            launcherApps.registerCallback(launcherCallback, localDataManager.getHandler());
        }
    }

    /**
     * Returns the same field as getRawSqlSyncManager.
     */
    public RawSQLiteManager getActiveSyncManager() {
        return rawSqlSyncManager;
    }

    public SqliteLocalManager getLocalDataManager() {
        return localDataManager;
    }

    public final void registerLifecycleObserver() {
        // Removing before adding keeps a single registration of this instance's observer. Process
        // lifecycle registration is global, so the static lock serializes it across instances.
        synchronized (lifecycleLock) {
            ProcessLifecycleOwner.get().getLifecycle()
                    .removeObserver(foregroundObserver);
            ProcessLifecycleOwner.get().getLifecycle()
                    .addObserver(foregroundObserver);
        }
    }

    public void syncLocalData() {
        // Does nothing when local is disabled. Otherwise it queues a task on the shared sync hub
        // that runs the manager's sync on the executor it is given. The task never reports itself
        // as complete.
        if (localDataManager == null) return;
        syncHub.schedule("syncLocalData", new Task2() {
            @Override
            public void execute(Executor ex) {
                ex.execute(new Runnable() {
                    @Override
                    public void run() {
                        managerOf(LocalInterface.this).syncLocalData();
                    }
                });
            }

            @Override
            public boolean isComplete() {
                return false;
            }
        });
    }

    /**
     * Instance field initializers run before the constructor body, so this observer and the
     * launcher callback below already exist when the constructor registers them.
     */
    public LifecycleObserver foregroundObserver = new LifecycleObserver() {

        // Set only after a sync has been scheduled. A resume while this app is not the default
        // launcher leaves it false, so a later resume can still trigger the one sync.
        boolean handled = false;

        @OnLifecycleEvent(Lifecycle.Event.ON_RESUME)
        public void onForeground() {
            if (managerOf(LocalInterface.this) == null) return;
            if (!handled && Util.isDefaultLauncher(contextOf(LocalInterface.this).getContext())) {
                // sync once per process while we are the default launcher
                if (!handled) {
                    syncLocalData();
                    handled = true;
                }
            }
        }
    };

    /**
     * Package additions, package removals and shortcut changes call the manager's syncLocalData
     * directly on the handler thread rather than through syncHub. A changed package is only
     * logged, and availability changes are ignored.
     */
    public LauncherApps.Callback launcherCallback = new LauncherApps.Callback() {
        @Override
        public void onPackageRemoved(String packageName, UserHandle user) {
            SdkLog.logDebug("onPackageRemoved, packageName = " +
                    packageName + ", user = " + user);
            if (managerOf(LocalInterface.this) == null) return;
            managerOf(LocalInterface.this).syncLocalData();
        }

        @Override
        public void onPackageAdded(String packageName, UserHandle user) {
            SdkLog.logDebug("onPackageAdded, packageName = " +
                    packageName + ", user = " + user);
            if (managerOf(LocalInterface.this) == null) return;
            managerOf(LocalInterface.this).syncLocalData();
        }

        @Override
        public void onPackageChanged(String packageName, UserHandle user) {
            // Only logged. No sync runs for a changed package.
            SdkLog.logDebug("onPackageChanged, packageName = " +
                    packageName + ", user = " + user);
        }

        @Override
        public void onPackagesAvailable(String[] packageNames, UserHandle user,
                                        boolean replacing) {
            //ignore
        }

        @Override
        public void onPackagesUnavailable(String[] packageNames, UserHandle user,
                                          boolean replacing) {
            //ignore
        }

        @Override
        public void onShortcutsChanged(String packageName, List<ShortcutInfo> shortcuts,
                                       UserHandle user) {
            SdkLog.logDebug("onShortcutsChanged, packageName = " +
                    packageName + ", user = " + user + ", shortcuts = " + shortcuts);
            if (managerOf(LocalInterface.this) == null) return;
            managerOf(LocalInterface.this).syncLocalData();
        }
    };
}
