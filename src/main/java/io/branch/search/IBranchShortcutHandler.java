/*
 * Finds the enabled launcher shortcuts of an app, hands each one's id, short label, rank and
 * dynamic flag to a BranchShortcutList, and loads one shortcut's icon. Both go through query,
 * which asks LauncherApps for dynamic, manifest and pinned shortcuts and gives an empty list when
 * the service is absent, this app lacks shortcut host permission, or nothing is returned.
 */
package io.branch.search;

import android.content.Context;
import android.content.pm.LauncherApps;
import android.content.pm.ShortcutInfo;
import android.graphics.drawable.Drawable;
import android.os.UserHandle;

import java.util.Collections;
import java.util.List;

/**
 * Finds the launcher shortcuts of an app, to make them searchable.
 */
public interface IBranchShortcutHandler {

    void loadShortcuts(Context context, String packageName, UserHandle user, BranchShortcutList list);

    /**
     * Reads the shortcuts through {@link LauncherApps}, which answers only the default launcher.
     */
    class Default implements IBranchShortcutHandler, BranchConfiguration.ShortcutIconLoader {
        static final int FLAGS = LauncherApps.ShortcutQuery.FLAG_MATCH_DYNAMIC
                | LauncherApps.ShortcutQuery.FLAG_MATCH_MANIFEST
                | LauncherApps.ShortcutQuery.FLAG_MATCH_PINNED;

        List<ShortcutInfo> query(Context context, String packageName, List<String> ids, UserHandle user) {
            LauncherApps launcherApps = context.getSystemService(LauncherApps.class);
            // Without host permission the query is not made at all, so callers get an empty list
            // instead of an error.
            if (launcherApps == null || !launcherApps.hasShortcutHostPermission()) return Collections.emptyList();
            LauncherApps.ShortcutQuery query = new LauncherApps.ShortcutQuery().setPackage(packageName).setQueryFlags(FLAGS);
            // A null id list leaves the query unrestricted, so loadShortcuts gets every matching
            // shortcut of the package.
            if (ids != null) query.setShortcutIds(ids);
            List<ShortcutInfo> shortcuts = launcherApps.getShortcuts(query, user);
            return shortcuts != null ? shortcuts : Collections.<ShortcutInfo>emptyList();
        }

        @Override
        public void loadShortcuts(Context context, String packageName, UserHandle user, BranchShortcutList list) {
            for (ShortcutInfo shortcut : query(context, packageName, null, user)) {
                // Disabled shortcuts are skipped and never reach the list.
                if (!shortcut.isEnabled()) continue;
                CharSequence label = shortcut.getShortLabel();
                // A missing short label is passed on as null rather than as text.
                list.addShortcut(shortcut.getId(), label != null ? label.toString() : null, shortcut.getRank(), shortcut.isDynamic());
            }
        }

        @Override
        public Drawable loadShortcutDrawable(Context context, String shortcutId, String packageName, UserHandle user) {
            List<ShortcutInfo> shortcuts = query(context, packageName, Collections.singletonList(shortcutId), user);
            // No match, including the no-permission case, gives a null icon.
            if (shortcuts.isEmpty()) return null;
            return context.getSystemService(LauncherApps.class).getShortcutIconDrawable(shortcuts.get(0), 0);
        }
    }
}
