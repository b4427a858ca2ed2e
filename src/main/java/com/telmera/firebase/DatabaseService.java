/*
 * Stores notification records, push records and a package-to-app-type list in a local SQLite
 * database reached through one NotificationOpenHelper. Each method asks the helper for a database
 * handle on every call instead of keeping one, so all of them share whatever connection the helper
 * holds open. The notification and push tables have the same columns. Rows are written from
 * NotificationContent.toContentValues and read back by passing a positioned Cursor to the
 * NotificationContent constructor. The read methods catch exceptions, print the stack trace and
 * return what they have gathered, so callers get null, an empty list or a partial list rather than
 * an exception.
 */
package com.telmera.firebase;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;
import android.util.Log;

import com.telmera.utils.LogUtil;

import java.util.ArrayList;
import java.util.List;

public class DatabaseService {

	/**
	 * Shared instance handed out by getInstance, built from the first Context passed to it.
	 */
	private static DatabaseService instance;
	
   	private NotificationOpenHelper dbOpenHelper;
   	
   	/**
   	 * Calling getWritableDatabase here opens the database once, when the service is constructed;
   	 * the returned handle is not stored.
   	 */
   	public DatabaseService(Context context) {
   		dbOpenHelper = new NotificationOpenHelper(context);
   		SQLiteDatabase database = dbOpenHelper.getWritableDatabase();
   	}
	
	/**
	 * Once the instance exists, later calls return it and ignore their context argument.
	 */
	public static final DatabaseService getInstance(Context context){
		if(instance == null){
			instance = new DatabaseService(context);
		}
		return instance;
	}
	
	/**
	 * tableName is placed verbatim into the statement, so it must be a bare table name such as
	 * "push"; IF EXISTS makes dropping a missing table do nothing.
	 */
	public void dropTable(String tableName)
	{
		SQLiteDatabase db = dbOpenHelper.getWritableDatabase();
		db.execSQL("DROP TABLE IF EXISTS " + tableName);
	}
	
	/**
	 * The tableName argument is not used. This closes the helper's shared database handle, which
	 * every other method here also obtains.
	 */
	public void closeDatabase(String tableName) {
		SQLiteDatabase db = dbOpenHelper.getWritableDatabase();
		db.close();
	}
	
	/**
	 * This is a plain CREATE TABLE with no IF NOT EXISTS, so calling it when the table already
	 * exists makes SQLite throw. id_notif is the key that update, lookup and delete match on.
	 */
	public void createNotificationTable()
	{
		SQLiteDatabase db = dbOpenHelper.getWritableDatabase();
		db.execSQL("CREATE TABLE notification (id_notif INTEGER PRIMARY KEY,"			
		+ "title TEXT,"
		+ "redirect_url TEXT,"
		+ "display_url TEXT,"
		+ "postback_url TEXT,"
		+ "channel_id TEXT,"
		+ "lockscreen_display TEXT,"
		+ "segmentation_gender TEXT,"
      	+ "segmentation_age_min TEXT,"
      	+ "segmentation_age_max TEXT,"
		+ "triggered_condition INTEGER,"
		+ "notification_type TEXT,"
		+ "start_date TEXT,"
		+ "end_date TEXT,"
		+ "frequency INTEGER,"
		+ "wait_time INTEGER,"
		+ "sub_type TEXT,"
		+ "effective_days TEXT,"
		+ "app_type TEXT,"
		+ "messages TEXT,"
		+ "status_code INTEGER,"
		+ "status TEXT,"
		+ "package_name TEXT"
		+ ")");
	}
	
	/*
	 * 创建推送记录表
	 */
	public void createPushTable()
	{
		// Same columns as the notification table; push rows are keyed by id_notif in the same way.
		SQLiteDatabase db = dbOpenHelper.getWritableDatabase();
		db.execSQL("CREATE TABLE push (id_notif INTEGER PRIMARY KEY,"			
		+ "title TEXT,"
		+ "redirect_url TEXT,"
		+ "display_url TEXT,"
		+ "postback_url TEXT,"
		+ "channel_id TEXT,"
		+ "lockscreen_display TEXT,"
		+ "segmentation_gender TEXT,"
      	+ "segmentation_age_min TEXT,"
      	+ "segmentation_age_max TEXT,"
		+ "triggered_condition INTEGER,"
		+ "notification_type TEXT,"
		+ "start_date TEXT,"
		+ "end_date TEXT,"
		+ "frequency INTEGER,"
		+ "wait_time INTEGER,"
		+ "sub_type TEXT,"
		+ "effective_days TEXT,"
		+ "app_type TEXT,"
		+ "messages TEXT,"
		+ "status_code INTEGER,"
		+ "status TEXT,"
		+ "package_name TEXT"
		+ ")");
	}
	/*
	 * 创建app列表记录表
	 */
	
	public void createAppsTable()
	{
		SQLiteDatabase db = dbOpenHelper.getWritableDatabase();
		// Each row links a packageName to an appType; a package may have several rows, and
		// getAppTypeByPackageName collects all of them.
		db.execSQL("create table apps(" 
		+ "id integer primary key ," 
		+ "appType integer ," 
		+ "packageName text)");
	}
	
	/**
	 * Records without a notification type or sub type are dropped silently. insert reports a
	 * failure, such as a duplicate id_notif, by returning -1, and that value is ignored here.
	 */
	public void insertNotification(NotificationContent notification) {
		if (notification != null
				&& notification.getNotificationType() != null
				&& notification.getSubType() != null) {
			SQLiteDatabase database = dbOpenHelper.getWritableDatabase();
			database.insert("notification", null,
					notification.toContentValues());

		}
	}

	public final boolean updateNotification(NotificationContent notification)
	{
		if(notification == null)
		{
			return false;
		}
		SQLiteDatabase database = dbOpenHelper.getWritableDatabase();
		// The id is compared as a quoted string; the INTEGER affinity of id_notif converts '7' to
		// 7 for the comparison. True is returned only when exactly one row changed, so an unknown
		// id gives false.
		int ret = database.update("notification", notification.toContentValues(), "id_notif = " + "'" + notification.getNotificationId() + "'", null);

		LogUtil.d("TrackingHitManager", "updateNotification nbRowAffected = " + ret);
		return ret == 1;
	}
	
	public void insertPush(NotificationContent notification) {
		if (notification != null
				&& notification.getNotificationType() != null
				&& notification.getSubType() != null) {
			Log.i("DatabaseService", "insertPush");
			SQLiteDatabase database = dbOpenHelper.getWritableDatabase();
			database.insert("push", null,
					notification.toContentValues());
		}
	}

	/**
	 * Deletes every push row with the given app type; String.valueOf turns a null appType into the
	 * text "null".
	 */
	private void deletePushByAppType(String appType) {
		SQLiteDatabase database = dbOpenHelper.getReadableDatabase();
		database.delete("push", "app_type = ?",
				new String[] { String.valueOf(appType) });
	}
		
	/**
	 * Inserts the whole list in one transaction, so either every row commits or none do. A null or
	 * empty list returns false without touching the database.
	 */
	public boolean insertApps(List<App> appsList) {
		
		if (appsList == null || appsList.size() <= 0) {
			return false;
		}

		SQLiteDatabase sqliteDatabase = null;
		try {
			
			sqliteDatabase = dbOpenHelper.getWritableDatabase();
			
			//开启事务
			sqliteDatabase.beginTransaction();
			// insert returns the new row id, or -1 on failure; the first negative value stops the
			// loop and leaves the transaction unmarked.
			boolean success = true;
			for (App app : appsList) {
				long ret = sqliteDatabase.insert(
						"apps",
						null,
						app.toContentValues());
				if (ret < 0) {
					success = false;
					break;
				}
			}

			boolean ret = false;
			if (success) {
				// The rows are committed by endTransaction in the finally block only if this mark
				// is set; otherwise every row added so far is rolled back.
				sqliteDatabase.setTransactionSuccessful();
				ret = true;
			} else {
				ret = false;
			}

			return ret;

		} catch (Exception e) {
			e.printStackTrace();
		} catch (Error error) {
			error.printStackTrace();
		} finally {
			try {
				// This runs on every path, including the return inside the try. The helper's
				// database stays open for the other threads that share it.
				if (sqliteDatabase != null) {
					sqliteDatabase.endTransaction();
				}

			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return false;
	}
	
	/*
	 * 获取消息中包含该包名的通知记录列表
	 */	
	public final ArrayList<NotificationContent> getNotificationsForPackageName(
			String strPackageName) {

		// A null or empty package name yields this empty list.
		ArrayList<NotificationContent> pushList = new ArrayList<NotificationContent>();

		if (TextUtils.isEmpty(strPackageName)) {
			return pushList;
		}
		Cursor cursor = null;

		try {
			// Matches notifications of sub type 1, 2 or 4 whose messages text contains the package
			// name anywhere, newest id first. For example, "com.a" also matches text containing
			// "com.ab", and an underscore in the name matches any single character.
			cursor = dbOpenHelper
					.getReadableDatabase()
					.query("notification",
							null,
							"(sub_type = 1 or sub_type = 2 or sub_type = 4) and messages like ?",
							new String[] { "%" + strPackageName + "%" }, null, null,
							"id_notif DESC");
			if (cursor == null) {
				// This path returns null instead of the empty list.
				return null;
			}
			while (cursor.moveToNext()) {
				pushList.add(new NotificationContent(cursor));
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null) {
				cursor.close();

			}
		}

		return pushList;
	}
     
	/**
	 * Runs the same query as getNotificationsForPackageName but keeps only the first row, which
	 * has the highest id_notif; any exception yields null.
	 */
	public final NotificationContent getNotificationForPackageName(String strPackageName) {

		if (TextUtils.isEmpty(strPackageName)) {
			return null;
		}
		Cursor cursor = null;
		NotificationContent notification = null;

		try {
			cursor = dbOpenHelper
					.getReadableDatabase()
					.query("notification",
							null,
							"(sub_type = 1 or sub_type = 2 or sub_type = 4) and messages like ?",
							new String[] { "%" + strPackageName + "%" }, null, null,
							"id_notif DESC");
			if (cursor == null) {
				return null;
			}
			if (cursor.moveToFirst()) {
				notification = new NotificationContent(cursor);	
				LogUtil.d("TrackingHitManager", "getNotiByPackageName notification id=" + notification.getNotificationId());
			}
		} catch (Exception e) {
			e.printStackTrace();
			notification = null;
		} finally {
			if (cursor != null) {
				cursor.close();

			}
		}

		return notification;
	}
	
	/**
	 * Returns every appType stored for the package, as strings, in no set order; an unknown
	 * package gives an empty list.
	 */
	public List<String> getAppTypeByPackageName(String strPackageName) {
		List<String> list = new ArrayList<String>();
		Cursor cursor = null;
		try {
			SQLiteDatabase database = dbOpenHelper.getReadableDatabase();
			cursor = database.query("apps", null, "packageName = ?",
					new String[] { String.valueOf(strPackageName) }, null, null, null);
			
			if (cursor != null) {
				if (cursor.getCount() == 0) {
					return list;
				} else {
					cursor.moveToFirst();
					while (!cursor.isAfterLast()) {
						list.add(cursor.getString(cursor.getColumnIndex("appType")));
						cursor.moveToNext();
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}

		return list;
	}
	
	/**
	 * The LIMIT clause rides inside the orderBy argument, so the result is the largest id as text.
	 * It is null when the table is empty or a query error occurs.
	 */
	public String getAppTypeLastId() {
		String id = null;

		Cursor cursor = null;
		try {
			SQLiteDatabase database = dbOpenHelper.getReadableDatabase();
			cursor = database.query("apps", null, null,
					null, null, null,
					"id desc limit 0,1");
			
			if (cursor != null) {
				if (cursor.getCount() == 0) {
					return null;
				} else {
					cursor.moveToFirst();
					id = cursor.getString(cursor.getColumnIndex("id"));
				}
			}

		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}

		return id;
	}

	/**
	 * Returns null, not an empty list, when no push row has this app type; otherwise returns the
	 * rows with the newest id first.
	 */
	public List<NotificationContent> getPushListByType(String type) {
		List<NotificationContent> arrayList = new ArrayList<NotificationContent>();
		Cursor cursor = null;

		try {
			SQLiteDatabase database = dbOpenHelper.getReadableDatabase();
			cursor = database.query("push", null,
					"app_type = ?", new String[] { String.valueOf(type) }, null, null,
					"id_notif desc");
			
			if (cursor != null) {
				if (cursor.getCount() == 0) {
					return null;
				}
				
				while (cursor.moveToNext()) {
					NotificationContent push = new NotificationContent(cursor);
					arrayList.add(push);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}

		return arrayList;
	}
	/**
	 * Like getPushListByType, but over all push rows in no set order; returns null when the table
	 * is empty.
	 */
	public List<NotificationContent> getPushList() {
		List<NotificationContent> arrayList = new ArrayList<NotificationContent>();
		Cursor cursor = null;

		try {
			SQLiteDatabase database = dbOpenHelper.getReadableDatabase();
			cursor = database.query("push", null, null, null, null,
					null, null);

			if (cursor != null) {
				if (cursor.getCount() == 0) {
					return null;
				}
				while (cursor.moveToNext()) {
					NotificationContent push = new NotificationContent(cursor);
					arrayList.add(push);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return arrayList;
	}
	/**
	 * Matches id_notif against the quoted id, as updateNotification does. Returns null when the id
	 * is absent; a null pushId becomes 'null', which matches no row.
	 */
	public NotificationContent getPushById(Integer pushId) {
		NotificationContent push = null;
		Cursor cursor = null;
		try {
			SQLiteDatabase database = dbOpenHelper.getReadableDatabase();
			cursor = database.query("push", null, "id_notif = " + "'"
					+ pushId + "'", null, null, null, null);
			if (cursor != null) {
				if (cursor.getCount() == 0) {
					return null;
				} else {
					cursor.moveToFirst();
					push = new NotificationContent(cursor);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}

		return push;
	}
	
	/**
	 * Same quoted-id lookup against the notification table.
	 */
	public NotificationContent getNotificationById(Integer notificationId) {
		NotificationContent notification = null;
		Cursor cursor = null;
		try {
			SQLiteDatabase database = dbOpenHelper.getReadableDatabase();
			cursor = database.query("notification", null, "id_notif = " + "'"
					+ notificationId + "'", null, null, null, null);
			if (cursor != null) {
				if (cursor.getCount() == 0) {
					return null;
				} else {
					cursor.moveToFirst();
					notification = new NotificationContent(cursor);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}

		return notification;
	}

	//根据id删除发送的通知
	public int removeNotificationById(int id) {

		// Returns the number of rows deleted, which is 0 when the id is absent.
		SQLiteDatabase database = dbOpenHelper.getReadableDatabase();
		return database.delete("notification", "id_notif = ?", new String[] { String.valueOf(id) });
	}
	
	public void removePushById(int id) {

		SQLiteDatabase database = dbOpenHelper.getReadableDatabase();
		// The count of deleted rows is discarded.
		database.delete("push", "id_notif = ?", new String[] { String.valueOf(id) });
	}
	
	public void removeApps() {
		// A null where clause removes all rows but keeps the table.
		SQLiteDatabase database = dbOpenHelper.getWritableDatabase();
		database.delete("apps", null, null);
		}
	
}
