/*
 * Stores notification records in a local SQLite table named notification and exposes them in two
 * ways. The first is the ContentProvider query and insert methods, for URIs under this authority
 * whose path starts with /notification. The second is the direct methods called on the object that
 * getInstance returns. Each provider object gets its own database helper from initProvider, and
 * every helper opens the same database file. Rows become NotificationContent objects through that
 * class's cursor constructor, and objects become rows through toContentValues. The provider-level
 * delete and update only log the call and return 0.
 */
package com.telmera.trackinghit;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

import com.telmera.firebase.NotificationContent;
import com.telmera.utils.LogUtil;

import java.util.ArrayList;

public class TrackingHitProvider extends ContentProvider {

	private static final String TAG = TrackingHitProvider.class.getSimpleName();
	/**
	 * Filled on the first getInstance call. It is a separate object from any instance the system
	 * creates through the public no-argument constructor.
	 */
	private static TrackingHitProvider instance = null;

	private static final String AUTHORITY = "com.telmera.launcher.lightprovider.trackinghit";
	public static final Uri CONTENT_URI = Uri
			.parse("content://" + AUTHORITY);
	
	// For Notification
	private static final String PATH_NOTIFICATIONS = "/notification";
	public static final Uri CONTENT_URI_NOTIFICATIONS = Uri.parse(String.format("content://%1$s%2$s", AUTHORITY, PATH_NOTIFICATIONS));

	/**
	 * The first call builds the provider with its context. Later calls ignore their context and
	 * return that same object.
	 */
	public static final TrackingHitProvider getInstance(Context context) {
		if (instance == null) {
			instance = new TrackingHitProvider(context);
		}
		return instance;
	}

	private TrackingHitProvider(Context context) {
		this.initProvider(context);
	}

	/**
	 * When this constructor is used, mContext and mDBHelper stay null until onCreate runs
	 * initProvider.
	 */
	public TrackingHitProvider() {

	}

	private Context mContext;
	private TrackingHitDbHelper mDBHelper;

	@Override
	public boolean onCreate() {
		LogUtil.setBuildConfigDebug(false);
		LogUtil.d(TAG, "onCreate");
		initProvider(getContext());
		return true;
	}

	/**
	 * Building the helper does not open the file. SQLiteOpenHelper creates or upgrades the
	 * database on the first getReadableDatabase or getWritableDatabase call.
	 */
	private final void initProvider(final Context context) {
		LogUtil.d(TAG, "initProvider");
		this.mContext = context;
		this.mDBHelper = new TrackingHitDbHelper(mContext);
		
	}

	@Override
	public Cursor query(final Uri uri, final String[] projection, final String selection,
			final String[] selectionArgs, final String sortOrder) {
		LogUtil.d(TAG, String.format("query : uri = %1s", uri.getEncodedPath()));
		// A URI from another authority gives null instead of an exception.
		if (!AUTHORITY.equals(uri.getAuthority())) {
			return null;
		}

		String path = uri.getPath();
		String table = null;
		// This is the only path the method maps to a table. Any other path leaves table null, and
		// the method returns null.
		if (path.startsWith(PATH_NOTIFICATIONS)) {
			table = "notification";
		}
		if (table != null) {
			SQLiteDatabase sqlDB = mDBHelper.getReadableDatabase();
			// There is no grouping or having clause. A null projection returns every column.
			return sqlDB.query(table, projection, selection, selectionArgs,
					null, null, sortOrder);
		}
		return null;
	}

	@Override
	public String getType(Uri uri) {
		LogUtil.d(TAG, String.format("getType : uri = %1s ", uri.getEncodedPath()));
		// Every URI gets null here, so no MIME type is reported.
		return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		LogUtil.d(TAG, "insert : uri = " + uri);
		if (!AUTHORITY.equals(uri.getAuthority())) {
			return null;
		}
		SQLiteDatabase sqlDB;
		String path = uri.getPath();
		String table = null;
		if (path.startsWith(PATH_NOTIFICATIONS)) {
			table = "notification";
		}
		if (table != null) {
			sqlDB = mDBHelper.getWritableDatabase();
			// The row id from insert is not used. The method returns null whether or not a row was
			// written.
			sqlDB.insert(table, null, values);
		}
		return null;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		LogUtil.d(TAG, String.format("delete : uri = %1s", uri.getEncodedPath()));
		// Deleting rows goes through removeNotificationForPackage and removeNoticationById. This
		// method changes nothing.
		return 0;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection,
			String[] selectionArgs) {
		LogUtil.d(TAG, String.format("update : uri = %1s", uri.getEncodedPath()));
		// Changing rows goes through updateNotification. This entry point reports zero rows.
		return 0;
	}
	
	/* *********** NOTIFICATION ***************/
	public final int registerNotification(NotificationContent notifInfos) throws Exception {
		// A null argument gives 0, so 0 doubles as the "nothing registered" result.
		int rowId = 0;
        if (notifInfos == null) {
            return rowId;
        }

        final SQLiteDatabase sqlDB = mDBHelper.getWritableDatabase();
        try {
            final String nullColumnHack = null;
            long idRow = sqlDB.insert("notification", nullColumnHack, notifInfos.toContentValues());
            // SQLiteDatabase.insert returns -1 when the insert fails, for example when id_notif is
            // already used as the primary key. A failure, or a row id of 0, becomes the thrown
            // exception.
            if (idRow <= 0) {
                throw new Exception("Already Registered notif Id ");
            }
            // The long row id is narrowed to int.
            rowId = (int) idRow;
        } catch (Exception e) {
            throw e;
        }
        
        return rowId;
    }

	public final NotificationContent getNotification(Integer notifId) {

        Cursor cursor = null;
        NotificationContent notification = null;
        try {

            final SQLiteDatabase sqlDB = mDBHelper.getReadableDatabase();

            // The id is written as a quoted literal, so 42 gives id_notif = '42'. The INTEGER
            // affinity of the column lets SQLite compare this text with the stored number.
            final String selection = "id_notif = '" + notifId + "'";

            cursor = sqlDB.query("notification", null, selection, null, null, null, null);

            if (cursor == null) {
                return null;
            }

            // No matching row and a caught error both give null, so the caller cannot tell them
            // apart.
            if (cursor.getCount() == 0) {
                return null;
            }

            cursor.moveToFirst();
            // The NotificationContent constructor reads the current row. The finally block closes
            // the cursor only after that read.
            notification = new NotificationContent(cursor);
            return notification;

        } catch (Exception e) {
            e.printStackTrace();
            return null;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * The package name must match exactly. Only the first matching row is read.
     */
    public final NotificationContent getNotificationForPackageName(String packageName) {

        Cursor cursor = null;
        NotificationContent notification = null;
        try {

            final SQLiteDatabase sqlDB = mDBHelper.getReadableDatabase();

            final String selection = "package_name = ?";

            // packageName is bound as an argument instead of being joined into the SQL text.
            cursor = sqlDB.query("notification", null, selection, new String[]{packageName}, null, null, null);

            if (cursor == null) {
                return null;
            }

            if (cursor.getCount() == 0) {
                return null;
            }

            cursor.moveToFirst();
            notification = new NotificationContent(cursor);
            return notification;

        } catch (Exception e) {
            e.printStackTrace();
            return null;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Returns id_notif from the first row with this exact package name. It returns null when there
     * is no row or when any step throws.
     */
    public final Integer getNotificationIdForPackageName(String packageName) {

        Cursor cursor = null;
        Integer notifId = null;
        try {

            final SQLiteDatabase sqlDB = mDBHelper.getReadableDatabase();

            final String selection = "package_name = ?";

            cursor = sqlDB.query("notification", null, selection, new String[]{packageName}, null, null, null);

            if (cursor == null) {
                return null;
            }

            if (cursor.getCount() == 0) {
                return null;
            }

            cursor.moveToFirst();
            // If the column were missing, getColumnIndex would return -1 and getInt would throw.
            // The catch block would then turn that into null.
            notifId = cursor.getInt(cursor.getColumnIndex("id_notif"));
            return notifId;

        } catch (Exception e) {
            e.printStackTrace();
            return null;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Deletes every row whose package_name equals packageName exactly and returns how many were removed.
     */
    public final int removeNotificationForPackage(String packageName) {
        final SQLiteDatabase sqlDB = mDBHelper.getReadableDatabase();

        final String selection = "package_name = ?";

        String[] selectionArgs = {
                packageName
        };
        // SQLiteDatabase.delete returns the number of rows removed. It returns 0 when no row
        // matches.
        int count = sqlDB.delete("notification", selection, selectionArgs);

        return count;
    }

    public int removeNoticationById(Integer notifId) {
        final SQLiteDatabase sqlDB = mDBHelper.getReadableDatabase();

        final String selection = "id_notif = ?";

        // A null notifId becomes the text "null". That matches no id_notif, so the result is 0.
        String[] selectionArgs = {
                String.valueOf(notifId)
        };
        int count = sqlDB.delete("notification", selection, selectionArgs);

        return count;

    }

    public final boolean updateNotification(NotificationContent notification) {
        if (notification == null) {
            return false;
        }
        final SQLiteDatabase sqlDB = mDBHelper.getWritableDatabase();

        final String selection = "id_notif = '" + notification.getNotificationId() + "'";

        // Uses the same quoted-id selection as getNotification. It writes every value that
        // toContentValues produces.
        int nbRowAffected = sqlDB.update("notification", notification.toContentValues(), selection, null);
        LogUtil.d(TAG, "update nbRowAffected = " + nbRowAffected);
        // Returns true only when exactly one row changed. If the id is not stored, 0 rows change
        // and the result is false.
        return (nbRowAffected == 1);
    }

    public final ArrayList<NotificationContent> getNotifications() {

        Cursor cursor = null;
        // An empty table gives an empty list. Null comes back only when the query or a row
        // conversion throws.
        final ArrayList<NotificationContent> lstNotif = new ArrayList<NotificationContent>();
        try {

            final SQLiteDatabase sqlDB = mDBHelper.getReadableDatabase();

            cursor = sqlDB.query("notification", null, null, null, null, null, null);

            if (cursor != null) {
                // The cursor starts before the first row, so moveToNext visits each row once, in
                // order.
                while (cursor.moveToNext()) {
                    lstNotif.add(new NotificationContent(cursor));
                }
            }

            return lstNotif;

        } catch (Exception e) {
            e.printStackTrace();
            return null;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }
    
    /* *********** Class for SQLite **************/
	
	private class TrackingHitDbHelper extends SQLiteOpenHelper {

		private static final String DATABASE_NAME = "tracking_hit.db";
		/**
		 * When this number rises, SQLiteOpenHelper calls onUpgrade on an existing database,
		 * passing the version stored in the file as oldVersion.
		 */
		private static final int DATABASE_VERSION = 8;


		public TrackingHitDbHelper(final Context context) {
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
		}
		
		/*
		 * (non-Javadoc)
		 * @see
		 * android.database.sqlite.SQLiteOpenHelper#onCreate(android.database
		 * .sqlite.SQLiteDatabase)
		 */
		@Override
		public void onCreate(SQLiteDatabase db) {
			// A failure here is printed and not rethrown, so opening the database still finishes.
			try {
				String CREATE_NOTIFICATION_TABLE = "CREATE TABLE notification ("
						+ "id_notif INTEGER PRIMARY KEY,"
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
						+ ")";
				
				db.execSQL(CREATE_NOTIFICATION_TABLE);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		/*
		 * (non-Javadoc)
		 * @see
		 * android.database.sqlite.SQLiteOpenHelper#onUpgrade(android.database
		 * .sqlite.SQLiteDatabase, int, int)
		 */
		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

			// Only very old schema versions get the table recreated
			if (oldVersion == 0 || 
					oldVersion == 1 || 
					oldVersion == 2 || 
					oldVersion == 3) {
				// For oldVersion 0 to 3, all stored rows are dropped and the table is rebuilt with
				// the current columns. For 4 to 7, the existing table and its rows are kept
				// unchanged.
				db.execSQL("DROP TABLE IF EXISTS notification");
				onCreate(db);
			}
		}
	}
}
