/*
 * Pairs a package name with the Android user profile that owns it.
 */
package io.branch.search.ui

import android.os.UserHandle

data class AppInfo(
    val packageName: String,
    val user: UserHandle
)
