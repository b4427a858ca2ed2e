/*
 * Empty common base type so adapters can hold any kind of result bean.
 */
package com.telmera.generalsearch.search.bean;

public class SearchBaseBean {

	public SearchBaseBean() {
		super();
	}

}
