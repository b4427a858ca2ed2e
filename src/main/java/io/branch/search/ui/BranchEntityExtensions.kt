/*
 * Resolves a launchable component for app results only, returning null for every other entity
 * type.
 */
package io.branch.search.ui

import android.content.ComponentName
import android.content.Context
import android.content.pm.LauncherApps
import android.os.UserHandle
import io.branch.search.AppEntity

fun BranchEntity.extractComponentNameUserHandlePair(context: Context): Pair<ComponentName, UserHandle>? =
    if (this is AppEntity) {
        // Looks up activities under the app's own user handle, so results from other profiles
        // resolve within that profile.
        with(context.getSystemService(LauncherApps::class.java) as LauncherApps) {
            val activities = getActivityList(this@extractComponentNameUserHandlePair.app.packageName, this@extractComponentNameUserHandlePair.app.userHandle)
            if (activities.isNotEmpty()) {
                // An app with no launcher activities yields null; when there are several, index 0
                // is taken without ranking.
                val activity = activities[0]
                activity.componentName to this@extractComponentNameUserHandlePair.app.userHandle
            } else null
        }
    } else null
