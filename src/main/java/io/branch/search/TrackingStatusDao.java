package io.branch.search;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.WorkerThread;
import androidx.lifecycle.LiveData;

import java.util.List;

import kotlin.jvm.functions.Function0;

/**
 * A Dao (Database Access Object) to access the history of a user's tracking status. A user will
 * have one status at any given point in time, with that status having a timestamp representing
 * when it started.
 */
public abstract class TrackingStatusDao {
    /**
     * Query to fetch the entire history of status changes.
     * @return A collection of historical tracking statuses
     */
    public abstract List<HistoricalTrackingStatus> getHistory();

    /**
     * An observable live-data object that can be subscribed to to get notified when the
     * tracking_status_history table changes; the history is re-fetched on every change.
     */
    @NonNull
    public LiveData<List<HistoricalTrackingStatus>> liveHistory(SafeRoomObservableProvider roomProvider) {
        // The table name must match the one insert writes to, or change notifications never fire.
        return roomProvider.observeTable("tracking_status_history", new Function0<List<HistoricalTrackingStatus>>() {
            @Override
            public List<HistoricalTrackingStatus> invoke() {
                return getHistory();
            }
        });
    }

    /**
     * A query for the most recent status, or null if there is none.
     */
    @Nullable
    public abstract HistoricalTrackingStatus getLatest();

    /**
     * Count the number of entries in the tracking status history.
     */
    public abstract int count();

    /**
     * Default insert takes in a single tracking status history entry, replacing on conflict.
     */
    public abstract void insert(HistoricalTrackingStatus status);

    /**
     * Delete the entry that has the smallest timestamp.
     */
    public abstract void deleteOldest();

    /**
     * Add a new historical tracking status. If the table already holds 100 or more entries,
     * one entry is deleted via deleteOldest before the new status is inserted.
     * @param status - The object representing the historical status to be added
     */
    @WorkerThread
    public void addStatus(HistoricalTrackingStatus status) {
        // With 100 rows, one timestamp's rows are removed and the new one added, leaving 100.
        // Count, delete and insert run as separate calls, not in one transaction.
        if (count() >= 100) {
            deleteOldest();
        }
        insert(status);
    }
}
