/*
 * Abstract DAO for local_packages whose queries and inserts are supplied by a subclass. Two
 * methods are built on top of them. observePackages exposes queryAll as LiveData through a
 * provider. syncInstalled reconciles the stored rows with a freshly scanned package list and
 * writes the differences back. syncInstalled changes the caller's list in place, so callers should
 * not reuse it afterwards.
 */
package io.branch.search;

import androidx.lifecycle.LiveData;

import java.util.List;

import kotlin.jvm.functions.Function0;

@SuppressWarnings("WeakerAccess")
public abstract class LocalPackageDao {

    public abstract List<LocalPackage> queryAll();

    public abstract void insert(LocalPackage app);

    public abstract void insertAll(List<LocalPackage> apps);

    public abstract List<LocalPackage> queryStored();

    public abstract List<LocalPackage> queryCurrent();

    /**
     * Passes the table name and a callback that runs queryAll to the provider. The provider
     * decides when that callback is run.
     */
    public LiveData<List<LocalPackage>> observePackages(SafeRoomObservableProvider provider) {
        return provider.observeTable("local_packages", new Function0<List<LocalPackage>>() {
            @Override
            public List<LocalPackage> invoke() {
                return queryAll();
            }
        });
    }

    /**
     * Rows are paired by package name and user id through LocalPackage.equals. A stored installed
     * row missing from current is rewritten as uninstalled. A stored uninstalled row that is still
     * missing is left as it is. An installed row whose names match is dropped from current, and
     * one whose names differ is replaced by a merged row. A stored uninstalled row that shows up
     * again becomes a reinstall. Whatever remains in current, meaning new packages plus merged
     * rows, is written at the end.
     */
    public void syncInstalled(List<LocalPackage> current, long currentTimestamp) {
        List<LocalPackage> stored = queryStored();
        for (LocalPackage storedPackage : stored) {
            // The index is looked up afresh on each iteration, so removals made in earlier
            // iterations do not shift it.
            int index = current.indexOf(storedPackage);
            if (index == -1) {
                if (!storedPackage.installed) {
                    // already stored as uninstalled, keep its timestamps and counter as they are
                    continue;
                }
                SdkLog.logWithTag("LocalPackageDAO", "Package " + storedPackage.packageName
                        + " no longer installed.");
                // it is not installed anymore, so store an updated entry instead of deleting the row
                LocalPackage update = new LocalPackage(
                        storedPackage.packageName, storedPackage.userId,
                        storedPackage.originalName, storedPackage.relabeledName,
                        false, storedPackage.firstInstalledDate, storedPackage.installedDate,
                        currentTimestamp, storedPackage.uninstallCount + 1
                );
                // For example, a stored row with uninstallCount 2 is written back with installed
                // false, uninstalledDate set to currentTimestamp and uninstallCount 3.
                insert(update);
            } else {
                // check original and relabeled names for mismatches.
                // a matching entry is dropped from the list we have in memory, a mismatching one
                // is replaced with the names we got from the system
                if (storedPackage.installed) {
                    LocalPackage freshPkg = current.get(index);
                    boolean mismatch = false;
                    // A mismatch is either a relabel that appears or disappears, or a differing
                    // relabeled name. When neither of those applies, the original names are
                    // compared as well.
                    if (freshPkg.relabeledName != null && storedPackage.relabeledName == null) {
                        mismatch = true;
                    } else if (storedPackage.relabeledName != null && freshPkg.relabeledName == null) {
                        mismatch = true;
                    } else if (storedPackage.relabeledName != null && !storedPackage.relabeledName.equals(freshPkg.relabeledName)) {
                        mismatch = true;
                    } else if (!storedPackage.originalName.equals(freshPkg.originalName)) {
                        mismatch = true;
                    }

                    if (!mismatch) {
                        // everything OK, do nothing
                        current.remove(index);
                    } else {
                        // merge items preserving counters and timestamps
                        current.set(index, new LocalPackage(storedPackage.packageName, storedPackage.userId,
                                freshPkg.originalName, freshPkg.relabeledName,
                                true, storedPackage.firstInstalledDate, storedPackage.installedDate,
                                storedPackage.uninstalledDate, storedPackage.uninstallCount
                        ));
                    }
                } else {
                    LocalPackage freshPkg = current.get(index);
                    // Reinstall case: names and installedDate come from the fresh scan, while
                    // firstInstalledDate, uninstalledDate and uninstallCount are kept from the
                    // stored row so the history survives.
                    current.set(index, new LocalPackage(freshPkg.packageName, freshPkg.userId,
                            freshPkg.originalName, freshPkg.relabeledName,
                            true, storedPackage.firstInstalledDate, freshPkg.installedDate,
                            storedPackage.uninstalledDate, storedPackage.uninstallCount
                    ));
                }
            }
        }
        // Unchanged installed packages were removed above, so only new, renamed and reinstalled
        // packages are written here. Rows marked uninstalled were already written one at a time
        // through insert.
        insertAll(current);
    }
}
