/*
 * Holds one application result: the launcher AppInfo plus the search type it was created with.
 */
package com.telmera.generalsearch.search.bean;

import com.android.launcher3.AppInfo;

public class AppBean extends SearchBaseBean {
	private int searchType;

	public int getSearchType() {
		return searchType;
	}

	private AppInfo appInfo;

	public AppBean(int type, AppInfo info) {
		searchType = type;
		appInfo = info;
	}

	public AppInfo getAppInfo() {
		return appInfo;
	}
}
