/*
 * Creates and versions a SQLite database that holds two tables with the same notification columns
 * and an apps table, and fills the apps table from a bundled JSON list when the database is first
 * created. onCreate builds the schema and then calls initAppData. initAppData stamps a time in
 * shared preferences and starts a worker thread that parses the list and passes it to insertApps.
 * insertApps writes the whole list in one transaction, so either every row lands or none does. A
 * version change drops all three tables and reruns onCreate, which reseeds the apps table.
 */
package com.telmera.firebase;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.alibaba.fastjson.JSON;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class NotificationOpenHelper extends SQLiteOpenHelper {

    private static final String name = "notification.db";
    /**
     * Raising this number makes onUpgrade wipe every table, stored notifications included, and
     * rebuild the schema through onCreate.
     */
    private static final int version = 3;
    private Context mContext;

    public NotificationOpenHelper(Context context) {
        super(context, name, null, version);
        mContext = context;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        String notificationTable = "CREATE TABLE notification (id_notif INTEGER PRIMARY KEY,title TEXT,redirect_url TEXT,display_url TEXT,postback_url TEXT,channel_id TEXT,lockscreen_display TEXT,segmentation_gender TEXT,segmentation_age_min TEXT,segmentation_age_max TEXT,triggered_condition INTEGER,notification_type TEXT,start_date TEXT,end_date TEXT,frequency INTEGER,wait_time INTEGER,sub_type TEXT,effective_days TEXT,app_type TEXT,messages TEXT,status_code INTEGER,status TEXT,package_name TEXT)";
        String pushTable = "CREATE TABLE push (id_notif INTEGER PRIMARY KEY,title TEXT,redirect_url TEXT,display_url TEXT,postback_url TEXT,channel_id TEXT,lockscreen_display TEXT,segmentation_gender TEXT,segmentation_age_min TEXT,segmentation_age_max TEXT,triggered_condition INTEGER,notification_type TEXT,start_date TEXT,end_date TEXT,frequency INTEGER,wait_time INTEGER,sub_type TEXT,effective_days TEXT,app_type TEXT,messages TEXT,status_code INTEGER,status TEXT,package_name TEXT)";

        db.execSQL(notificationTable);
        db.execSQL(pushTable);
        db.execSQL("create table apps(id integer primary key ,appType integer ,packageName text)");

        // Seeding starts only after the tables exist. It runs on a separate thread and writes
        // through getWritableDatabase, not through the db handed to onCreate.
        initAppData();
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.execSQL("DROP TABLE IF EXISTS " + "notification");
        db.execSQL("DROP TABLE IF EXISTS " + "push");
        db.execSQL("DROP TABLE IF EXISTS apps");
        onCreate(db);
    }

    private void initAppData() {
        SharedPreferences preferences = mContext.getSharedPreferences("Launcher", Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = preferences.edit();
        // commit writes synchronously, so the timestamp is stored before the worker thread starts.
        edit.putLong("getAppInfoTime", System.currentTimeMillis());
        edit.commit();
        new Thread(new Runnable() {
            @Override
            public void run() {
                String json = CommonUtils.getJson("gp_app_rank.json", mContext);
                try {
                    JSONObject jsonObject = new JSONObject(json);
                    // fastjson maps the payload's data array to App objects. Only org.json's
                    // JSONException is caught here, for example when the data key is missing.
                    List<App> apps = JSON.parseArray(jsonObject.get("data").toString(), App.class);
                    insertApps(apps);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * Returns true only when every row was inserted. Example: with three apps where the second
     * insert returns -1, the loop stops and the transaction is never marked successful.
     * endTransaction then rolls back the first row, and the method returns false.
     */
    public boolean insertApps(List<App> apps) {
        if (apps == null || apps.size() <= 0) return false;
        boolean sucessful = true;
        SQLiteDatabase database = null;
        try {
            database = getWritableDatabase();
            database.beginTransaction();
            for (App app : apps) {
                long insert = database.insert("apps", null, app.toContentValues());
                if (insert < 0) {
                    sucessful = false;
                    break;
                }
            }
            if (sucessful) database.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        } finally {
            if (database != null)
                try {
                    database.endTransaction();
                } catch (Exception e) {
                    e.printStackTrace();
                }
        }
        return sucessful;
    }
}
