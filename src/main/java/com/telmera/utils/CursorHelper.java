package com.telmera.utils;

import android.database.Cursor;

/**
 * Readers that return the caller's default when the column is absent from the cursor or its value
 * is SQL NULL.
 */
public class CursorHelper {

	private static final String TAG = "CursorHelper";

	/**
	 * @param cursor
	 *            Cursor to be read
	 * @param tag
	 *            query value to search in the cursor
	 * @param defaultBlob
	 *            return a default value when query value is null
	 * @return byte[]
	 */
	public static byte[] getCursorBlob(Cursor cursor, String tag, byte[] defaultBlob) {
		byte[] data = null;
		// getColumnIndex returns -1 for a column not in the projection.
		if (cursor.getColumnIndex(tag) > -1) {
			data = cursor.getBlob(cursor.getColumnIndex(tag));
		}
		return data != null ? data : defaultBlob;
	}

	/**
	 * @param cursor
	 *            Cursor to be read
	 * @param tag
	 *            query value to search in the cursor
	 * @param defaultText
	 *            return a default value when query value is null
	 * @return String
	 */
	public static String getCursorString(Cursor cursor, String tag, String defaultText) {
		String text = null;
		int columnIndex = cursor.getColumnIndex(tag);
		if (columnIndex > -1) {
			text = cursor.getString(columnIndex);
		}
		return text != null ? text : defaultText;
	}

	/**
	 * @param cursor
	 *            Cursor to be read
	 * @param tag
	 *            query value to search in the cursor
	 * @param defaultInteger
	 *            return a default value when query value is 0 or missing
	 * @return int
	 */
	public static int getCursorInteger(Cursor cursor, String tag, int defaultInteger) {
		int value = 0;
		if (cursor.getColumnIndex(tag) > -1) {
			value = cursor.getInt(cursor.getColumnIndex(tag));
		}
		// A stored 0 and a missing value look alike. With value 0 and default 5 the result is 5.
		// SQL NULL also reads as 0.
		return value != 0 ? value : defaultInteger;
	}

	/**
	 * @param cursor
	 *            Cursor to be read
	 * @param tag
	 *            query value to search in the cursor
	 * @param defaultLong
	 *            return a default value when query value is 0 or missing
	 * @return long
	 */
	public static long getCursorLong(Cursor cursor, String tag, long defaultLong) {
		long value = 0;
		if (cursor.getColumnIndex(tag) > -1) {
			value = cursor.getLong(cursor.getColumnIndex(tag));
		}
		return value != 0 ? value : defaultLong;
	}

	/**
	 * @param cursor
	 *            Cursor to be read
	 * @param tag
	 *            query value to search in the cursor
	 * @param defaultDouble
	 *            return a default value when query value is 0 or missing
	 * @return double
	 */
	public static double getCursorDouble(Cursor cursor, String tag, double defaultDouble) {
		double value = 0;
		if (cursor.getColumnIndex(tag) > -1) {
			value = cursor.getDouble(cursor.getColumnIndex(tag));
		}
		return value != 0 ? value : defaultDouble;
	}

	public static boolean getCursorBoolean(Cursor cursor, String tag, boolean defaultBoolean) {
		boolean value = defaultBoolean;
		// Only values above 0 count as true.
		if (cursor.getColumnIndex(tag) > -1 && !cursor.isNull(cursor.getColumnIndex(tag))) {
			value = cursor.getInt(cursor.getColumnIndex(tag)) > 0;
		}
		// defaultBoolean is returned only when the column is absent or null.
		return value;
	}

	/**
	 * Helper function to log cursor contents
	 * 
	 * @param cursor
	 */
	public static void logCursor(Cursor cursor) {
		if (cursor == null) {
			return;
		}
		LogUtil.d(TAG, "Cursor count:" + cursor.getCount());
		for (int i = 0; i < cursor.getColumnCount(); i++) {
			// Reads the current row only, so the cursor must already sit on a row.
			LogUtil.d(TAG, "Column " + cursor.getColumnName(i) + " : " + cursor.getString(i));
		}
	}
}
