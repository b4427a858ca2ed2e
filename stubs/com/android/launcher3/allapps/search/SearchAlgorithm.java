/*
 * Stand-in for the Launcher3 host (com.android.launcher3), which no registry serves: the plain
 * behaviour of the members this project calls, no more.
 */
package com.android.launcher3.allapps.search;

/** Searches the apps and reports to the callbacks. */
public interface SearchAlgorithm {
    void doSearch(String query, AllAppsSearchBarController.Callbacks callback);

    void cancel(boolean interruptActiveRequests);
}
