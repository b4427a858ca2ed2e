/*
 * Stand-in for the Launcher3 host (com.android.launcher3), which no registry serves: the plain
 * behaviour of the members this project calls, no more.
 */
package com.android.launcher3;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.LauncherActivityInfo;
import android.os.UserHandle;

import com.android.launcher3.util.ComponentKey;

/** An app of the all-apps list. */
public class AppInfo extends ItemInfoWithIcon {
    public static final int ITEM_TYPE_APPLICATION = 0;

    public ComponentName componentName;
    public Intent intent;

    /**
     * Unlike Launcher3, whose constructor also flags suspended apps and apps of a user in quiet
     * mode as disabled, this stub sets no such flags.
     */
    public AppInfo(Context context, LauncherActivityInfo info, UserHandle user) {
        this.componentName = info.getComponentName();
        this.user = user;
        this.container = ItemInfo.NO_ID;
        this.itemType = ITEM_TYPE_APPLICATION;
        this.title = info.getLabel();
        this.intent = makeLaunchIntent(componentName);
        LauncherAppState.getInstance(context).getIconCache().getTitleAndIcon(this, info, false);
    }

    public static Intent makeLaunchIntent(ComponentName cn) {
        return new Intent(Intent.ACTION_MAIN)
                .addCategory(Intent.CATEGORY_LAUNCHER)
                .setComponent(cn)
                .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
    }

    @Override
    public Intent getIntent() {
        return intent;
    }

    public ShortcutInfo makeShortcut() {
        return new ShortcutInfo(this);
    }

    public ComponentKey toComponentKey() {
        return new ComponentKey(componentName, user);
    }

    @Override
    public String toString() {
        return "AppInfo(" + title + ", " + componentName + ")";
    }
}
