/*
 * Declares the queries over the local_entities table. replaceAll clears the table and then
 * inserts, and the live variant reloads through getAll for the observed table.
 */
package io.branch.search;

import androidx.lifecycle.LiveData;

import java.util.List;

public abstract class LocalEntityDao {

    public abstract void insertAll(List<LocalEntity> entities);

    /**
     * Clearing comes first so the new list replaces the old rows instead of merging with them.
     */
    public void replaceAll(List<LocalEntity> entities) {
        clear();
        insertAll(entities);
    }

    public abstract List<LocalEntity> getByPackages(List<String> packageNames);

    public abstract List<LocalEntity> getAll();

    public abstract void clear();

    public LiveData<List<LocalEntity>> getLocalEntitiesLive(SafeRoomObservableProvider provider) {
        return provider.observeTable("local_entities", this::getAll);
    }
}
