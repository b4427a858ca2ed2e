/*
 * An item that writes its row values and names its target table.
 */
package io.branch.search;

import android.content.ContentValues;

public interface SyncItem {
    void toContentValues(ContentValues values);
    DatabaseTable getSyncStatement();
}
