/*
 * Holds one contact result read from the current row of a query cursor, with the contact's icon
 * looked up by id.
 */
package com.telmera.generalsearch.search.bean;

import android.content.Context;
import android.database.Cursor;
import android.graphics.drawable.Drawable;

import com.telmera.generalsearch.search.GlobalSearchUtils;

/**
 * Search Bean for Contact Card.
 */
public class ContactBean extends SearchBaseBean {
	private int id;
	private String displayName;
	private String phoneNumber;
	private Drawable contactIcon;
	private int searchType;

	public int getSearchType() {
		return this.searchType;
	}

	public ContactBean(){}

	/**
	 * Reads contact_id, display_name and data1 from the cursor's current row; a missing column
	 * makes getColumnIndexOrThrow throw. With a null cursor all fields keep their defaults: id 0,
	 * null strings and icon, searchType 0.
	 */
	public ContactBean(Context context, Cursor cursor, int type) {
		if (cursor != null) {
			searchType = type;
			id = cursor.getInt(cursor.getColumnIndexOrThrow("contact_id"));
			displayName = cursor.getString(cursor.getColumnIndexOrThrow("display_name"));
			phoneNumber = cursor.getString(cursor.getColumnIndexOrThrow("data1"));
			contactIcon = GlobalSearchUtils.getContactIconById(context, id, false);
		}
	}

	public final int getId() {
		return id;
	}

	public final String getDisplayName() {
		return displayName;
	}

	public final Drawable getContactIcon() {
		return contactIcon;
	}

	public String toString() {
		return "contact:" + "id=" + id + " ,displayName=" + displayName
				+ " ,phoneNumber=" + phoneNumber;
	}
}
