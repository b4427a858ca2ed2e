/*
 * Reads and writes local_packages rows through the shared RoomRows helpers. PACKAGE maps each
 * cursor row to a LocalPackage by column name, each insert call runs in one transaction, and the
 * two query variants differ only in whether uninstalled packages are included.
 */
package io.branch.search;

import androidx.room.RoomDatabase;

import java.util.Collections;
import java.util.List;

/**
 * The Room implementation of {@link LocalPackageDao}.
 */
public class LocalPackageDao_Impl extends LocalPackageDao {
    private final RoomDatabase db;

    /**
     * Any nonzero is_installed becomes true. The date and count columns are read with number,
     * which has no null case, unlike RoomRows.optionalNumber.
     */
    private static final RoomRows.Row<LocalPackage> PACKAGE = c -> new LocalPackage(RoomRows.string(c, "package_name"),
            RoomRows.number(c, "user_id"), RoomRows.string(c, "original_name"), RoomRows.string(c, "relabeled_name"),
            RoomRows.number(c, "is_installed") != 0, RoomRows.number(c, "first_installed_date"),
            RoomRows.number(c, "installed_date"), RoomRows.number(c, "uninstalled_date"), RoomRows.number(c, "uninstall_count"));

    public LocalPackageDao_Impl(RoomDatabase db) {
        this.db = db;
    }

    @Override
    public List<LocalPackage> queryAll() {
        return RoomRows.query(db, "SELECT * FROM local_packages", PACKAGE);
    }

    @Override
    public void insert(LocalPackage app) {
        // Wrapping the single package keeps it on the same transactional, replace-on-conflict path
        // as insertAll.
        RoomRows.insert(db, Collections.singletonList(app));
    }

    @Override
    public void insertAll(List<LocalPackage> apps) {
        RoomRows.insert(db, apps);
    }

    /** Every package ever seen, installed or not, so that syncInstalled can mark removals. */
    @Override
    public List<LocalPackage> queryStored() {
        return queryAll();
    }

    /** The packages installed now. */
    @Override
    public List<LocalPackage> queryCurrent() {
        return RoomRows.query(db, "SELECT * FROM local_packages WHERE is_installed = 1", PACKAGE);
    }
}
