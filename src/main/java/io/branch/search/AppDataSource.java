/*
 * Defines the storage contract for the SDK's analytics tables (app clicks, virtual requests,
 * unified entities, unified impressions and search clicks), leaving queries, inserts and trims to
 * subclasses. The concrete methods build on those abstract ones in two ways. The getLive methods
 * register two observers on the same table through a SafeRoomObservableProvider, one running the
 * full query and one the count-limited query, and combine them with LiveDataMerger. The record
 * methods insert first and then trim to the analytics records limit from the remote configuration,
 * and they do nothing when the SDK instance is absent.
 */
package io.branch.search;

import androidx.annotation.NonNull;
import androidx.lifecycle.LiveData;

import java.util.List;

import kotlin.jvm.functions.Function0;

/**
 * An abstraction for the data sources available in the SDK.
 */
@SuppressWarnings("WeakerAccess")
public abstract class AppDataSource {

    // ---------------- App clicks ---------------

    @NonNull
    public abstract List<AppClick> getAppClicks();

    /**
     * Returns entries that are merged with those from {@link #getAppClicks()}.
     */
    @NonNull public abstract List<AppClick> getAppClicks(int count);

    /**
     * Both observers watch the same "app_clicks" table, so they are driven by the same table; the
     * merge combines the full list with the 10-entry list.
     */
    @NonNull public LiveData<List<AppClick>> getLiveAppClicks(@NonNull SafeRoomObservableProvider dbp) {
        return LiveDataMerger.merge(
                dbp.observeTable("app_clicks", new Function0<List<AppClick>>() {
                    @Override
                    public List<AppClick> invoke() {
                        return getAppClicks();
                    }
                }),
                dbp.observeTable("app_clicks", new Function0<List<AppClick>>() {
                    @Override
                    public List<AppClick> invoke() {
                        return getAppClicks(10);
                    }
                }));
    }

    /**
     * Inserts the app click and trims the table if needed.
     */
    public void recordAppClick(@NonNull AppClick appClick) {
        // With no SDK instance there is no remote configuration to read a limit from, so the click
        // is dropped without being inserted.
        BranchSearchInternal ctx = BranchSearchInternal.getInstance();
        if (ctx == null) return;
        insertAppClick(appClick);
        // Trimming runs after the insert, so the new row counts toward the limit: with a limit of
        // 100 and 100 stored rows, the table briefly holds 101 before trimAppClicks(100) runs.
        trimAppClicks(ctx.getRemoteConfiguration().getAnalyticsRecordsLimit());
    }

    public abstract void insertAppClick(@NonNull AppClick appClick);

    public abstract void trimAppClicks(int maxToKeep);

    // ---------------- Virtual requests ---------------

    @NonNull
    public abstract List<VirtualRequestEntity> getVirtualRequests();

    /**
     * Returns entries that are merged with those from {@link #getVirtualRequests()}.
     */
    @NonNull public abstract List<VirtualRequestEntity> getVirtualRequests(int count);

    /**
     * Same two-observer pattern as getLiveAppClicks, on the "unified_virtual_requests" table with
     * a 10-entry limited query.
     */
    @NonNull public LiveData<List<VirtualRequestEntity>> getLiveVirtualRequests(@NonNull SafeRoomObservableProvider dbp) {
        return LiveDataMerger.merge(
                dbp.observeTable("unified_virtual_requests", new Function0<List<VirtualRequestEntity>>() {
                    @Override
                    public List<VirtualRequestEntity> invoke() {
                        return getVirtualRequests();
                    }
                }),
                dbp.observeTable("unified_virtual_requests", new Function0<List<VirtualRequestEntity>>() {
                    @Override
                    public List<VirtualRequestEntity> invoke() {
                        return getVirtualRequests(10);
                    }
                }));
    }

    /**
     * Inserts the virtual request and the unified entities and trims the virtual requests if needed.
     */
    public void recordVirtualRequest(@NonNull VirtualRequestEntity vrq, @NonNull List<UnifiedEntityRow> unified) {
        BranchSearchInternal ctx = BranchSearchInternal.getInstance();
        // Without an SDK instance, neither the request nor its unified entities are written.
        if (ctx == null) return;
        insertVirtualRequest(vrq);
        // The unified entities are inserted alongside the request, but only virtual requests are
        // trimmed afterwards; no trim method for unified entities is declared here.
        insertUnifiedEntities(unified);
        trimVirtualRequests(ctx.getRemoteConfiguration().getAnalyticsRecordsLimit());
    }

    public abstract void insertVirtualRequest(@NonNull VirtualRequestEntity vrq);

    public abstract void trimVirtualRequests(int maxToKeep);

    // ---------------- Unified entities (virtual request) ---------------

    @NonNull
    public abstract List<UnifiedEntityRow> getUnifiedEntities();

    /**
     * Returns entries that are merged with those from {@link #getUnifiedEntities()}.
     */
    @NonNull public abstract List<UnifiedEntityRow> getUnifiedEntities(int count);

    /**
     * Unified entities are written only through recordVirtualRequest in this class, which inserts
     * them together with their virtual request.
     */
    public abstract void insertUnifiedEntities(@NonNull List<UnifiedEntityRow> unified);

    /**
     * Observes "unified_entities" with a 50-entry limited query instead of the 10 used for clicks
     * and virtual requests.
     */
    @NonNull public LiveData<List<UnifiedEntityRow>> getLiveUnifiedEntities(@NonNull SafeRoomObservableProvider dbp) {
        return LiveDataMerger.merge(
                dbp.observeTable("unified_entities", new Function0<List<UnifiedEntityRow>>() {
                    @Override
                    public List<UnifiedEntityRow> invoke() {
                        return getUnifiedEntities();
                    }
                }),
                dbp.observeTable("unified_entities", new Function0<List<UnifiedEntityRow>>() {
                    @Override
                    public List<UnifiedEntityRow> invoke() {
                        return getUnifiedEntities(50);
                    }
                }));
    }

    // ---------------- Unified impressions ---------------

    @NonNull
    public abstract List<UnifiedImpressionRow> getUnifiedImpressions();

    /**
     * Returns entries that are merged with those from {@link #getUnifiedImpressions()}.
     */
    @NonNull public abstract List<UnifiedImpressionRow> getUnifiedImpressions(int count);

    /**
     * Unified impressions have insert and query methods but no trim or record method here, so
     * nothing in this class bounds their table.
     */
    public abstract void insertUnifiedImpressions(@NonNull List<UnifiedImpressionRow> unified);

    /**
     * Same merge pattern on "unified_impressions", using a 50-entry limited query.
     */
    @NonNull public LiveData<List<UnifiedImpressionRow>> getLiveUnifiedImpressions(@NonNull SafeRoomObservableProvider dbp) {
        return LiveDataMerger.merge(
                dbp.observeTable("unified_impressions", new Function0<List<UnifiedImpressionRow>>() {
                    @Override
                    public List<UnifiedImpressionRow> invoke() {
                        return getUnifiedImpressions();
                    }
                }),
                dbp.observeTable("unified_impressions", new Function0<List<UnifiedImpressionRow>>() {
                    @Override
                    public List<UnifiedImpressionRow> invoke() {
                        return getUnifiedImpressions(50);
                    }
                }));
    }

    // -------- Search clicks ---------------

    @NonNull
    public abstract List<SearchClickEntry> getSearchClicks();

    /**
     * Returns entries that are merged with those from {@link #getSearchClicks()}.
     */
    @NonNull public abstract List<SearchClickEntry> getSearchClicks(int count);

    /**
     * Same merge pattern on "search_clicks", using a 10-entry limited query.
     */
    @NonNull public LiveData<List<SearchClickEntry>> getLiveSearchClicks(@NonNull SafeRoomObservableProvider dbp) {
        return LiveDataMerger.merge(
                dbp.observeTable("search_clicks", new Function0<List<SearchClickEntry>>() {
                    @Override
                    public List<SearchClickEntry> invoke() {
                        return getSearchClicks();
                    }
                }),
                dbp.observeTable("search_clicks", new Function0<List<SearchClickEntry>>() {
                    @Override
                    public List<SearchClickEntry> invoke() {
                        return getSearchClicks(10);
                    }
                }));
    }

    public abstract void insertSearchClick(@NonNull SearchClickEntry searchClick);

    public abstract void trimSearchClicks(int maxToKeep);

    /**
     * Inserts the search click and trims the table if needed.
     */
    public void recordSearchClick(SearchClickEntry entry) {
        // Unlike the other record methods, the entry is not annotated @NonNull; it is passed to
        // insertSearchClick unchecked.
        BranchSearchInternal ctx = BranchSearchInternal.getInstance();
        if (ctx == null) return;
        insertSearchClick(entry);
        trimSearchClicks(ctx.getRemoteConfiguration().getAnalyticsRecordsLimit());
    }
}
