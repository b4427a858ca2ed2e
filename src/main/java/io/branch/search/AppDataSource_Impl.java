/*
 * Reads and writes search history rows in five tables through RoomRows helpers. Each read runs a
 * fixed SQL query, newest first, and maps every cursor row with one of the mappers below. Writes
 * pass items to RoomRows.insert, and trims pass the table, its ordering column and a count.
 * Impressions are ordered by start_time and the other tables by timestamp. Only app clicks, search
 * clicks and virtual requests have a trim.
 */
package io.branch.search;

import androidx.annotation.NonNull;
import androidx.room.RoomDatabase;

import java.util.List;

/**
 * The Room implementation of {@link AppDataSource}: clicks, virtual requests, their entities and
 * impressions, newest first.
 */
public class AppDataSource_Impl extends AppDataSource {
    private final RoomDatabase db;

    /**
     * Each mapper looks up columns by name, not position, so its names must match the columns the
     * stored item writes, as AppClick's toContentValues does for these four.
     */
    private static final RoomRows.Row<AppClick> APP_CLICK = c -> new AppClick(RoomRows.string(c, "session_id"),
            RoomRows.string(c, "request_id"), RoomRows.number(c, "timestamp"), RoomRows.string(c, "package_name"));
    private static final RoomRows.Row<SearchClickEntry> SEARCH_CLICK = c -> new SearchClickEntry(RoomRows.string(c, "session_id"),
            RoomRows.string(c, "request_id"), RoomRows.number(c, "timestamp"), RoomRows.string(c, "package_name"),
            (int) RoomRows.number(c, "result_id"), RoomRows.string(c, "entity_id"));
    private static final RoomRows.Row<VirtualRequestEntity> VIRTUAL_REQUEST = c -> new VirtualRequestEntity(
            RoomRows.string(c, "request_id"), RoomRows.number(c, "timestamp"), RoomRows.string(c, "request_type"),
            RoomRows.string(c, "query"), RoomRows.string(c, "normalized_query"));
    /**
     * user_id goes through optionalNumber, unlike the other numeric columns, so an entity row may
     * hold no user id.
     */
    private static final RoomRows.Row<UnifiedEntityRow> ENTITY = c -> new UnifiedEntityRow(RoomRows.string(c, "request_id"),
            (int) RoomRows.number(c, "result_id"), RoomRows.string(c, "entity_id"), RoomRows.string(c, "package_id"),
            RoomRows.string(c, "shortcut_id"), RoomRows.optionalNumber(c, "user_id"), RoomRows.number(c, "timestamp"));
    /**
     * area is read straight from the cursor as a float, and getColumnIndexOrThrow fails on a
     * missing column rather than reading a wrong one.
     */
    private static final RoomRows.Row<UnifiedImpressionRow> IMPRESSION = c -> new UnifiedImpressionRow(
            RoomRows.string(c, "request_id"), (int) RoomRows.number(c, "result_id"), RoomRows.string(c, "entity_id"),
            c.getFloat(c.getColumnIndexOrThrow("area")), RoomRows.number(c, "start_time"), RoomRows.number(c, "duration"));

    public AppDataSource_Impl(RoomDatabase db) {
        this.db = db;
    }

    @NonNull
    @Override
    public List<AppClick> getAppClicks() {
        return RoomRows.query(db, "SELECT * FROM app_clicks ORDER BY timestamp DESC", APP_CLICK);
    }

    @NonNull
    @Override
    public List<AppClick> getAppClicks(int count) {
        // The count binds to the LIMIT placeholder; for example, getAppClicks(3) gives the three
        // newest clicks by timestamp. In SQLite a negative count places no limit.
        return RoomRows.query(db, "SELECT * FROM app_clicks ORDER BY timestamp DESC LIMIT ?", APP_CLICK, count);
    }

    @Override
    public void insertAppClick(@NonNull AppClick appClick) {
        // A single item is wrapped in a one-element list so that every insert goes through the
        // same list-taking RoomRows.insert.
        RoomRows.insert(db, java.util.Collections.singletonList(appClick));
    }

    @Override
    public void trimAppClicks(int maxToKeep) {
        // The ordering column passed here is the same one the reads sort by.
        RoomRows.trim(db, "app_clicks", "timestamp", maxToKeep);
    }

    @NonNull
    @Override
    public List<VirtualRequestEntity> getVirtualRequests() {
        return RoomRows.query(db, "SELECT * FROM unified_virtual_requests ORDER BY timestamp DESC", VIRTUAL_REQUEST);
    }

    @NonNull
    @Override
    public List<VirtualRequestEntity> getVirtualRequests(int count) {
        return RoomRows.query(db, "SELECT * FROM unified_virtual_requests ORDER BY timestamp DESC LIMIT ?", VIRTUAL_REQUEST, count);
    }

    @Override
    public void insertVirtualRequest(@NonNull VirtualRequestEntity vrq) {
        RoomRows.insert(db, java.util.Collections.singletonList(vrq));
    }

    @Override
    public void trimVirtualRequests(int maxToKeep) {
        RoomRows.trim(db, "unified_virtual_requests", "timestamp", maxToKeep);
    }

    @NonNull
    @Override
    public List<UnifiedEntityRow> getUnifiedEntities() {
        return RoomRows.query(db, "SELECT * FROM unified_entities ORDER BY timestamp DESC", ENTITY);
    }

    @NonNull
    @Override
    public List<UnifiedEntityRow> getUnifiedEntities(int count) {
        return RoomRows.query(db, "SELECT * FROM unified_entities ORDER BY timestamp DESC LIMIT ?", ENTITY, count);
    }

    @Override
    public void insertUnifiedEntities(@NonNull List<UnifiedEntityRow> unified) {
        // Entities and impressions are inserted as whole lists, and this class offers no trim for
        // their tables.
        RoomRows.insert(db, unified);
    }

    @NonNull
    @Override
    public List<UnifiedImpressionRow> getUnifiedImpressions() {
        return RoomRows.query(db, "SELECT * FROM unified_impressions ORDER BY start_time DESC", IMPRESSION);
    }

    @NonNull
    @Override
    public List<UnifiedImpressionRow> getUnifiedImpressions(int count) {
        return RoomRows.query(db, "SELECT * FROM unified_impressions ORDER BY start_time DESC LIMIT ?", IMPRESSION, count);
    }

    @Override
    public void insertUnifiedImpressions(@NonNull List<UnifiedImpressionRow> unified) {
        RoomRows.insert(db, unified);
    }

    @NonNull
    @Override
    public List<SearchClickEntry> getSearchClicks() {
        return RoomRows.query(db, "SELECT * FROM search_clicks ORDER BY timestamp DESC", SEARCH_CLICK);
    }

    @NonNull
    @Override
    public List<SearchClickEntry> getSearchClicks(int count) {
        // Search click rows come back through SEARCH_CLICK, which adds result_id and entity_id to
        // the AppClick columns.
        return RoomRows.query(db, "SELECT * FROM search_clicks ORDER BY timestamp DESC LIMIT ?", SEARCH_CLICK, count);
    }

    @Override
    public void insertSearchClick(@NonNull SearchClickEntry searchClick) {
        RoomRows.insert(db, java.util.Collections.singletonList(searchClick));
    }

    @Override
    public void trimSearchClicks(int maxToKeep) {
        RoomRows.trim(db, "search_clicks", "timestamp", maxToKeep);
    }
}
