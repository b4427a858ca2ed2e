/*
 * Runs one usage collection per execute. The monitor gathers usage up to the current time, and
 * when a listener is set it receives the buffer and that time is stored as the last save time;
 * isComplete always returns false.
 */
package io.branch.search;

import io.branch.search.internal.local.appUsage.AppUsageMonitor;

import java.util.concurrent.Executor;

public class AppUsageTask implements Task2 {
    public StatsListener listener;
    public AppUsageMonitor monitor;

    public AppUsageTask(AppUsageMonitor monitor) {
        this.monitor = monitor;
    }

    public void setListener(StatsListener listener) {
        this.listener = listener;
    }

    @Override
    public void execute(Executor executor) {
        try {
            long currentTime = System.currentTimeMillis();
            EntityBuffer entities = monitor.collectUsage(currentTime);
            // Without a listener the collected buffer is dropped and the last save time is not
            // advanced.
            if (listener != null) {
                listener.onStatsUpdated(entities);
                monitor.setLastSaveTime(currentTime);
            }
        } catch (AppUsageMonitor.UsageDisabledException e) {
            // nothing is collected in this run
        }
    }

    @Override
    public boolean isComplete() {
        return false;
    }
}
