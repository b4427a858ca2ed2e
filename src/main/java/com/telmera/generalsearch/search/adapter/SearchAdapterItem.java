/*
 * Wraps one search result bean so grid adapters can hold results of any bean subclass.
 */
package com.telmera.generalsearch.search.adapter;

import com.telmera.generalsearch.search.bean.SearchBaseBean;

public class SearchAdapterItem {

	private SearchBaseBean bean;
	
	public SearchAdapterItem(SearchBaseBean bean) {
		this.bean = bean;
	}

	public SearchBaseBean getBaseBean() {
		return bean;
	}
	
}
