/*
 * Only AppEntity instances yield an AppInfo, built from their package name and user handle; all
 * other entities yield null.
 */
package io.branch.search.ui

import io.branch.search.AppEntity

object ModelAnalytics {

    // extract a [AppInfo?] from a [BranchEntity].
    fun getPossibleAppInfo(entity: BranchEntity): AppInfo? {
        return if (entity is AppEntity) {
            AppInfo(entity.app.packageName, entity.app.userHandle)
        } else null
    }
}
