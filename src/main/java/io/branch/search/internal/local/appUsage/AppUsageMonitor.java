package io.branch.search.internal.local.appUsage;

import android.app.AppOpsManager;
import android.app.usage.UsageEvents;
import android.app.usage.UsageStats;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.content.SharedPreferences;

import androidx.annotation.NonNull;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.OnLifecycleEvent;
import androidx.lifecycle.ProcessLifecycleOwner;

import io.branch.search.AppUsageTask;
import io.branch.search.BranchSearchInternal;
import io.branch.search.BranchSharedPrefs;
import io.branch.search.EntityBuffer;

import java.util.List;

/**
 * A background manager that keeps track of application usage, queryable via Android Framework.
 * It also attaches a listener to the app lifecycle, in order to keep an eye on changes.
 */
public class AppUsageMonitor implements LifecycleObserver {

    public static class UsageDisabledException extends Exception {
        public UsageDisabledException() {
            super("Application usage detection is disabled for this application");
        }
    }

    @NonNull public static final Object LOCK = new Object();
    @NonNull public final BranchSearchInternal branch;

    public long lastSaveTime;

    public AppUsageMonitor(@NonNull BranchSearchInternal branch) {
        this.branch = branch;
        // Only setLastSaveTime writes this key. Until it does, each new instance starts its window
        // at its own construction time.
        this.lastSaveTime = getPrefs().getLong("app_usages_last_save_time",
                System.currentTimeMillis()); // Skip data inserted prior to SDK initialization.
        registerLifecycleObserver();
    }

    @NonNull
    public final SharedPreferences getPrefs() {
        return BranchSharedPrefs.getPrefs(branch.getContext(),
                BranchSharedPrefs.PrefsFile.analytics);
    }

    public static boolean isUsageAccessGranted(@NonNull Context context) {
        AppOpsManager appOps = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
        int mode = appOps.checkOpNoThrow(AppOpsManager.OPSTR_GET_USAGE_STATS,
                android.os.Process.myUid(), context.getPackageName());
        // Only MODE_ALLOWED counts, so MODE_DEFAULT and every other mode read as not granted.
        return mode == AppOpsManager.MODE_ALLOWED;
    }

    @NonNull
    public final UsageStatsManager getUsageStatsManager() {
        return (UsageStatsManager) branch.getContext().getSystemService(Context.USAGE_STATS_SERVICE);
    }

    /**
     * Persists and sets the last save time.
     *
     * @param lastSaveTime the observed time, in millis since epoch.
     */
    public void setLastSaveTime(long lastSaveTime) {
        // apply() writes to disk asynchronously, while the field changes at once, so in-process
        // readers see the new value first.
        getPrefs().edit().putLong("app_usages_last_save_time", lastSaveTime).apply();
        this.lastSaveTime = lastSaveTime;
    }

    /**
     * Compiles in memory an {@link EntityBuffer} with the app usage of the device.
     * This will take into account usage since the last saved timestamp, and will end at the provided now time.
     *
     * @param now the end of the time window
     * @return a compiled instance of {@link EntityBuffer}
     */
    public EntityBuffer collectUsage(long now) throws UsageDisabledException {
        // This is checked on every call, because the user can revoke usage access at any time.
        if (!isUsageAccessGranted(branch.getContext())) throw new UsageDisabledException();

        EntityBuffer buffer = new EntityBuffer();
        UsageStatsManager usm = getUsageStatsManager();
        // Stats and events use the same window, lastSaveTime to now, so the buffer gets both the
        // aggregates and the single events for that span.
        collectUsageStats(buffer, usm, now);
        collectUsageEvents(buffer, usm, now);
        return buffer;
    }

    public final void collectUsageStats(@NonNull EntityBuffer buffer,
                                   @NonNull UsageStatsManager usm,
                                   long now) {
        // This will return an AGGREGATE of stats for each of the used packages, since lastSaveTime until now.
        List<UsageStats> stats = usm.queryUsageStats(
                UsageStatsManager.INTERVAL_BEST, lastSaveTime, now);
        for (UsageStats s: stats) {
            buffer.addUsageStat(s.getPackageName(), s.getTotalTimeInForeground(), s.getLastTimeUsed());
        }
    }

    // Unlike collectUsageStats, this method adds the single events of the time window.
    public final void collectUsageEvents(@NonNull EntityBuffer buffer,
                                    @NonNull UsageStatsManager usm,
                                    long now) {
        UsageEvents results = usm.queryEvents(lastSaveTime, now);
        UsageEvents.Event event;

        while (results.hasNextEvent()) {
            event = new UsageEvents.Event();
            // getNextEvent fills the given object in place.
            results.getNextEvent(event);
            buffer.addLinkEvent(event.getPackageName(), event.getTimeStamp(), event.getEventType(), event.getClassName());
        }
    }

    // ----
    // -- LIFECYCLE
    // ----

    public void registerLifecycleObserver() {
        // LOCK is static, so removing before adding leaves exactly one registration of this
        // instance, even under concurrent calls.
        synchronized (LOCK) {
            ProcessLifecycleOwner.get().getLifecycle().removeObserver(this);
            ProcessLifecycleOwner.get().getLifecycle().addObserver(this); }
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_START)
    public void onMoveToForeground() {
        // Each move to the foreground queues a new task, unless the local interface is absent or
        // local content is opted out.
        if (branch.localInterface != null && !branch.getConfiguration().isLocalContentOptedOut()) {
            branch.getLocalInterface().addStatsListener(new AppUsageTask(this));
        }
    }

}
