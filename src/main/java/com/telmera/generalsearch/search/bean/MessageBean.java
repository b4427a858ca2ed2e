/*
 * Holds one SMS result. The constructor copies the id, address, body, date, thread id and person
 * id from the cursor's current row. The contact id, dispalyName and icon are filled in later
 * through setters.
 */
package com.telmera.generalsearch.search.bean;

import android.database.Cursor;
import android.graphics.drawable.Drawable;

/**
 * Bean displayed in SMS card.
 */
public class MessageBean extends SearchBaseBean {
    private long id;
    private long threadId;
    private long personId;
    private long date;
    private String address;
    private String body;
    /**
     * contactId and dispalyName are not read from the cursor; they stay 0 and null until their
     * setters are called.
     */
    private long contactId;
    private String dispalyName;
    public String getDispalyName() {
        return dispalyName;
    }

    public void setDispalyName(String dispalyName) {
        this.dispalyName = dispalyName;
    }


    public long getContactId() {
        return contactId;
    }

    public void setContactId(long contactId) {
        this.contactId = contactId;
    }
    /**
     * The icon is supplied from outside via setSmsIcon; the cursor constructor leaves it null.
     */
    private Drawable smsIcon;

    public Drawable getSmsIcon() {
        return smsIcon;
    }

    public void setSmsIcon(Drawable smsIcon) {
        this.smsIcon = smsIcon;
    }

    public MessageBean() {}

    /**
     * Every column is looked up with getColumnIndexOrThrow, so a cursor lacking any of the six
     * columns throws instead of yielding a partial bean; a null cursor leaves all fields at their
     * defaults.
     */
    public MessageBean(Cursor cursor) {
        if (cursor != null) {

            id = cursor.getLong(cursor.getColumnIndexOrThrow("_id"));
            address = cursor.getString(cursor.getColumnIndexOrThrow("address"));
            body = cursor.getString(cursor.getColumnIndexOrThrow("body"));
            date = cursor.getLong(cursor.getColumnIndexOrThrow("date"));
            threadId = cursor.getLong(cursor.getColumnIndexOrThrow("thread_id"));
            personId = cursor.getLong(cursor.getColumnIndexOrThrow("person"));

        }
    }

    public final long getId() {
        return id;
    }
    public final String getBody() {
        return body;
    }
    public final String getAddress() {
        return address;
    }
    public final long getThreadId() {
        return threadId;
    }

    public String toString() {
        return "id=" + id + " ,body=" + body
                + " ,address=" + address
                + " ,dispalyName=" + dispalyName
                + " ,contactId=" + contactId;
    }
}
