/*
 * Stand-in for the Launcher3 host (com.android.launcher3), which no registry serves: the plain
 * behaviour of the members this project calls, no more.
 */
package com.android.launcher3;

import android.content.Intent;
import android.os.Bundle;

import com.android.launcher3.allapps.search.AllAppsSearchBarController;
import com.android.launcher3.util.ComponentKeyMapper;

import java.io.FileDescriptor;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;

/** What a launcher extension is told by the launcher, and what it supplies to it. */
public interface LauncherCallbacks {
    void onCreate(Bundle savedInstanceState);

    void onResume();

    void onStart();

    void onStop();

    void onPause();

    void onDestroy();

    void onSaveInstanceState(Bundle outState);

    void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults);

    void onActivityResult(int requestCode, int resultCode, Intent data);

    void onAttachedToWindow();

    void onDetachedFromWindow();

    void dump(String prefix, FileDescriptor fd, PrintWriter w, String[] args);

    void onHomeIntent(boolean internalStateHandled);

    boolean handleBackPressed();

    void onTrimMemory(int level);

    void onLauncherProviderChange();

    void onItemDatabaseIsModified();

    void finishBindingItems();

    void bindAllApplications(ArrayList<AppInfo> apps);

    boolean startSearch(String initialQuery, boolean selectInitialQuery, Bundle appSearchData);

    boolean hasSettings();

    AllAppsSearchBarController getAllAppsSearchBarController();

    int getSearchBarHeight();

    List<ComponentKeyMapper<AppInfo>> getPredictedApps();

    List<ComponentKeyMapper<AppInfo>> getPredictedApps(boolean wasAppsLoaded);

    void activateSlp();

    void removeSlp();

    void activateGoogleNow();

    void removeGoogleNow();
}
