/*
 * Stand-in for the Launcher3 host (com.android.launcher3), which no registry serves: the plain
 * behaviour of the members this project calls, no more.
 */
package com.android.launcher3;

import android.content.Intent;

/** An icon on the workspace or the hotseat. */
public class ShortcutInfo extends ItemInfoWithIcon {
    public Intent intent;

    public ShortcutInfo() {
        itemType = AppInfo.ITEM_TYPE_APPLICATION;
    }

    public ShortcutInfo(AppInfo app) {
        title = app.title;
        iconBitmap = app.iconBitmap;
        intent = new Intent(app.intent);
        user = app.user;
        itemType = AppInfo.ITEM_TYPE_APPLICATION;
    }

    @Override
    public Intent getIntent() {
        return intent;
    }
}
