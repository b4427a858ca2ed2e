/*
 * Stand-in for the Launcher3 host (com.android.launcher3), which no registry serves: the plain
 * behaviour of the members this project calls, no more.
 */
package com.android.launcher3.model;

import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;

import com.android.launcher3.ItemInfo;
import com.android.launcher3.ItemInfoWithIcon;
import com.android.launcher3.LauncherSettings.Favorites;
import com.android.launcher3.compat.UserManagerCompat;

/** Writes placed items into the launcher's database. */
public class ModelWriter {
    private final Context mContext;

    public ModelWriter(Context context) {
        mContext = context;
    }

    public void addItemToDatabase(ItemInfo item, long container, long screenId, int cellX, int cellY) {
        item.container = container;
        item.screenId = screenId;
        item.cellX = cellX;
        item.cellY = cellY;
        ContentValues values = new ContentValues();
        if (item instanceof ItemInfoWithIcon && ((ItemInfoWithIcon) item).title != null) {
            values.put(Favorites.TITLE, ((ItemInfoWithIcon) item).title.toString());
        }
        values.put(Favorites.INTENT, item.getIntent() == null ? null : item.getIntent().toUri(0));
        values.put(Favorites.CONTAINER, container);
        values.put(Favorites.SCREEN, screenId);
        values.put(Favorites.CELLX, cellX);
        values.put(Favorites.CELLY, cellY);
        values.put(Favorites.SPANX, item.spanX);
        values.put(Favorites.SPANY, item.spanY);
        values.put(Favorites.ITEM_TYPE, item.itemType);
        values.put(Favorites.PROFILE_ID, UserManagerCompat.getInstance(mContext).getSerialNumberForUser(item.user));
        // Unlike Launcher3, which takes a new id first, inserts on its worker thread and adds the
        // item to its loaded model, this stub inserts on the caller's thread and takes the id from
        // the returned row.
        Uri uri = mContext.getContentResolver().insert(Favorites.CONTENT_URI, values);
        if (uri != null) item.id = Long.parseLong(uri.getLastPathSegment());
    }
}
