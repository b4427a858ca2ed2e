/*
 * Watches one table's LiveData and, for each non-null snapshot, posts a ListDispatcher through the
 * manager's log wrapper instead of copying inside onChanged.
 */
package io.branch.search;

import androidx.lifecycle.Observer;

import java.util.List;

public class EntryObserver implements Observer<List<SyncItem>> {
    public final ObserverRegistrar registrar;

    public EntryObserver(ObserverRegistrar registrar) {
        this.registrar = registrar;
    }

    @Override
    public void onChanged(List<SyncItem> value) {
        if (value != null) {
            registrar.manager.log.post(new ListDispatcher(this, value));
        }

    }
}
