package io.branch.search;

import androidx.lifecycle.LiveData;

import java.util.List;

import kotlin.jvm.functions.Function0;

/**
 * App usage event data access object.
 */
public abstract class AppUsageEventDao {
    public abstract void insert(List<AppUsageEventEntity> events);

    public abstract List<AppUsageEventEntity> getRecent(int limit);

    public abstract List<AppUsageEventEntity> getAll();

    public abstract void trimTo(int remaining);

    /**
     * Inserts a list of events and trims the table down to 2000.
     *
     * @param events A list of events to insert.
     */
    public void insertEvents(List<AppUsageEventEntity> events) {
        // trimTo runs after insert, so the 2000 cap applies to old and new rows together,
        // including a batch larger than 2000.
        insert(events);
        trimTo(2000);
    }
    
    /**
     * Merges the observation of all usage events with that of the recent 100 usage events.
     *
     * @param provider The notification provider to listen through.
     * @return The events we want to listen to.
     */
    public LiveData<List<AppUsageEventEntity>> liveAppUsageEvents(SafeRoomObservableProvider provider) {
        // Through LiveDataMerger, the full list is delivered once. Later table changes deliver
        // only events from the latest 100 that were absent from the previous latest 100.
        return LiveDataMerger.merge(
                provider.observeTable("app_usage_event", new Function0<List<AppUsageEventEntity>>() {
                    public List<AppUsageEventEntity> invoke() {
                        return getAll();
                    }
                }),

                provider.observeTable("app_usage_event", new Function0<List<AppUsageEventEntity>>() {
                    @Override
                    public List<AppUsageEventEntity> invoke() {
                        return getRecent(100);
                    }
                }));
    }
}
