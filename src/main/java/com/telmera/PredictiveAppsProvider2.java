/*
 * Records app launches in a local SQLite database and turns them into a short list of suggested
 * apps, which it keeps in a static cache for the launcher. Each launch adds a timestamped row to
 * the log table. That app's hour score in the summary table is then recomputed from its launches
 * in the last hour. A scheduled job recomputes day scores from the last two days, resets stale
 * scores, drops empty summary rows and trims the log to 48 hours. Predictions are rebuilt on a
 * background thread from day scores, then hour scores, then stored default apps, up to five
 * entries. The database handle, helper and cache are static, so the job service uses the database
 * the provider opened.
 */
package com.telmera;

import android.app.job.JobParameters;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.PersistableBundle;
import android.os.Process;
import android.provider.BaseColumns;

import com.android.launcher3.AppInfo;
import com.android.launcher3.LauncherSettings;
import com.android.launcher3.util.ComponentKey;
import com.android.launcher3.util.ComponentKeyMapper;
import com.telmera.firebase.JobScheduleHandler;
import com.telmera.settings.Settings;
import com.telmera.settings.SettingsActivity;
import com.telmera.utils.LogUtil;
import com.telmera.wikotracking.TrackingUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

/**
 * Content provider storing usage log of apps and calculating the predicted app
 * based on a set of heuristics.
 */
public class PredictiveAppsProvider2 extends ContentProvider {
    public static final String TAG = "PredictiveAppsProvider2";
    /**
     * Bundle key under which call() and insertDefaultApps expect an ArrayList of component strings
     * in the "package class" form built by buildComponentString.
     */
    public static final String DEFAULT_APPS = "defaultApps";

    public static final String AUTHORITY = "com.telmera.launcher.light.provider.predictive";

    /**
     * Column holding the "package class" string of a component; it is the primary key of the
     * summary and default tables and the join value between all three tables.
     */
    private static final String ID_APP = "id_app";
    private static final String TIMESTAMP = "timestamp";
    private static final String DAYWEEK = "dayweek";
    private static final String SCORING_DAY = "scoring_day";
    private static final String SCORING_HOUR = "scoring_hour";
    /**
     * Time the day score of a summary row was last written; rows whose stamp is more than 24 hours
     * old get their day score reset by the job.
     */
    private static final String TIMESTAMP_SCORING_DAY = "timestamp_day";
    /**
     * Time the hour score was last written; rows whose stamp is more than one hour old get their
     * hour score reset to 0 by the job.
     */
    private static final String TIMESTAMP_SCORING_HOUR = "timestamp_hour";


    private static final String TABLE_LOG = "table_log";
    /**
     * Log table, one row per launch, holding the component string, the formatted launch time and
     * the weekday.
     */
    private static final String CREATE_TABLE_LOG =
            "CREATE TABLE " + TABLE_LOG + " (" + BaseColumns._ID
                    + " INTEGER PRIMARY KEY AUTOINCREMENT," + ID_APP + " TEXT," + TIMESTAMP + " " +
                    "DATETIME," + DAYWEEK + " INTEGER)";

    private static final String TABLE_SUMMARY = "table_summary";
    /**
     * Summary table, one row per component, holding both scores and the time each one was last
     * written.
     */
    private static final String CREATE_TABLE_SUMMARY =
            "CREATE TABLE " + TABLE_SUMMARY + " (" + ID_APP + " TEXT PRIMARY KEY," + SCORING_DAY +
                    " INTEGER," + SCORING_HOUR + " INTEGER," + TIMESTAMP_SCORING_DAY + " DATETIME,"
                    + TIMESTAMP_SCORING_HOUR + " DATETIME)";

    private static final String TABLE_DEFAULT_APPS = "default_apps";
    /**
     * Default apps table, one row per component string; predictions fall back to it when the
     * scores give fewer than five apps.
     */
    private static final String CREATE_TABLE_DEFAULT = "CREATE TABLE " + TABLE_DEFAULT_APPS +
            " (" + ID_APP + " TEXT PRIMARY KEY)";

    private static final String TYPE_DATE = " DATETIME";

    /**
     * Static so that the static job methods can reach the database this provider opened; it stays
     * null until createDb runs.
     */
    private static SQLiteDatabase mDataBase;

    /**
     * Per-instance lock that serializes the background writes and the prediction reads of one
     * provider; the static scoring methods run by the job do not take it.
     */
    private final Object myLock = new Object();
    private static PredictiveAppDbHelper mDBHelper;

    /**
     * Stays null until setDefaultApps runs or the first background rebuild finishes; it is always
     * replaced by a new list and never changed in place.
     */
    private static List<ComponentKeyMapper<AppInfo>> sPredictedApps;

    private static final String JOB_DAILY_PREDICTIVE_UPDATE = "JOB_DAILY_PREDICTIVE_UPDATE";

    private static final int TABLE_LOG_ = 1;
    private static final int TABLE_SUMMARY_ = 2;
    private static final UriMatcher uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);

    public PredictiveAppsProvider2() {
    }

    /**
     * Handler() binds to the Looper of the calling thread, so this constructor must run on a
     * thread that has one; with flipOn false nothing is scheduled.
     */
    public PredictiveAppsProvider2(Context context, boolean flipOn) {
        Handler handler = new Handler();
        if (flipOn) {
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // Runs once, 1 * 60 * 1000 = 60,000 ms after construction, asking the settings
                    // screen code to switch the predictive job on.
                    SettingsActivity.Settingsfragment.tunePredictiveJob(context, true);
                }
            }, 1 * 60 * 1000);
        }
    }

    /**
     * Order the scoring job an hourly tick.
     */
    public static void startDailyUpdate(Context context) {
        LogUtil.d(TAG, "order job daily  recurrent job");
        PersistableBundle bundle = new PersistableBundle();
        // The interval is 60 * 60 * 1000 = 3,600,000 ms, and the bundle is passed empty.
        JobScheduleHandler.startPredictiveJob(context, bundle, 60 * 60 * 1000); //every hour
    }

    public static void stopDailyUpdate(Context context) {
        JobScheduleHandler.stopPreditiveJob(context);
    }


    /**
     * @param predictedApps default predictive applications
     */
    public static void setDefaultApps(List<PredictedApp> predictedApps) {
        // Builds the list in a local variable first, so readers of the cache see either the old
        // list or the complete new one.
        List<ComponentKeyMapper<AppInfo>> tempKey = new ArrayList<>();
        for (PredictedApp predictedApp : predictedApps) {
            tempKey.add(new ComponentKeyMapper<>(buildComponentKey(predictedApp.component)));
        }
        sPredictedApps = tempKey;
    }


    /**
     * Requests loading of the default predictive values when no predicted apps are cached.
     */
    public static void checkDefaultApps(ContentResolver resolver) {
        // Requests a load only when the cache is null or empty; otherwise the call does nothing.
        if (sPredictedApps == null || sPredictedApps.size() == 0)
            LauncherSettings.Settings.call(resolver, "load_predictive");
    }

    @Override
    public boolean onCreate() {
        LogUtil.setBuildConfigDebug(false);

        final Context context = getContext();
        initProvider(context);

        // Reports failure to the framework when the database could not be opened.
        return mDataBase != null;
    }


    private void initProvider(Context context) {
        LogUtil.d(TAG, "initProvider");
        createDb(context);
    }

    private void createDb(Context context) {
        // The helper is built on the application context because it is held in a static field that
        // outlives any single component.
        mDBHelper = new PredictiveAppDbHelper(context.getApplicationContext());
        mDataBase = mDBHelper.getWritableDatabase();
        // Write-ahead logging lets the prediction reads proceed while a background thread is
        // writing.
        mDataBase.enableWriteAheadLogging();
    }

    @Override
    public Bundle call(String method, String arg, Bundle extras) {
        // Only "setDefaultPredictive" is handled, and only while suggested apps are enabled; any
        // other method is ignored, and the result is always null.
        if (Settings.isSuggestedAppEnabled(getContext()) && method.equals("setDefaultPredictive")) {
            // Reopens the database if the static handles are null, because insertDefaultApps
            // writes through mDataBase.
            if (mDBHelper == null || mDataBase == null)
                createDb(getContext());

            insertDefaultApps(extras);
        }

        return null;
    }

    /**
     * Remove a package events from the provider.
     */
    public void deleteDataWhenUninstallApp(final ComponentName componentName) {
        // Checked before the thread starts, so nothing runs when the provider has no open
        // database.
        if (mDataBase == null)
            return;

        new Thread(new Runnable() {

            @Override
            public void run() {
                synchronized (myLock) {
                    if (componentName == null)
                        return;

                    // Deletes only rows whose ID_APP exactly matches the "package class" string;
                    // rows in the default apps table are kept.
                    String[] component = new String[]{buildComponentString(componentName)};
                    try {
                        int deleteLog = mDataBase.delete(TABLE_LOG, ID_APP + " = ?", component);
                        int deleteSummary = mDataBase.delete(TABLE_SUMMARY, ID_APP + " = ?",
                                component);
                        LogUtil.d(TAG, "deleteLog :" + deleteLog + "  deleteSummary :" + deleteSummary);

                    } catch (Exception e) {
                        throw e;
                    }
                }
            }
        }).start();

    }

    /**
     * Logs a launch of the given component and updates its hour scoring.
     */
    public void updateComponentCount(Context context, final ComponentName component) {
        // Each launch gets its own thread; the lock makes the insert and the score update run
        // together, without other writers in between.
        new Thread(new Runnable() {

            @Override
            public void run() {
                synchronized (myLock) {
                    if (component == null) {
                        return;
                    }

                    // The zero-padded, most-significant-first format makes text comparison in
                    // SQLite match time order, which the ">" and "<" selections in this class rely
                    // on.
                    SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
                    Calendar dateTime = Calendar.getInstance();
                    String componentName = buildComponentString(component);

                    ContentValues cv = new ContentValues();
                    cv.put(TIMESTAMP, dateFormat.format(dateTime.getTime()));
                    // Calendar numbers the weekdays from 1 for Sunday to 7 for Saturday.
                    cv.put(DAYWEEK, dateTime.get(Calendar.DAY_OF_WEEK));
                    cv.put(ID_APP, componentName);
                    try {
                        // The insert comes before updateHourSummary so that the count includes
                        // this launch; with two earlier launches in the last hour, the stored hour
                        // score becomes 3.
                        long rowId = mDataBase.insert(TABLE_LOG, null, cv);
                        LogUtil.d(TAG, "table_log rowId insert :" + rowId);
                        updateHourSummary(component);
                    } catch (Exception e) {
                        throw e;
                    }
                }
            }
        }).start();
    }

    /**
     * to record default apps in the table
     *
     * @param apps bundle of default predictive App
     */
    public void insertDefaultApps(final Bundle apps) {
        new Thread(new Runnable() {

            @Override
            public void run() {
                synchronized (myLock) {
                    // Returning here also skips the prediction rebuild below, so a bundle without
                    // a list leaves the cache as it is.
                    if (apps == null || apps.get(DEFAULT_APPS) == null) return;
                    ArrayList<String> appsList = apps.getStringArrayList(DEFAULT_APPS);
                    if (appsList == null || appsList.size() == 0) return;

                    // One ContentValues object is reused; each put replaces the ID_APP value of
                    // the previous iteration.
                    ContentValues cv = new ContentValues();
                    for (String appName : appsList) {
                        cv.put(ID_APP, appName);
                        Cursor check = null;
                        try {
                            // Looks for an existing row first, so an app already stored is skipped
                            // rather than inserted twice.
                            check = mDataBase.query(TABLE_DEFAULT_APPS, null, ID_APP + " = ? ", new String[]{appName}, null, null, null);
                            if (!check.moveToFirst()) {
                                mDataBase.insert(TABLE_DEFAULT_APPS, null, cv);
                                LogUtil.d(TAG, "default_apps defaultApps insert :" + appName);
                            }
                        } catch (Exception e) {
                            // A failure for one app is reported and the loop moves on to the next
                            // app.
                            TrackingUtils.getInstance().logException(e);
                        } finally {
                            if (check != null) {
                                check.close();
                            }
                        }
                    }
                }

                /**whenever default are modified all predictive apps are reloaded*/
                getPredictionsAsync(null);
            }
        }).start();
    }

    /**
     * once new log is being inserted
     */
    public void updateHourSummary(ComponentName component) {
        // Public and does not take the lock itself; updateComponentCount calls it while holding
        // myLock.
        if (component == null)
            return;

        String componentName = buildComponentString(component);
        Calendar currentTimeCal = Calendar.getInstance();
        Calendar copyTime = (Calendar) currentTimeCal.clone();
        // Starts the one-hour window; with a current time of 10:30:00, launches after 09:30:00 are
        // counted.
        currentTimeCal.add(Calendar.HOUR, -1);
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());

        String selection = ID_APP + " = ? AND " + TIMESTAMP + " > ?";
        String[] selectionArgs = new String[]{componentName, dateFormat.format(currentTimeCal.getTime())};
        Cursor cursor = null;
        try {
            cursor = mDataBase.query(TABLE_LOG, null, selection, selectionArgs, null, null, null);
            LogUtil.d(TAG, "From TABLE_LOG count within hour " + componentName + " : " + cursor.getCount());

            ContentValues cv = new ContentValues();
            cv.put(ID_APP, componentName);
            // The hour score is the number of matching log rows, not an increment of the old
            // value.
            cv.put(SCORING_HOUR, cursor.getCount());
            cv.put(TIMESTAMP_SCORING_HOUR, dateFormat.format(copyTime.getTime()));

            // Updates the existing summary row; when no row matched, a new one is inserted with
            // only the hour fields set, so its day fields stay NULL.
            long update = mDataBase.update(TABLE_SUMMARY, cv, ID_APP + "= ?", new String[]{componentName});
            if (update == 0) {//nothing has been updated
                mDataBase.insertWithOnConflict(TABLE_SUMMARY, null, cv, SQLiteDatabase.CONFLICT_REPLACE);
            }
            LogUtil.d(TAG, "update TABLE_SUMMARY counter scoring");

        } catch (Exception e) {
            LogUtil.e(TAG, e.getMessage());
            throw e;
        } finally {
            if (cursor != null)
                cursor.close();
        }

    }

    /**
     * remove old log
     */
    private static void clearOld() {

        Calendar currentTimeCal = Calendar.getInstance();
        // The 48-hour cutoff matches the two-day window that reviseScoringDays counts over, so log
        // rows still needed for day scores are kept.
        currentTimeCal.add(Calendar.HOUR, -48);

        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());

        String selection = TIMESTAMP + " < ?";
        String[] selectionArgs = new String[]{dateFormat.format(currentTimeCal.getTime())};
        try {
            int delete = mDataBase.delete(TABLE_LOG, selection, selectionArgs);
            LogUtil.d(TAG, "clear old entries  : " + delete);
        } catch (Exception e) {
            LogUtil.e(TAG, e.getMessage());
            TrackingUtils.getInstance().logException(e);
        }

    }

    /**
     * Scheduled job recomputing the scorings and clearing the log.
     */
    public static class DailyScoringUpdate extends JobService {

        @Override
        public boolean onStartJob(JobParameters jobParameters) {
            // A null helper means that no provider instance has created the database in this
            // process, so the job reports that no work is pending.
            if (mDBHelper != null) {
                updateDaySummary();
                // Runs after the day scores are computed, so the launches being counted are still
                // in the log.
                clearOld();//once scoring calculated we remove old one used for hourly scoring
                // Tell the JobScheduler that the job has completed and doesn't need to be
                // rescheduled.
                jobFinished(jobParameters, false);
                // The work has already finished synchronously on the callback thread, and
                // jobFinished is called before returning.
                return true;
            } else {
                LogUtil.d(TAG, "debhelper is null - job cancelled  ");
                return false;
            }

        }

        @Override
        public boolean onStopJob(JobParameters params) {
            // Returning false asks the scheduler not to reschedule this run if it is stopped.
            return false;
        }
    }

    /**
     * Recomputes the day and hour scorings of the summary table.
     */
    private static void updateDaySummary() {
        LogUtil.d(TAG, "updateDailyPredictive");
        Calendar currentTimeCal = Calendar.getInstance();
        // Runs first and stamps every refreshed row with the current time, so the 24-hour reset
        // below only hits rows with no launches in the window.
        reviseScoringDays(currentTimeCal);
        reviseOldScoringHours(currentTimeCal);
        // Runs after the hour reset, so rows whose two scores both became 0 in this run are
        // deleted in the same run.
        reviseOldScoringDaysOthers(currentTimeCal);
    }


    /**
     * Resets to 0 the hour scoring of summary rows not updated within the last hour.
     */
    private static void reviseOldScoringHours(Calendar currentTimeCal) {
        LogUtil.d(TAG, "ScoringHours");
        Calendar copyTime = (Calendar) currentTimeCal.clone();

        // Works on a clone because updateDaySummary passes the same Calendar to three methods, and
        // changing it here would shift their time windows.
        currentTimeCal = (Calendar) currentTimeCal.clone();
        currentTimeCal.add(Calendar.HOUR, -1);

        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());

        // SQL comparisons with NULL are never true, so rows without an hour stamp keep their hour
        // score.
        String selection = TIMESTAMP_SCORING_HOUR + " < ?";  //rows older than one hour
        String[] selectionArgs = new String[]{dateFormat.format(currentTimeCal.getTime())};

        ContentValues cv = new ContentValues();
        cv.put(SCORING_HOUR, 0);
        try {
            int update = mDataBase.update(TABLE_SUMMARY, cv, selection, selectionArgs);
            LogUtil.d(TAG, "old HOUR SUMMARY entries reset (O count)  : " + update);
        } catch (Exception e) {
            LogUtil.e(TAG, e.getMessage());
            TrackingUtils.getInstance().logException(e);
        }

    }

    /**
     * Resets day scorings older than 24 hours, then removes summary rows whose day and hour
     * scorings are both 0.
     */
    private static void reviseOldScoringDaysOthers(Calendar currentTimeCal) {
        //revise scoring days
        Calendar dayBeforeCal = (Calendar) currentTimeCal.clone();
        // Each method gets its own copy, so the caller's Calendar stays at the current time.
        dayBeforeCal.add(Calendar.HOUR, -24);
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());

        String selection = TIMESTAMP_SCORING_DAY + " < ? ";  //rows older than 24 hours
        String[] selectionArgs = new String[]{dateFormat.format(dayBeforeCal.getTime())};

        ContentValues cv = new ContentValues();
        cv.put(SCORING_DAY, 0);
        // Reset rows also get the current time as their day stamp, so they are not matched again
        // until another 24 hours pass.
        cv.put(TIMESTAMP_SCORING_DAY, dateFormat.format(currentTimeCal.getTime()));
        try {
            mDataBase.update(TABLE_SUMMARY, cv, selection, selectionArgs);
            //now remove rows with no scoring left
            int i = mDataBase.delete(TABLE_SUMMARY, SCORING_DAY + " = 0 AND " + SCORING_HOUR + " = 0 ", null);
            LogUtil.d(TAG, "nb deleted from TABLE SUMMARY : " + i);
        } catch (Exception e) {
            LogUtil.e(TAG, e.getMessage());
            TrackingUtils.getInstance().logException(e);

        }

    }

    /**
     * Counts the launches of each app over the last two days and stores them as day scorings.
     */
    private static void reviseScoringDays(Calendar currentTimeCal) {

        LogUtil.d(TAG, "ScoringDays");
        Calendar copyTime = (Calendar) currentTimeCal.clone();

        // Cloned so that subtracting days below leaves the caller's Calendar unchanged for the
        // methods that follow.
        currentTimeCal = (Calendar) currentTimeCal.clone();
        currentTimeCal.add(Calendar.HOUR, 0);
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
        // The upper bound is the current time, since the line above adds zero hours.
        String toDateString = dateFormat.format(currentTimeCal.getTime());

        // Two days back in total; at 10:00 the window runs from 10:00 two days earlier to 10:00
        // now, both ends exclusive.
        currentTimeCal.add(Calendar.DAY_OF_YEAR, -1);
        currentTimeCal.add(Calendar.DAY_OF_YEAR, -1);
        String fromDateString = dateFormat.format(currentTimeCal.getTime());

        SQLiteDatabase db = mDataBase;

        String queryCount = "SELECT " + ID_APP + "," + "COUNT(*) FROM " + TABLE_LOG + " WHERE "
                + TIMESTAMP + " > ? AND " + TIMESTAMP + " < ? GROUP BY " + ID_APP
                + " ORDER BY COUNT(*) DESC";

        String[] args = {fromDateString, toDateString};
        Cursor cursor = null;
        try {
            cursor = db.rawQuery(queryCount, args);
            while (cursor.moveToNext()) {
                LogUtil.d(TAG, "Daily count :" + cursor.getString(0) + " : " + cursor.getString(1));
                ContentValues cv = new ContentValues();
                String idApp = cursor.getString(0);
                cv.put(ID_APP, idApp);
                // The count is read as text; the INTEGER affinity of the column stores it as a
                // number.
                cv.put(SCORING_DAY, cursor.getString(1));
                cv.put(TIMESTAMP_SCORING_DAY, dateFormat.format(copyTime.getTime()));
                // Update first and insert only when no row exists, so an existing row keeps its
                // hour score and hour stamp.
                long update = db.update(TABLE_SUMMARY, cv, ID_APP + " = ?", new String[]{idApp});
                if (update == 0)//nothing has been updated
                    db.insertWithOnConflict(TABLE_SUMMARY, null, cv, SQLiteDatabase.CONFLICT_REPLACE);
            }

        } catch (Exception e) {
            LogUtil.e(TAG, e.getMessage());
            TrackingUtils.getInstance().logException(e);
            throw e;
        } finally {
            if (cursor != null)
                cursor.close();
        }

    }

    /**
     * do not read in database if we just have to refresh the existing list
     *
     * @param refresh  whether to reload the predictions from the database
     * @param usedApps apps to leave out of the predictions
     * @return the cached predicted apps
     */
    public List<ComponentKeyMapper<AppInfo>> getPredictions(boolean refresh, final List<ComponentKeyMapper<AppInfo>> usedApps) {
        //else  return the cache. Call here to refresh the predictive list displayed
        if (refresh)
            getPredictionsAsync(usedApps);

        // The refresh runs on another thread, so this returns the list from before the refresh, or
        // null if none was built yet.
        return sPredictedApps;
    }

    public List<ComponentKeyMapper<AppInfo>> getPredictions(boolean refresh) {
        // Refreshes without excluding any apps; the one-argument overload always passes null as
        // usedApps.
        if (refresh)
            getPredictions(true, null);

        return sPredictedApps;
    }

    /**
     * get apps from both daily and hourly scoring, then the default ones
     */
    private void getPredictionsAsync(final List<ComponentKeyMapper<AppInfo>> excludedPredictedIntentsKey) {
        new Thread(new Runnable() {

            @Override
            public void run() {
                // Built in a local list and published in one assignment, so readers never see a
                // half-filled list.
                List<ComponentKeyMapper<AppInfo>> apps = new ArrayList<>();

                // At most two apps are taken from day scores; the hour and default steps fill the
                // list up to five.
                getDayPrediction(apps, 2, excludedPredictedIntentsKey);
                getHourPrediction(apps, excludedPredictedIntentsKey);
                //fill up with the default ones
                getDefaultApps(apps);

                sPredictedApps = apps;
            }
        }).start();

    }


    /**
     * 1 apps from DAY scoring
     *
     * @param prediction list the found apps are added to
     * @param max        number of apps to reach
     * @param usedApps   apps to leave out
     * @return prediction
     */
    public List<ComponentKeyMapper<AppInfo>> getDayPrediction(List<ComponentKeyMapper<AppInfo>> prediction,
                                                              int max,
                                                              List<ComponentKeyMapper<AppInfo>> usedApps) {
        // Returns the list unchanged when no database is open.
        if (mDataBase == null)
            return prediction;

        synchronized (myLock) {
            // SQLite puts NULLs last in descending order, so rows with no day score come after
            // every scored row.
            String orderBy = SCORING_DAY + " DESC";
            String limit = "5";

            ArrayList<String> componentAlreadyPredicated = new ArrayList<>();
            // Only the caller's used apps are excluded; the summary rows are unique, so a single
            // query cannot add the same app twice.
            addComponentKeyMapperToPredictiveKey(componentAlreadyPredicated, usedApps);
            Cursor cursor = null;
            try {
                cursor = mDataBase.query(TABLE_SUMMARY, null, null, null, null, null, orderBy, limit);

                // The loop reads rows until max entries are reached or the rows run out; with max
                // 2, rows A, B, C and A among the used apps, it adds B and C and stops.
                do {
                    if (!cursor.moveToNext()) {
                        return prediction;
                    }
                    if (!componentAlreadyPredicated.contains(cursor.getString(cursor.getColumnIndex(ID_APP)))) {
                        prediction.add(new ComponentKeyMapper<>(buildComponentKey(cursor.getString(
                                cursor.getColumnIndex(ID_APP)))));
                    }
                }
                while (prediction.size() < max);
                LogUtil.d(TAG, "Daily : found " + max + " apps");

            } catch (Exception e) {
                throw e;
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }

            return prediction;
        }
    }

    /**
     * 3 fill the rest of predictive layout with default predictive app if necessary
     *
     * @param prediction list the default apps are added to
     */
    public void getDefaultApps(List<ComponentKeyMapper<AppInfo>> prediction) {
        if (mDBHelper == null) return;
        // Nothing to add once the list already has five entries.
        if (prediction.size() >= 5) return;

        ArrayList<String> componentAlreadyPredicated = new ArrayList<>();
        // Exclusion comes from the current prediction, so a default app already chosen from the
        // scores is not added again.
        addComponentKeyMapperToPredictiveKey(componentAlreadyPredicated, prediction);

        Cursor cursor = null;
        synchronized (myLock) {
            // SQLiteOpenHelper returns its already-open database here instead of opening a new
            // one.
            SQLiteDatabase myDataBase = mDBHelper.getWritableDatabase();
            try {
                // No ORDER BY is given, so default apps come back in whatever order SQLite reads
                // them.
                cursor = myDataBase.query(TABLE_DEFAULT_APPS, null, null, null, null, null, null);

                do {
                    if (!cursor.moveToNext()) {
                        return;
                    }
                    if (!componentAlreadyPredicated.contains(cursor.getString(cursor.getColumnIndex(
                            ID_APP)))) {
                        prediction.add(new ComponentKeyMapper<>(buildComponentKey(cursor.getString(
                                cursor.getColumnIndex(ID_APP)))));
                    }
                }
                while (prediction.size() < 5);
                LogUtil.d(TAG, "Daily : found 5 apps - default Apps included ");
                return;
            } catch (Exception e) {
                throw e;
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
    }


    /**
     * 2 and then fill the rest of predictive layout with recent predictive apps ( hourly) if necessary
     */
    public void getHourPrediction(List<ComponentKeyMapper<AppInfo>> prediction, List<ComponentKeyMapper<AppInfo>> usedApps) {
        if (mDBHelper == null)
            return;
       ArrayList<String> componentAlreadyPredicated = new ArrayList<>();
        addComponentKeyMapperToPredictiveKey(componentAlreadyPredicated, prediction);
        // Excludes both the apps already predicted and the caller's used apps.
        addComponentKeyMapperToPredictiveKey(componentAlreadyPredicated, usedApps);

        Cursor cursor = null;
        synchronized (myLock) {
            SQLiteDatabase myDataBase = mDBHelper.getWritableDatabase();
            try {
                String orderBy = SCORING_HOUR + " DESC";
                // Reads up to ten rows, which leaves room for skipped entries while filling the
                // list to five.
                String limit = "10";
                cursor = myDataBase.query(TABLE_SUMMARY, null, null, null, null, null, orderBy, limit);

                // With B and C already predicted and the hour rows B, D, C, E, F, this adds D, E
                // and F and then stops at five entries.
                do {
                    if (!cursor.moveToNext()) {
                        return;
                    }
                    if (!componentAlreadyPredicated.contains(cursor.getString(cursor.getColumnIndex(
                            ID_APP)))) {
                        prediction.add(new ComponentKeyMapper<>(buildComponentKey(cursor.getString(
                                cursor.getColumnIndex(ID_APP)))));
                    }
                }
                while (prediction.size() < 5);
                LogUtil.d(TAG, "Hourly : found " + 5 + " apps ");
            } catch (Exception e) {
                LogUtil.e(TAG, e.getMessage());
                throw e;
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }

        }
    }

    /**
     * to ensure no same apps are displayed on predictive layout
     */
    private void addComponentKeyMapperToPredictiveKey(ArrayList<String> list, List<ComponentKeyMapper<AppInfo>> componentKeyMappers) {
        // A null list adds nothing, which lets callers pass null for "no used apps".
        if (componentKeyMappers == null)
            return;

        for (ComponentKeyMapper mapper : componentKeyMappers) {
            // Uses the same "package class" form as buildComponentString, so contains() can
            // compare the entries with ID_APP values.
            list.add(mapper.getPackage() + " " + mapper.getComponentClass());
        }
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // The provider exposes no URI data; insert, delete, update, getType and query all return
        // an empty result, and data flows only through call() and the public methods.
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;//NA
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
                        String sortOrder) {
        return null;
    }

    public String buildStringFromAppList(List<PredictedApp> predictedApps) {
        // Joins the component strings with newlines; two apps give "p1 c1\np2 c2", and an empty
        // list gives an empty string.
        String predictedAppsString = "";
        for (PredictedApp predictedApp : predictedApps) {
            predictedAppsString += buildComponentString(predictedApp.component) + "\n";
        }

        if (predictedAppsString.length() != 0)
            predictedAppsString = predictedAppsString.substring(0,
                    predictedAppsString.length() - 1);

        return predictedAppsString;
    }

    public static String buildComponentString(ComponentName component) {
        // A single space separates the two parts; Java package and class names cannot contain
        // spaces, so buildComponentFromString can split them apart again.
        return component.getPackageName() + " " + component.getClassName();
    }


    private static ComponentName buildComponentFromString(String component) {
        // "com.a com.a.Main" splits into package "com.a" and class "com.a.Main"; any parts after
        // the second are ignored.
        String[] split = component.split(" ");
        if (split.length < 2)
            return new ComponentName(split[0], ""); //no class name part

        return new ComponentName(split[0], split[1]);
    }

    public static ComponentKey buildComponentKey(String component) {
        return buildComponentKey(buildComponentFromString(component));
    }

    public static ComponentKey buildComponentKey(ComponentName component) {
        // The key is always tied to the user the current process runs as.
        return new ComponentKey(component, Process.myUserHandle());
    }

    public PredictedApp createPredictedApp(ComponentName component, long rank) {
        // Wraps the component only; the rank argument is not kept.
        return new PredictedApp(component);
    }

    /**
     * A non-static inner class, so each instance needs an enclosing provider instance to be
     * created.
     */
    public class PredictedApp {
        public ComponentName component;

        public PredictedApp(ComponentName component) {
            this.component = component;
        }
    }

    /**
     * to store and build the db
     */
    private class PredictiveAppDbHelper extends SQLiteOpenHelper {
        private static final int DATABASE_VERSION = 2;
        private static final String DATABASE_NAME = "predictive_app.db";

        public PredictiveAppDbHelper(Context context) {
            // Passing a null cursor factory makes SQLite use its default cursors.
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // Creates all three tables on first open; any failure is only printed, so creation
            // continues without rethrowing.
            try {
                db.execSQL(CREATE_TABLE_LOG);
                db.execSQL(CREATE_TABLE_SUMMARY);
                db.execSQL(CREATE_TABLE_DEFAULT);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    }
}
