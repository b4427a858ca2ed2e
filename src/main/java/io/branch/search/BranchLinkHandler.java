/*
 * Turns one element of a link's linking array into a handler that can first check whether it would
 * work on this device and then launch it. from picks the subclass by type; canLaunch is the check
 * and launch the real attempt, which returns a LaunchResult carrying the handler's JSON.
 * HandlerGroup builds its children through LinkingParser and tries them in order, so handlers can
 * nest. A handler is parcelled as its JSON text and rebuilt through from, so a parcel round trip
 * runs the type dispatch and the constructors' lookups again.
 */
package io.branch.search;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.LauncherApps;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.Process;
import android.os.UserHandle;
import android.os.UserManager;

import androidx.annotation.NonNull;

import java.net.URISyntaxException;
import java.util.Collections;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One way to open a link result, read from an element of its "linking" array. The "type" field
 * chooses the handler: "web" (a "url" opened in a browser), "deep_link" (a "uri" opened in the
 * link's app), "intent" (an intent "uri"), "app" (the app's launcher activity), "shortcut" (a
 * "shortcut_id" of the app, for the user with serial "user_id") and "group" (its "children",
 * tried in order).
 */
public abstract class BranchLinkHandler implements Parcelable {
    public final JSONObject json;
    public final String type;

    BranchLinkHandler(JSONObject json) {
        this.json = json;
        // type uses optString and reads "" when absent, though from has already required it
        // through getString.
        this.type = json.optString("type");
    }

    /** What a launch did: whether something opened, and the handler's data for analytics. */
    public static class LaunchResult {
        public final boolean success;
        public final JSONObject data;

        public LaunchResult(boolean success, JSONObject data) {
            this.success = success;
            this.data = data;
        }
    }

    public static BranchLinkHandler from(@NonNull JSONObject json) throws JSONException {
        // getString throws when type is missing and the default case throws for an unknown one, so
        // from returns a handler only for the six listed types.
        String type = json.getString("type");
        switch (type) {
            case "web":
                return new WebHandler(json);
            case "deep_link":
            // deep_link and intent share a class that reads its own type field to tell them apart.
            case "intent":
                return new IntentHandler(json);
            case "app":
                return new AppHandler(json);
            case "shortcut":
                return new ShortcutHandler(json);
            case "group":
                return new HandlerGroup(json);
            default:
                throw new JSONException("Unknown linking type " + type);
        }
    }

    public static String getHandlerType(BranchLinkHandler handler) {
        return handler.type;
    }

    /** Whether the link opens without anything on the device to check first. */
    public boolean isDirectlyLinkable() {
        // Only WebHandler, and a group with a directly linkable child, answer true.
        return false;
    }

    public abstract boolean canLaunch(Context context, BranchBaseLinkResult link);

    public abstract LaunchResult launch(Context context, BranchBaseLinkResult link);

    LaunchResult startActivity(Context context, Intent intent) {
        // NEW_TASK is needed because context may not be an activity, and starting an activity from
        // a non-activity context without it fails.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(intent);
            return new LaunchResult(true, json);
        } catch (ActivityNotFoundException | SecurityException e) {
            SdkLog.logException("BranchLinkHandler.launch", e);
            return new LaunchResult(false, json);
        }
    }

    static boolean resolves(Context context, Intent intent) {
        // MATCH_DEFAULT_ONLY counts only activities that accept the default category, which is
        // what startActivity needs for an implicit intent.
        return !context.getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY).isEmpty();
    }

    /** Opens a web address. */
    public static class WebHandler extends BranchLinkHandler {
        WebHandler(JSONObject json) {
            super(json);
        }

        @Override
        public boolean isDirectlyLinkable() {
            return true;
        }

        @Override
        public boolean canLaunch(Context context, BranchBaseLinkResult link) {
            // Always true without checking for a browser; launch still reports failure if no
            // activity takes the address.
            return true;
        }

        @Override
        public LaunchResult launch(Context context, BranchBaseLinkResult link) {
            // A missing url parses as an empty Uri, which will usually find no activity and fail
            // in startActivity.
            return startActivity(context, new Intent(Intent.ACTION_VIEW, Uri.parse(json.optString("url"))));
        }
    }

    /** Opens a deep link in the link's app, or an intent written as a URI. */
    public static class IntentHandler extends BranchLinkHandler {
        IntentHandler(JSONObject json) {
            super(json);
        }

        Intent intentFor(Context context, BranchBaseLinkResult link) {
            String uri = json.optString("uri");
            // Only the intent type parses the URI as a full intent; a deep link becomes a view
            // intent aimed at the link's package.
            if ("intent".equals(type)) {
                try {
                    Intent intent = Intent.parseUri(uri, Intent.URI_INTENT_SCHEME);
                    // Clearing the selector makes the intent resolve through its own component or
                    // package, which the check below inspects.
                    intent.setSelector(null);
                    // A link opens other apps, never this app's own activities.
                    String target = intent.getComponent() != null ? intent.getComponent().getPackageName() : intent.getPackage();
                    // An intent with neither a component nor a package has a null target, which
                    // never equals this app's name, so it passes.
                    return context.getPackageName().equals(target) ? null : intent;
                } catch (URISyntaxException e) {
                    SdkLog.logException("BranchLinkHandler.intentFor", e);
                    // An unparsable URI gives null, which canLaunch reports as false and launch as
                    // an unsuccessful result.
                    return null;
                }
            }
            // setPackage limits the view to the destination app, so when that app is not installed
            // resolves finds nothing and canLaunch is false.
            return new Intent(Intent.ACTION_VIEW, Uri.parse(uri)).setPackage(link.getDestinationPackageName());
        }

        @Override
        public boolean canLaunch(Context context, BranchBaseLinkResult link) {
            Intent intent = intentFor(context, link);
            return intent != null && resolves(context, intent);
        }

        @Override
        public LaunchResult launch(Context context, BranchBaseLinkResult link) {
            Intent intent = intentFor(context, link);
            return intent == null ? new LaunchResult(false, json) : startActivity(context, intent);
        }
    }

    /** Opens the launcher activity of the link's app. */
    public static class AppHandler extends BranchLinkHandler {
        AppHandler(JSONObject json) {
            super(json);
        }

        @Override
        public boolean canLaunch(Context context, BranchBaseLinkResult link) {
            // A package without a launcher activity gives null, so it cannot be opened this way.
            return context.getPackageManager().getLaunchIntentForPackage(link.getDestinationPackageName()) != null;
        }

        @Override
        public LaunchResult launch(Context context, BranchBaseLinkResult link) {
            // The launch intent is looked up again rather than kept from canLaunch, so it reflects
            // the device at launch time.
            Intent intent = context.getPackageManager().getLaunchIntentForPackage(link.getDestinationPackageName());
            return intent == null ? new LaunchResult(false, json) : startActivity(context, intent);
        }
    }

    /** Starts one of the app's launcher shortcuts. */
    public static class ShortcutHandler extends BranchLinkHandler {
        public final String shortcutId;
        public final UserHandle userHandle;

        ShortcutHandler(JSONObject json) {
            super(json);
            shortcutId = json.optString("shortcut_id");
            UserHandle user = null;
            // The user comes from the SDK's singleton context; when the SDK has no instance or
            // user_id is absent, the process's own user is used.
            BranchSearchInternal branch = BranchSearchInternal.getInstance();
            if (json.has("user_id") && branch != null) {
                // A serial number that matches no user gives null, which also falls back to the
                // process's own user below.
                user = branch.getContext().getSystemService(UserManager.class).getUserForSerialNumber(json.optLong("user_id"));
            }
            userHandle = user != null ? user : Process.myUserHandle();
        }

        @Override
        public boolean canLaunch(Context context, BranchBaseLinkResult link) {
            LauncherApps launcherApps = context.getSystemService(LauncherApps.class);
            // getShortcuts throws a SecurityException without shortcut host permission, so the
            // permission is checked first and false returned.
            if (launcherApps == null || !launcherApps.hasShortcutHostPermission()) return false;
            LauncherApps.ShortcutQuery query = new LauncherApps.ShortcutQuery()
                    .setPackage(link.getDestinationPackageName())
                    .setShortcutIds(Collections.singletonList(shortcutId))
                    .setQueryFlags(LauncherApps.ShortcutQuery.FLAG_MATCH_DYNAMIC
                            | LauncherApps.ShortcutQuery.FLAG_MATCH_MANIFEST
                            | LauncherApps.ShortcutQuery.FLAG_MATCH_PINNED);
            List<?> shortcuts = launcherApps.getShortcuts(query, userHandle);
            return shortcuts != null && !shortcuts.isEmpty();
        }

        @Override
        public LaunchResult launch(Context context, BranchBaseLinkResult link) {
            try {
                // launch does not call canLaunch first, so a missing shortcut or missing
                // permission shows up here as an exception from the launcher service.
                context.getSystemService(LauncherApps.class).startShortcut(
                        link.getDestinationPackageName(), shortcutId, null, null, userHandle);
                return new LaunchResult(true, json);
            } catch (RuntimeException e) {
                SdkLog.logException("BranchLinkHandler.ShortcutHandler.launch", e);
                return new LaunchResult(false, json);
            }
        }
    }

    /** Handlers tried in order, the first that works wins. */
    public static class HandlerGroup extends BranchLinkHandler {
        public final List<BranchLinkHandler> children;

        HandlerGroup(JSONObject json) {
            super(json);
            List<BranchLinkHandler> parsed = LinkingParser.parseLinkingArray(json.optJSONArray("children"));
            // A null parse result becomes an empty list, so a group without usable children cannot
            // launch and is not directly linkable.
            children = parsed != null ? parsed : Collections.<BranchLinkHandler>emptyList();
        }

        @Override
        public boolean isDirectlyLinkable() {
            for (BranchLinkHandler child : children) {
                if (child.isDirectlyLinkable()) return true;
            }
            return false;
        }

        @Override
        public boolean canLaunch(Context context, BranchBaseLinkResult link) {
            for (BranchLinkHandler child : children) {
                // Stops at the first child that can launch; with children deep_link to an app that
                // is not installed, then web, the web child makes this true.
                if (child.canLaunch(context, link)) return true;
            }
            return false;
        }

        @Override
        public LaunchResult launch(Context context, BranchBaseLinkResult link) {
            for (BranchLinkHandler child : children) {
                LaunchResult result = child.launch(context, link);
                // The first success is returned with that child's own data, not the group's; the
                // group's JSON is returned only when every child fails.
                if (result.success) return result;
            }
            return new LaunchResult(false, json);
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Only the JSON is written; the subclass and its fields are rebuilt from it when read.
        dest.writeString(json.toString());
    }

    public static final Parcelable.Creator<BranchLinkHandler> CREATOR = new Parcelable.Creator<BranchLinkHandler>() {
        @Override
        public BranchLinkHandler createFromParcel(Parcel in) {
            try {
                return from(new JSONObject(in.readString()));
            } catch (JSONException e) {
                // JSON that cannot be parsed, or that has a missing or unknown type, fails the
                // read with an exception rather than returning null.
                throw new IllegalStateException(e);
            }
        }

        @Override
        public BranchLinkHandler[] newArray(int size) {
            return new BranchLinkHandler[size];
        }
    };
}
