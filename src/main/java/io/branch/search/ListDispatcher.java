/*
 * Carries one table snapshot from EntryObserver; when run, it asks the registrar's QuerySource for
 * each RawSQLiteDb and forwards the snapshot, keyed by the registrar's table, through
 * SqliteLocalManager.forwardToRawDatabase.
 */
package io.branch.search;

import java.util.List;

public class ListDispatcher implements Runnable {
    public final EntryObserver observer;
    public final List list;

    public ListDispatcher(EntryObserver entryObserver, List list) {
        this.observer = entryObserver;
        this.list = list;
    }

    @Override
    public void run() {
        for (RawSQLiteDb db : observer.registrar.callback.getQueries()) {
            SqliteLocalManager.forwardToRawDatabase(observer.registrar.manager, (DatabaseTable) observer.registrar.entry.getKey(), this.list, db);
        }

    }
}
