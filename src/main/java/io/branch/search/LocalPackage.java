/*
 * Immutable row for an app package that is or was installed for a user, written to local_packages
 * through SyncItem. Besides the raw fields, it stores two normalized forms of both the original
 * and the relabeled name, produced by TextNormalizer. Two instances are equal when package name
 * and user id match, which is how LocalPackageDao pairs stored rows with freshly scanned ones.
 */
package io.branch.search;

import android.content.ContentValues;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public class LocalPackage implements SyncItem {

    @NonNull
    public final String packageName;
    @NonNull
    public final Long userId;
    @NonNull
    public final String originalName;
    @Nullable
    public final String relabeledName;
    public final boolean installed;
    /**
     * firstInstalledDate is carried over from the stored row on every merge in LocalPackageDao,
     * while installedDate comes from the fresh scan on a reinstall.
     */
    public final long firstInstalledDate;
    public final long installedDate;
    public final long uninstalledDate;
    /**
     * LocalPackageDao.syncInstalled adds one to this each time a package that was stored as
     * installed is no longer found.
     */
    public final long uninstallCount;

    public LocalPackage(@NonNull String packageName, @NonNull Long userId,
                 @NonNull String originalName, @Nullable String relabeledName, boolean installed,
                 long firstInstalledDate, long installedDate, long uninstalledDate,
                 long uninstallCount) {
        this.packageName = packageName;
        this.userId = userId;
        this.originalName = originalName;
        this.relabeledName = relabeledName;
        this.installed = installed;
        this.firstInstalledDate = firstInstalledDate;
        this.installedDate = installedDate;
        this.uninstalledDate = uninstalledDate;
        this.uninstallCount = uninstallCount;
    }

    @Override
    public DatabaseTable getSyncStatement() {
        return DatabaseTable.local_packages;
    }

    @Override
    public void toContentValues(ContentValues into) {
        into.put("package_name", packageName);
        into.put("user_id", userId);
        into.put("original_name", originalName);
        // The two calls differ only in the boolean flag. The result with true goes to
        // normalized_name and the result with false goes to case_sensitive_normalized_name. The
        // relabeled name below follows the same pattern.
        into.put("normalized_name", TextNormalizer.normalize(originalName, true));
        into.put("case_sensitive_normalized_name", TextNormalizer.normalize(originalName, false));
        into.put("relabeled_name", relabeledName);
        into.put("normalized_relabeled_name", TextNormalizer.normalize(relabeledName, true));
        into.put("case_sensitive_normalized_relabeled_name", TextNormalizer.normalize(relabeledName, false));
        into.put("is_installed", installed);
        into.put("first_installed_date", firstInstalledDate);
        into.put("installed_date", installedDate);
        into.put("uninstalled_date", uninstalledDate);
        into.put("uninstall_count", uninstallCount);
    }

    @Override
    public boolean equals(Object o) {
        // Only package name and user id are compared, so rows that differ in names, flags or dates
        // still match. userId is a boxed Long, so equals compares its value and not its reference.
        if (o instanceof LocalPackage) {
            LocalPackage other = (LocalPackage) o;
            return other.packageName.equals(packageName)
                    && other.userId.equals(userId);
        }
        return false;
    }
}
