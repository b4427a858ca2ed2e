/*
 * Caches app and shortcut icon drawables in one process-wide concurrent map. The key joins the
 * package name, the hash code of the normalized user handle and, for shortcuts, the shortcut id. A
 * null handle is replaced by the calling process's user handle, or else by one built from a
 * parcel, before the key is made. Failed lookups are never stored, so they are tried again on each
 * call.
 */
package io.branch.search

import android.content.pm.LauncherApps
import android.content.pm.PackageManager
import android.graphics.drawable.Drawable
import android.os.Build
import android.os.Parcel
import android.os.Process
import android.os.UserHandle
import java.util.concurrent.ConcurrentHashMap

internal class AppIconCache {
    internal companion object {
        private val cache = ConcurrentHashMap<String, Drawable>()

        @JvmStatic
        fun getIcon(
            packageName: String,
            handle: UserHandle?,
            branchSearchInternal: BranchSearchInternal,
        ): Drawable? {
            val normHandle = handle.normalize()

            // For example, package "a.b" with a handle whose hash code is 0 gives the key
            // "a.b::0".
            val key = "$packageName::${normHandle.hashCode()}"
            var value = cache[key]
            if (value == null) {
                try {
                    val ctx = branchSearchInternal.context
                    // On Android O and later the icon is read through LauncherApps for the given
                    // user and then badged for that user; older versions fall back to the package
                    // manager's unbadged icon.
                    value = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        // The drawable is rebuilt from its constant state and mutated, so badging
                        // works on a separate instance rather than one that shares state with
                        // other loads of the same icon.
                        ctx.getSystemService(LauncherApps::class.java)!!
                            .getApplicationInfo(packageName, 0, normHandle)
                            .loadIcon(ctx.packageManager)
                            .constantState!!
                            .newDrawable()
                            .mutate()
                            .let { ctx.packageManager.getUserBadgedIcon(it, normHandle) }
                    } else {
                        ctx.packageManager.getApplicationIcon(packageName)
                    }

                    cache[key] = value
                } catch (e: PackageManager.NameNotFoundException) {
                    // Only a missing package is absorbed here; any other exception, such as a
                    // failed non-null assertion, reaches the caller.
                    value = null
                }
            }
            return value
        }

        @JvmStatic
        fun getShortcutIcon(
            packageName: String,
            handle: UserHandle?,
            id: String,
            branchSearchInternal: BranchSearchInternal
        ): Drawable? {
            val normHandle = handle.normalize()

            val key = "$packageName::${normHandle.hashCode()}::$id"
            // A null result from the loader leaves the key absent, so the next call loads again;
            // two concurrent callers may both load, and the later write wins.
            if (!cache.containsKey(key)) {
                val context = branchSearchInternal.context
                val configuration = branchSearchInternal.configuration
                configuration.shortcutIconLoader
                    .loadShortcutDrawable(context, id, packageName, normHandle)
                    ?.let { cache[key] = it }
            }
            return cache[key]
        }
        private fun UserHandle?.normalize(): UserHandle {
            return this ?: Process.myUserHandle() ?: UserHandleFactory.create(-1)
        }
        private object UserHandleFactory {
            /**
             * Writes userId into a fresh parcel and reads a UserHandle from it; this is only the
             * last fallback in normalize.
             */
            fun create(userId: Int): UserHandle = with(Parcel.obtain()) {
                writeInt(userId)
                return UserHandle.readFromParcel(this)
            }
        }

    }
}
