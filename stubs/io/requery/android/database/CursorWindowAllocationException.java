/*
 * Stand-in for io.requery:sqlite-android, which no registry here serves: the members this project
 * calls, handing on to the platform's android.database.sqlite.
 */
package io.requery.android.database;

/** Thrown when a cursor window cannot be allocated. */
public class CursorWindowAllocationException extends RuntimeException {
    public CursorWindowAllocationException(String description) {
        super(description);
    }
}
