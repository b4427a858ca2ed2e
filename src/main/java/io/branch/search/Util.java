package io.branch.search;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.LauncherActivityInfo;
import android.content.pm.LauncherApps;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Process;
import android.os.UserHandle;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Helpers shared by the SDK.
 */
public class Util {
    /** The manifest meta-data that holds the Branch key. */
    public static final String BRANCH_KEY_META_DATA = "io.branch.sdk.BranchKey";

    /** The Branch key from the app's manifest, or null when it has none. */
    public static String getBranchKey(Context context) {
        try {
            ApplicationInfo info = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            return info.metaData == null ? null : info.metaData.getString(BRANCH_KEY_META_DATA);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    public static Locale getLocale(Context context) {
        return context.getResources().getConfiguration().getLocales().get(0);
    }

    /** Whether this app is the home screen the system starts. */
    public static boolean isDefaultLauncher(Context context) {
        Intent home = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME);
        ResolveInfo info = context.getPackageManager().resolveActivity(home, PackageManager.MATCH_DEFAULT_ONLY);
        return info != null && info.activityInfo != null && context.getPackageName().equals(info.activityInfo.packageName);
    }

    public static boolean isAppInstalled(Context context, String packageName) {
        try {
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /** Whether the app has an activity the launcher can start. */
    public static boolean isAppLaunchable(BranchSearchInternal branch, String packageName) {
        return packageName != null && branch.getContext().getPackageManager().getLaunchIntentForPackage(packageName) != null;
    }

    /** Starts the app's launcher activity for the user; false when it has none. */
    public static boolean openApp(Context context, String packageName, UserHandle user) {
        LauncherApps launcherApps = context.getSystemService(LauncherApps.class);
        List<LauncherActivityInfo> activities = launcherApps.getActivityList(packageName, user);
        if (activities == null || activities.isEmpty()) return false;
        ComponentName component = activities.get(0).getComponentName();
        if (user.equals(Process.myUserHandle())) {
            context.startActivity(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                    .setComponent(component).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        } else {
            launcherApps.startMainActivity(component, user, null, null);
        }
        return true;
    }

    /** The value of the key, or null when it is absent or null. */
    public static String getString(JSONObject json, String key) {
        return json.isNull(key) ? null : json.optString(key);
    }

    public static String getOptionalString(JSONObject json, String key) {
        return getString(json, key);
    }

    /** A copy that can be changed without touching the original. */
    public static JSONObject copyDynamic(JSONObject json) throws JSONException {
        return new JSONObject(json.toString());
    }

    /** The SHA-256 of the id in hex, so that a dynamic shortcut's own id is never reported. */
    public static String encodeId(String id) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(id.getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) hex.append(String.format(Locale.ROOT, "%02x", b));
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
