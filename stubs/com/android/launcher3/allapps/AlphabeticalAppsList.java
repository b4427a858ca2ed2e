/*
 * Stand-in for the Launcher3 host (com.android.launcher3), which no registry serves: the plain
 * behaviour of the members this project calls, no more.
 */
package com.android.launcher3.allapps;

import com.android.launcher3.AppInfo;
import com.android.launcher3.util.ComponentKey;
import com.android.launcher3.util.ComponentKeyMapper;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

/**
 * The apps of the all-apps list, by title; the predicted apps above them; and the apps a search
 * filtered, in the search's order.
 */
public class AlphabeticalAppsList {
    private final ArrayList<AppInfo> mApps = new ArrayList<>();
    private final HashMap<ComponentKey, AppInfo> mComponentToAppMap = new HashMap<>();
    private final ArrayList<AppInfo> mPredictedApps = new ArrayList<>();
    private final ArrayList<AppInfo> mFilteredApps = new ArrayList<>();
    private ArrayList<ComponentKey> mSearchResults;
    private Runnable mOnChange;

    void setOnChangeListener(Runnable onChange) {
        mOnChange = onChange;
    }

    /** All apps, by title. The list is kept and updated in place. */
    public List<AppInfo> getApps() {
        return mApps;
    }

    public List<AppInfo> getPredictedApps() {
        return mPredictedApps;
    }

    /** The apps shown: the search's results when there is a filter, else all apps. */
    public List<AppInfo> getFilteredApps() {
        return mFilteredApps;
    }

    public void setApps(List<AppInfo> apps) {
        mComponentToAppMap.clear();
        for (AppInfo app : apps) mComponentToAppMap.put(app.toComponentKey(), app);
        onAppsUpdated();
    }

    public void removeApps(List<AppInfo> apps) {
        for (AppInfo app : apps) mComponentToAppMap.remove(app.toComponentKey());
        onAppsUpdated();
    }

    /** The apps the predictions name that are installed, in the predictions' order. */
    public void setPredictedApps(List<ComponentKeyMapper<AppInfo>> apps) {
        mPredictedApps.clear();
        for (ComponentKeyMapper<AppInfo> mapper : apps) {
            AppInfo app = mapper.getItem(mComponentToAppMap);
            if (app != null) mPredictedApps.add(app);
        }
        notifyChange();
    }

    /** The user answered the search's Branch permission prompt, so the list stops offering it. */
    public void removeBranchPermission() {
        notifyChange();
    }

    /** Shows only the given apps in the given order; null shows all apps again. */
    public void setOrderedFilter(ArrayList<ComponentKey> f) {
        mSearchResults = f;
        updateFilteredApps();
        notifyChange();
    }

    private void onAppsUpdated() {
        ArrayList<AppInfo> sorted = new ArrayList<>(mComponentToAppMap.values());
        Collator collator = Collator.getInstance();
        Collections.sort(sorted, (a, b) -> collator.compare(String.valueOf(a.title), String.valueOf(b.title)));
        mApps.clear();
        mApps.addAll(sorted);
        mPredictedApps.retainAll(mApps);
        updateFilteredApps();
        notifyChange();
    }

    private void updateFilteredApps() {
        mFilteredApps.clear();
        if (mSearchResults == null) {
            mFilteredApps.addAll(mApps);
            return;
        }
        for (ComponentKey key : mSearchResults) {
            AppInfo app = mComponentToAppMap.get(key);
            if (app != null) mFilteredApps.add(app);
        }
    }

    private void notifyChange() {
        if (mOnChange != null) mOnChange.run();
    }
}
