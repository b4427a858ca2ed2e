/*
 * Stand-in for the Launcher3 host (com.android.launcher3), which no registry serves: the plain
 * behaviour of the members this project calls, no more.
 */
package com.android.launcher3;

import android.content.Context;
import android.content.Intent;
import android.util.Pair;

import com.android.launcher3.compat.UserManagerCompat;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

import java.net.URISyntaxException;

/** Reads back a shortcut stored as JSON ("intent.launch", "isAppShortcut", "userHandle"). */
public class InstallShortcutReceiver {
    private static final String LAUNCH_INTENT_KEY = "intent.launch";
    private static final String APP_SHORTCUT_TYPE_KEY = "isAppShortcut";
    private static final String USER_HANDLE_KEY = "userHandle";

    /** Null when the text is not such a shortcut. */
    public static PendingInstallShortcutInfo decode(String encoded, Context context) {
        try {
            JSONObject object = (JSONObject) new JSONTokener(encoded).nextValue();
            Intent launchIntent = Intent.parseUri(object.getString(LAUNCH_INTENT_KEY), 0);
            ShortcutInfo info = new ShortcutInfo();
            info.intent = launchIntent;
            info.user = UserManagerCompat.getInstance(context)
                    .getUserForSerialNumber(object.getLong(USER_HANDLE_KEY));
            if (info.user == null || !object.optBoolean(APP_SHORTCUT_TYPE_KEY)) return null;
            return new PendingInstallShortcutInfo(info);
        } catch (JSONException | URISyntaxException e) {
            return null;
        }
    }

    public static class PendingInstallShortcutInfo {
        private final ItemInfo mInfo;

        PendingInstallShortcutInfo(ItemInfo info) {
            mInfo = info;
        }

        public Pair<ItemInfo, Object> getItemInfo() {
            return Pair.create(mInfo, null);
        }
    }
}
