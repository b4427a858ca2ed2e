package io.branch.search;

import android.content.ContentValues;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * Class to represent a point in the tracking status history. Multiple values represent a stream of changes, meaning
 * the user had a given tracking status from its timestamp until the timestamp of the next entry.
 */
public class HistoricalTrackingStatus implements SyncItem {
    /**
     * The tracking status at the given point in time
     */
    public int status;

    /**
     * The timestamp of this status in millis since epoch
     */
    public long timestamp;

    /**
     * Initialize a new historical status.
     * @param status - The tracking status.
     * @param timestamp - The timestamp for the status in millis since epoch.
     */
    @Keep
    public HistoricalTrackingStatus(int status, long timestamp) {
        this.status = status;
        this.timestamp = timestamp;
    }

    /**
     * Rows go to tracking_status_history with the two columns written by toContentValues.
     */
    @Override
    public DatabaseTable getSyncStatement() {
        return DatabaseTable.tracking_status_history;
    }

    @Override
    public void toContentValues(ContentValues out) {
        out.put("status", status);
        out.put("timestamp", timestamp);
    }

    /**
     * Return the branch tracking status based on the inner status value.
     * @return The branch tracking status represented by this item.
     */
    public BranchConfiguration.BranchTrackingStatus getTrackingStatus() {
        // Only 1 maps to OPTED_IN; 0 and any other value read as opted out.
        return status == 1 ? BranchConfiguration.BranchTrackingStatus.OPTED_IN : BranchConfiguration.BranchTrackingStatus.OPTED_OUT;
    }

    @Override
    public boolean equals(@Nullable Object obj) {
        if (this == obj) {
            return true;
        } else if (obj != null && HistoricalTrackingStatus.class == obj.getClass()) {
            HistoricalTrackingStatus other = (HistoricalTrackingStatus)obj;
            // Equality needs both timestamp and status to match. Because classes are compared
            // exactly, a subclass instance never equals a base instance.
            return (this.timestamp == other.timestamp) && (this.status == other.status);
        }
        return false;
    }

    @Override
    public int hashCode() {
        return 31 * status + (int) (timestamp ^ (timestamp >>> 32));
    }

    @NonNull
    @Override
    public String toString() {
        return "HistoricalTrackingStatus{" +
                "status=" + status +
                ", timestamp=" + timestamp +
                '}';
    }
}
