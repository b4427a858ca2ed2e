/*
 * Stand-in for the Launcher3 host (com.android.launcher3), which no registry serves: the plain
 * behaviour of the members this project calls, no more.
 */
package com.android.launcher3.allapps.search;

import android.os.Handler;
import android.os.Looper;

import com.android.launcher3.AppInfo;
import com.android.launcher3.util.ComponentKey;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/** Finds the apps whose title has a word starting with the query; reports on the main thread. */
public class DefaultAppSearchAlgorithm implements SearchAlgorithm {
    private final List<AppInfo> mApps;
    private final Handler mResultHandler = new Handler(Looper.getMainLooper());

    public DefaultAppSearchAlgorithm(List<AppInfo> apps) {
        mApps = apps;
    }

    @Override
    public void cancel(boolean interruptActiveRequests) {
        if (interruptActiveRequests) mResultHandler.removeCallbacksAndMessages(null);
    }

    @Override
    public void doSearch(final String query, final AllAppsSearchBarController.Callbacks callback) {
        final ArrayList<ComponentKey> result = getTitleMatchResult(query);
        mResultHandler.post(() -> callback.onSearchResult(query, result));
    }

    public ArrayList<ComponentKey> getTitleMatchResult(String query) {
        String queryTextLower = query.toLowerCase(Locale.getDefault());
        ArrayList<ComponentKey> result = new ArrayList<>();
        for (AppInfo info : new ArrayList<>(mApps)) {
            if (matches(info, queryTextLower)) result.add(info.toComponentKey());
        }
        return result;
    }

    public static boolean matches(AppInfo info, String query) {
        if (info.title == null) return false;
        String title = info.title.toString().toLowerCase(Locale.getDefault());
        int index = title.indexOf(query);
        while (index >= 0) {
            if (index == 0 || !Character.isLetterOrDigit(title.charAt(index - 1))) return true;
            index = title.indexOf(query, index + 1);
        }
        return false;
    }
}
