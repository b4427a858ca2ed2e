/*
 * Hands out one cached SharedPreferences instance per PrefsFile and reports the matching files for
 * diagnostics. Each instance is backed by a private file named after its enum constant with a
 * "BNC_" prefix. getPrefs fills the shared cache while holding a lock on the map itself, and
 * addSharedPrefsDiagnostics lists the files on disk that carry the same prefix.
 */
package io.branch.search;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BranchSharedPrefs {
    /**
     * Filled lazily by getPrefs, which reads and writes it only while synchronized on this map.
     */
    public static final Map<PrefsFile, SharedPreferences> prefsCache = new HashMap<>();

    public enum PrefsFile {
        analytics,
        remote_config,
        raw_db,
        room_db,
        glide,
        bundle_update_lock;

        public String getFileName() {
            // Uses the constant's name, so analytics gives "BNC_analytics"; the diagnostics filter
            // relies on this prefix.
            return "BNC_" + this;
        }
    }

    public static SharedPreferences getPrefs(Context c, PrefsFile dbName) {
        synchronized (prefsCache) {
            if (prefsCache.containsKey(dbName)) return prefsCache.get(dbName);
            SharedPreferences prefs = c.getSharedPreferences(dbName.getFileName(), Context.MODE_PRIVATE);
            prefsCache.put(dbName, prefs);
            return prefs;
        }
    }

    public static void addSharedPrefsDiagnostics(BranchSearchInternal branch, JSONObject output) {
        Context context = branch.getContext();
        final File sharedPrefsDir = new File(context.getApplicationInfo().dataDir, "shared_prefs");
        // With no shared_prefs directory the output gets no "shared_prefs" key at all, unlike the
        // empty array written when no file matches.
        if (!sharedPrefsDir.exists() || !sharedPrefsDir.isDirectory()) return;

        File[] sharedPrefFiles = sharedPrefsDir.listFiles();
        if (sharedPrefFiles == null) return;

        JSONArray sharedPrefFilesJson = new JSONArray();

        for (File pref : sharedPrefFiles) {
            if (!pref.getName().startsWith("BNC_")) continue;
            try {
                JSONObject file = new JSONObject();
                file.putOpt("name", pref.getName());
                file.putOpt("full_name", pref.getAbsolutePath());
                file.putOpt("bytes", pref.length());
                sharedPrefFilesJson.put(file);
            } catch (JSONException | SecurityException e) {
                branch.logError("BranchSharedPrefs.loadSharedPrefsDiagnostics", e);
            }
        }
        try {
            output.putOpt("shared_prefs", sharedPrefFilesJson);
        } catch (JSONException e) {
            branch.logError("BranchSharedPrefs.loadSharedPrefsDiagnostics", "failed while inserting \"shared_prefs\" key", e);
        }
    }
}
