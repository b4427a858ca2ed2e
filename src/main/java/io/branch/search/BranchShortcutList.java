package io.branch.search;

import java.util.ArrayList;
import java.util.List;

/**
 * The launcher shortcuts of one app for one user, gathered by an {@link IBranchShortcutHandler}.
 */
public class BranchShortcutList {
    public final String packageName;
    public final String appName;
    public final Long userSerial;
    private final List<LocalEntity> shortcuts = new ArrayList<>();

    public BranchShortcutList(String packageName, String appName, Long userSerial) {
        this.packageName = packageName;
        this.appName = appName;
        this.userSerial = userSerial;
    }

    public void addShortcut(String shortcutId, String label, int rank, boolean isDynamic) {
        shortcuts.add(new LocalEntity(packageName, userSerial, shortcutId, Util.encodeId(shortcutId), label, rank, isDynamic));
    }

    public List<LocalEntity> getShortcuts() {
        return shortcuts;
    }
}
