/*
 * Holds one app shortcut as an immutable row of the local_entities table and turns it into the
 * forms the SDK needs: the id to report, a JSON linking that starts it, and the column values that
 * RoomRows.insert writes. getSyncStatement names the target table, and toContentValues fills
 * columns that match SCHEMA one for one, so the two must change together.
 */
package io.branch.search;

import android.content.ContentValues;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One launcher shortcut of an installed app, searchable as a link of that app.
 */
public class LocalEntity implements SyncItem {
    /**
     * Column definitions only, without CREATE TABLE. The three-column primary key means that
     * writing the same package, user and shortcut again under CONFLICT_REPLACE replaces the row
     * instead of adding one.
     */
    public static final String SCHEMA = "`package_name` TEXT NOT NULL, `user_id` INTEGER NOT NULL, "
            + "`shortcut_id` TEXT NOT NULL, `hashed_shortcut_id` TEXT, `name` TEXT, `rank` INTEGER NOT NULL, "
            + "`is_dynamic` INTEGER NOT NULL, PRIMARY KEY(`package_name`, `user_id`, `shortcut_id`)";

    public final String packageName;
    public final Long userId;
    public final String shortcutId;
    public final String hashedShortcutId;
    public final String name;
    public final int rank;
    public final boolean isDynamic;

    public LocalEntity(String packageName, Long userId, String shortcutId, String hashedShortcutId,
                       String name, int rank, boolean isDynamic) {
        this.packageName = packageName;
        this.userId = userId;
        this.shortcutId = shortcutId;
        this.hashedShortcutId = hashedShortcutId;
        this.name = name;
        this.rank = rank;
        this.isDynamic = isDynamic;
    }

    /** The id reported for the shortcut: a dynamic shortcut's own id is never reported. */
    public String getEntityId() {
        // hashedShortcutId is the one nullable id column in SCHEMA, so a dynamic shortcut stored
        // without a hash reports null here.
        return isDynamic ? hashedShortcutId : shortcutId;
    }

    /** The linking that starts this shortcut. */
    public JSONArray getLinking() throws JSONException {
        JSONObject shortcut = new JSONObject();
        shortcut.put("type", "shortcut");
        shortcut.put("shortcut_id", shortcutId);
        shortcut.put("user_id", userId);
        return new JSONArray().put(shortcut);
    }

    @Override
    public DatabaseTable getSyncStatement() {
        return DatabaseTable.local_entities;
    }

    @Override
    public void toContentValues(ContentValues values) {
        values.put("package_name", packageName);
        values.put("user_id", userId);
        values.put("shortcut_id", shortcutId);
        values.put("hashed_shortcut_id", hashedShortcutId);
        values.put("name", name);
        values.put("rank", rank);
        // SQLite has no boolean type, so the flag is written as 1 or 0 to fill the INTEGER NOT
        // NULL column.
        values.put("is_dynamic", isDynamic ? 1 : 0);
    }
}
