/*
 * Links one table-to-LiveData entry of SqliteLocalManager with the QuerySource. When invoked,
 * which start triggers once per entry through CoroutineScopes.launch, it attaches an EntryObserver
 * with observeForever, so every later snapshot of that table flows on to ListDispatcher.
 */
package io.branch.search;

import androidx.lifecycle.LiveData;

import java.util.List;
import java.util.Map;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

public class ObserverRegistrar implements Function0<Unit> {
    public final SqliteLocalManager manager;
    public final Map.Entry entry;
    public final QuerySource callback;


    public ObserverRegistrar(SqliteLocalManager manager, Map.Entry entry, QuerySource callback) {
        this.manager = manager;
        this.entry = entry;
        this.callback = callback;
    }

    @Override
    public Unit invoke() {
        LiveData<List<SyncItem>> liveData = (LiveData<List<SyncItem>>) entry.getValue();
        liveData.observeForever(new EntryObserver(this));
        return Unit.INSTANCE;
    }
}
