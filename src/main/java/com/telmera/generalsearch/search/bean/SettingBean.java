/*
 * Wraps a single SearchResult from the settings library for display in the settings card.
 */
package com.telmera.generalsearch.search.bean;

import com.telmera.settingslibrary.search.SearchResult;

/**
 * Setting bean displayed in Settings card.
 */
public class SettingBean extends SearchBaseBean {
	private SearchResult searchResult;

	public SettingBean(SearchResult result) {
		searchResult = result;
	}

	public SearchResult getSearchResult() {
		return searchResult;
	}
}
