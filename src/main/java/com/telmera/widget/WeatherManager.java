/*
 * Detects which supported weather app is installed, reads the current city's temperature and
 * condition from that app's content providers, and turns the condition into an icon id.
 * getWeather() returns a one-off snapshot. open() registers either a broadcast receiver for the
 * weather 2 app or a content observer for the weather 3 family, so that changes reach the single
 * IWeatherCallbacks through onWeatherUpdate; close() removes both. checkVersion() runs at the
 * start of open(), getWeather() and getPackageNameWeatherInstalled(), and it rebuilds a bit mask
 * that decides mVersion. For the weather 3 family, the stored version code chooses between two
 * provider schemas.
 */
package com.telmera.widget;

import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;

import com.android.launcher3.R;
import com.telmera.utils.LogUtil;
import com.telmera.wikotracking.TrackingUtils;

import java.util.Calendar;
import java.util.regex.Pattern;

/**
 * Reads weather data from the installed weather app; widgets receive updates through IWeatherCallbacks.
 */
public class WeatherManager {
    private static final String TAG = WeatherManager.class.getName();
    public static final int INVALID_ICONRES = -1;
    /**
     * Sentinel for "no reading". Weather starts with it, the provider readers keep it when no
     * matching row is found, and the broadcast path uses the same Integer.MAX_VALUE as its
     * default.
     */
    public static final int INVALID_TEMPERATURE = Integer.MAX_VALUE;

    private static final String PACKAGENAME_WEATHER_2 = "com.ape.weather";

    private static final String PACKAGENAME_WEATHER_3 = "com.ape.weather3";
    private static final String PACKAGENAME_WEATHER_GO = "com.ape.weathergo";
    /**
     * Any weather 3 family package (weather 3, GO or LIVE) sets the 0x10 bit, so those three are
     * treated alike. Weather 2 plus any of them gives 0x01 | 0x10 = 0x11, which is
     * MASK_WEATHER_ALL.
     */
    private static final int MASK_WEATHER_2 = 0x01;
    private static final int MASK_WEATHER_3 = 0x10;
    private static final int MASK_WEATHER_ALL = 0x11;
    /**
     * The city_view and weather_new tables are read only by the newer-schema path (the ...Ex
     * methods), chosen when mWeatherVersion is at or above the threshold.
     */
    private static final Uri WEATHER3_CONTENT_URI_CITY_VIEW = Uri.parse("content://com.ape.weather3.provider/city_view");
    private static final Uri WEATHER3_CONTENT_URI_WEATHER_NEW = Uri.parse("content://com.ape.weather3.provider/weather_new");
    private static final String PACKAGENAME_WEATHER_LIVE = "com.ape.weatherlive";
    /**
     * Window in milliseconds within which Weather2Receiver drops a broadcast that follows the last
     * delivered one.
     */
    private static final long WEATHER_UPDATE_DELAY = 1000;
    /**
     * Weather 2 table with one row per city. The row whose isCurrentCity column equals 1 supplies
     * the tempC and condition values.
     */
    private static final Uri WEATHER2_CONTENT_URI = Uri
            .parse("content://com.ape.weather/widgets");
    /**
     * These three URIs make up the older weather 3 schema: city_flags gives the current city id,
     * city gives the weather row id, and weather gives the condition and temperature.
     */
    private static final Uri WEATHER3_CONTENT_URI_CITYFLAGS = Uri
            .parse("content://com.ape.weather3.provider/city_flags");
    private static final Uri WEATHER3_CONTENT_URI_WEATHER = Uri
            .parse("content://com.ape.weather3.provider/weather");
    private static final Uri WEATHER3_CONTENT_URI_CITY = Uri
            .parse("content://com.ape.weather3.provider/city");
    /**
     * Settings table whose temp_unit column decides whether temperatures are converted to
     * Fahrenheit.
     */
    private static final Uri WEATHER3_CONTENT_URI_SETTINGS = Uri.parse("content://com.ape.weather3.settings.provider/settings");
    private static final String CURRENTCITY = "isCurrentCity";
    private static final String TEMPERATURE = "tempC";
    /**
     * Used both as a column name in the weather 2 table and as the string extra key in the weather
     * 2 broadcast.
     */
    private static final String CONDITION = "condition";
    private static final String ACTION_WEATHER2_UPDATE_APP = "com.ape.weather.UPDATE_APP";
    private static WeatherManager sWeatherManager;
    /**
     * Both bounds are inclusive in isDaytime(), so any time from 06:00 through 18:59 counts as
     * day.
     */
    private static final int DAYTIME_BEGIN_HOUR = 6;
    private static final int DAYTIME_END_HOUR = 18;

    /**
     * Version code of the last weather 3 family package detected. checkVersion only writes it when
     * such a package is found, and a failed lookup yields 0.
     */
    private int mWeatherVersion = 0;

    public enum VERSION {
        WEATHER2,
        WEATHER3,
        BOTH,
        NONE
    }

    ;

    /**
     * Result of the most recent checkVersion(); null until the first call.
     */
    private VERSION mVersion;

    /**
     * Package name of the last package found during detection, in the order weather 2, weather 3,
     * GO, LIVE, so a later match overwrites an earlier one.
     */
    private String mInstalledVersion;

    /**
     * Kept between calls. Each check sets or clears the weather 2 and weather 3 bits. The weather
     * 3 bit is cleared before the GO and LIVE checks, so either of those can set it again.
     */
    private int WEATHER_MASK = 0x0;

    /**
     * Single listener. setCallback replaces any earlier one, and while it is null both update
     * paths drop their results.
     */
    private IWeatherCallbacks mCallback;

    private Context mContext;

    private PackageManager mPackageManager;

    /**
     * Every pattern is used with find() and is case-insensitive, so it matches a substring
     * anywhere in the condition text. The order of tests in getWeather2Icon decides which pattern
     * wins when several match.
     */
    private static final Pattern sIconStorm = Pattern.compile(
           "(thunder|tstms)", Pattern.CASE_INSENSITIVE);
    private static final Pattern sIconSnow = Pattern.compile(
            "(snow|ice|frost|flurries)", Pattern.CASE_INSENSITIVE);
    private static final Pattern sIconShower = Pattern.compile(
            "(showers)", Pattern.CASE_INSENSITIVE);
    private static final Pattern sIconSun = Pattern.compile(
            "(sunny|breezy|clear|Fair)", Pattern.CASE_INSENSITIVE);
    private static final Pattern sIconClouds = Pattern.compile(
            "(cloud|overcast)", Pattern.CASE_INSENSITIVE);
    private static final Pattern sIconPartlyCloudy = Pattern.compile(
            "(partly cloudy|mostly sunny)", Pattern.CASE_INSENSITIVE);
    private static final Pattern sIconMostCloudy = Pattern.compile(
            "(mostly cloudy)", Pattern.CASE_INSENSITIVE);

    private static final Pattern sIconLightrain = Pattern.compile(
            "(light rain|drizzle)", Pattern.CASE_INSENSITIVE);
    private static final Pattern sIconChanceOfRain = Pattern.compile(
            "(chance of rain|showers)", Pattern.CASE_INSENSITIVE);
    private static final Pattern sIconHeavyrain = Pattern.compile(
            "(heavy rain)", Pattern.CASE_INSENSITIVE);
    private static final Pattern sIconRain = Pattern.compile(
            "(rain|storm)", Pattern.CASE_INSENSITIVE);
    private static final Pattern sIconHaze = Pattern.compile(
            "(haze|Mist)", Pattern.CASE_INSENSITIVE);
    private static final Pattern sIconFog = Pattern.compile(
            "(fog|Fog)", Pattern.CASE_INSENSITIVE);

    private WeatherManager(Context context) {
        mContext = context;
        initialize();
    }

    /**
     * Lazily created singleton. The Context from the first call is kept, and the argument of later
     * calls is ignored.
     */
    public static WeatherManager getInstance(Context context) {
        if (sWeatherManager == null) {
            sWeatherManager = new WeatherManager(context);
        }
        return sWeatherManager;
    }

    /**
     * Registers a listener only when exactly one app kind is detected. BOTH and NONE only log and
     * register nothing.
     */
    public void open() {
        checkVersion();
        if (mVersion == VERSION.WEATHER2) {
            initWeather2();
        } else if (mVersion == VERSION.WEATHER3) {
            initWeather3();
        } else if (mVersion == VERSION.BOTH) {
            LogUtil.i(TAG, "====>more than one WEATHER APP installed<====");
        } else if (mVersion == VERSION.NONE) {
            LogUtil.i(TAG, "====>WEATHER APP uninstalled<====");
        }
    }

    /**
     * Removes both listeners, as the version may have changed since open() registered one.
     */
    public void close() {
        destoryWeather2();
        destoryWeather3();
    }

    /**
     * Never returns null, because checkVersion always leaves mVersion as one of the four values.
     * For BOTH or NONE the result is an empty Weather with icon id 0 and INVALID_TEMPERATURE.
     */
    public Weather getWeather() {
        checkVersion();
        Weather weather = null;
        if (mVersion == VERSION.WEATHER2) {
            weather = getWeather2Info();
        } else if (mVersion == VERSION.WEATHER3) {
            weather = getWeather3Info();
        } else if (mVersion == VERSION.BOTH) {
            weather = new Weather();
            LogUtil.i(TAG, "====>more than one WEATHER APP installed<====");
        } else if (mVersion == VERSION.NONE) {
            weather = new Weather();
            LogUtil.i(TAG, "====>WEATHER APP uninstalled<====");
        }
        return weather;
    }

    public void setCallback(IWeatherCallbacks callback) {
        mCallback = callback;
    }

    public IWeatherCallbacks getCallback() {
        return mCallback;
    }

    private void initialize() {
        mPackageManager = mContext.getPackageManager();
    }

    /**
     * Pushes weather 2 broadcasts straight to the callback without a provider query, taking the
     * temperature and condition from the intent extras.
     */
    private class Weather2Receiver extends BroadcastReceiver {

        /**
         * Starts at 0, so the first broadcast always passes the throttle check.
         */
        private long lastUpdateTime;

        @Override
        public void onReceive(Context context, Intent intent) {
            LogUtil.i(TAG, "[Weather2Receiver.onReceive]Action:" + intent.getAction());
            if (ACTION_WEATHER2_UPDATE_APP.equals(intent.getAction())) {
                if (mCallback != null) {
                    // Skip updates arriving within WEATHER_UPDATE_DELAY of the previous one
                    long time = System.currentTimeMillis();
                    // Example: broadcasts arrive at 10000, 10600 and 11100 ms. The one at 10600 is
                    // dropped (difference 600 < 1000). lastUpdateTime stays 10000 because it is
                    // only updated after a delivery, so the one at 11100 passes.
                    if (Math.abs(time - lastUpdateTime) < WEATHER_UPDATE_DELAY) {
                        return;
                    }
                    // The extra key here is "tempc", unlike the "tempC" column read by
                    // getWeather2Info. A missing extra yields the same value as
                    // INVALID_TEMPERATURE.
                    int temperature = intent.getIntExtra("tempc", Integer.MAX_VALUE);
                    String condition = intent.getStringExtra(CONDITION);
                    int iconRes = getWeather2Icon(condition);
                    mCallback.onWeatherUpdate(iconRes, temperature);
                    lastUpdateTime = time;
                }
            }
        }
    }

    /**
     * A package counts as installed only if the package manager returns a launch intent for it, so
     * a package without a launchable activity is treated as absent.
     */
    private void checkVersion() {
        mInstalledVersion = null;

        if (mPackageManager.getLaunchIntentForPackage(PACKAGENAME_WEATHER_2) != null) {
            mInstalledVersion = PACKAGENAME_WEATHER_2;
            WEATHER_MASK |= MASK_WEATHER_2;
            LogUtil.i(TAG, "[checkVersion]PackageName:" + PACKAGENAME_WEATHER_2 + " exist");
        } else {
            WEATHER_MASK &= ~MASK_WEATHER_2;
            LogUtil.i(TAG, "[checkVersion]PackageName:" + PACKAGENAME_WEATHER_2 + " not exist");
        }
        if (mPackageManager.getLaunchIntentForPackage(PACKAGENAME_WEATHER_3) != null) {
            mInstalledVersion = PACKAGENAME_WEATHER_3;
            WEATHER_MASK |= MASK_WEATHER_3;
            // Only weather 3, GO and LIVE record a version code. When several are installed, the
            // last one found (LIVE, then GO, then weather 3) decides which schema the observer and
            // getWeather3Info use.
            mWeatherVersion = getWeather3VersionCode();
            LogUtil.i(TAG, "[checkVersion]PackageName:" + PACKAGENAME_WEATHER_3 + " exist");
        } else {
            WEATHER_MASK &= ~MASK_WEATHER_3;
            LogUtil.i(TAG, "[checkVersion]PackageName:" + PACKAGENAME_WEATHER_3 + " not exist");
        }
        if (mPackageManager.getLaunchIntentForPackage(PACKAGENAME_WEATHER_GO) != null) {
            mInstalledVersion = PACKAGENAME_WEATHER_GO;
            WEATHER_MASK |= MASK_WEATHER_3;
            mWeatherVersion = getWeatherGoVersionCode();
            LogUtil.i(TAG, "[checkVersion]PackageName:" + PACKAGENAME_WEATHER_GO + " exist");
        }
        if (mPackageManager.getLaunchIntentForPackage(PACKAGENAME_WEATHER_LIVE) != null) {
            mInstalledVersion = PACKAGENAME_WEATHER_LIVE;
            WEATHER_MASK |= MASK_WEATHER_3;
            mWeatherVersion = getWeatherLiveVersionCode();
            LogUtil.i(TAG, "[checkVersion]PackageName:" + PACKAGENAME_WEATHER_LIVE + " exist");
        }

        // Examples: only GO installed gives 0x10 and WEATHER3. Weather 2 alone gives 0x01 and
        // WEATHER2. Weather 2 plus LIVE gives 0x11 and BOTH. Nothing found gives 0 and NONE.
        switch (WEATHER_MASK) {
            case MASK_WEATHER_3:
                mVersion = VERSION.WEATHER3;
                break;
            case MASK_WEATHER_2:
                mVersion = VERSION.WEATHER2;
                break;
            case MASK_WEATHER_ALL:
                mVersion = VERSION.BOTH;
                break;
            default:
                mVersion = VERSION.NONE;
                break;
        }
    }

    /**
     * Does not re-run detection, so it reports the last check and returns null if no check has
     * run.
     */
    public VERSION getVersion() {
        return mVersion;
    }

    /**
     * Non-null exactly while the receiver is registered. destoryWeather2 nulls it after
     * unregistering.
     */
    private Weather2Receiver mWeather2Receiver;

    /**
     * Any existing receiver is unregistered first, so calling open() repeatedly does not register
     * a second copy. Any exception is printed and swallowed, which leaves no receiver registered.
     */
    private void initWeather2() {
        LogUtil.i(TAG, "[initWeather2]");
        try {
            destoryWeather2();
            if (mWeather2Receiver == null) {
                mWeather2Receiver = new Weather2Receiver();
            }

            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction(ACTION_WEATHER2_UPDATE_APP);
            // Registered on the application context, the same context destoryWeather2 unregisters
            // from.
            mContext.getApplicationContext().registerReceiver(mWeather2Receiver, intentFilter);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Scans the weather 2 rows and stops at the first one with isCurrentCity equal to 1. With no
     * such row, the condition stays null, which gives the "na" icon, and the temperature stays
     * INVALID_TEMPERATURE. If an exception is thrown before the setters run, the result keeps icon
     * id 0.
     */
    private Weather getWeather2Info() {
        Weather weather = new Weather();
        Cursor cursor = null;
        int temperature = WeatherManager.INVALID_TEMPERATURE;
        String condition = null;
        try {
            cursor = mContext.getContentResolver().query(
                    WEATHER2_CONTENT_URI, null, null, null, null);
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    if (cursor.getInt(cursor.getColumnIndex(CURRENTCITY)) == 1) {
                        temperature = cursor.getInt(cursor
                                .getColumnIndex(TEMPERATURE));
                        condition = cursor.getString(cursor.getColumnIndex(CONDITION));
                        break;
                    }
                }
            }
            weather.setIconResId(getWeather2Icon(condition));
            weather.setTemperature(temperature);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return weather;
    }

    /**
     * Nulling the field makes a second call a no-op, so close() can run even when only the weather
     * 3 listener was registered.
     */
    private void destoryWeather2() {
        LogUtil.i(TAG, "[destoryWeather2]");
        if (mWeather2Receiver != null) {
            mContext.getApplicationContext().unregisterReceiver(mWeather2Receiver);
            mWeather2Receiver = null;
        }
    }

    /**
     * Uses the device's default time zone through Calendar.getInstance(). Hour 18 returns true,
     * while hours 19 and 5 return false.
     */
    public boolean isDaytime() {
        final Calendar c = Calendar.getInstance();
        int hour = c.get(Calendar.HOUR_OF_DAY);
        return (hour >= DAYTIME_BEGIN_HOUR && hour <= DAYTIME_END_HOUR);
    }

    /**
     * The first matching test wins. "Thunder showers" hits the storm test before the shower test.
     * "Light rain showers" hits light rain before showers. "Mostly sunny" hits the partly-cloudy
     * test before sun, giving the cloudy icon. "Chance of rain" matches the rain test, giving the
     * rain icon. "Mist" gives haze. A null or unmatched condition stays "na".
     */
    private int getWeather2Icon(String condition) {
        int iconRes = R.drawable.ic_cell_weather_na;
        if (condition == null) {
            return iconRes;
        }
        if (sIconStorm.matcher(condition).find()) {
            iconRes = R.drawable.ic_cell_weather_thunderstorms;
        } else if (sIconSnow.matcher(condition).find()) {
            iconRes = R.drawable.ic_cell_weather_heavy_snow;
        } else if (sIconLightrain.matcher(condition).find()) {
            iconRes = R.drawable.ic_cell_weather_light_rain;
        } else if (sIconShower.matcher(condition).find()) {
            iconRes = R.drawable.ic_cell_weather_showers;
        } else if (sIconPartlyCloudy.matcher(condition).find() || sIconMostCloudy.matcher(condition).find()) {
            iconRes = R.drawable.ic_cell_weather_cloudy;
        } else if (sIconSun.matcher(condition).find()) {
            // Sunny conditions are the only ones that switch between day and night icons, based on
            // the hour check.
            iconRes = isDaytime() ? R.drawable.ic_cell_weather_sunny : R.drawable.ic_cell_weather_sunny_night;
        } else if (sIconClouds.matcher(condition).find()) {
            iconRes = R.drawable.ic_cell_weather_cloudy;
        } else if (sIconHeavyrain.matcher(condition).find()) {
            iconRes = R.drawable.ic_cell_weather_heavy_rain;
        } else if (sIconRain.matcher(condition).find()) {
            iconRes = R.drawable.ic_cell_weather_rain;
        } else if (sIconHaze.matcher(condition).find()) {
            iconRes = R.drawable.ic_cell_weather_haze;
        } else if (sIconFog.matcher(condition).find()) {
            iconRes = R.drawable.ic_cell_weather_foggy;
        } else if (sIconChanceOfRain.matcher(condition).find()) {
            iconRes = R.drawable.ic_cell_weather_rain;
        }
        return iconRes;
    }


    /**
     * Plain value holder. Its defaults are icon id 0, text id 0 and INVALID_TEMPERATURE, and an
     * icon id of 0 is not the same as INVALID_ICONRES (-1).
     */
    public static class Weather {
        private int iconResId = 0;
        private int textResId = 0;
        private int temperature = INVALID_TEMPERATURE;

        public int getIconResId() {
            return iconResId;
        }

        public void setIconResId(int resId) {
            iconResId = resId;
        }

        public int getTemperature() {
            return temperature;
        }

        public void setTemperature(int temp) {
            temperature = temp;
        }

        public int getTextResId() {
            return textResId;
        }

        public void setTextResId(int resId) {
            textResId = resId;
        }
    }

    /**
     * Receives the icon id and temperature each time the weather 2 receiver delivers a broadcast
     * or the weather 3 observer fires.
     */
    public interface IWeatherCallbacks {
        public void onWeatherUpdate(int iconResId, int temperature);
    }

    // -----------------------weather3 interface-------------------------- //
    private ContentResolver mResolver;

    /**
     * Unregisters first, so repeated open() calls do not stack registrations. The same observer is
     * registered on all six URIs with notifyForDescendants set to true, so changes under any child
     * path also fire, and one unregister call removes every registration.
     */
    private void initWeather3() {
        // Listen observer for weather 3
        destoryWeather3();
        LogUtil.i(TAG, "[initWeather3]");
        mResolver = mContext.getContentResolver();
        mResolver.registerContentObserver(WEATHER3_CONTENT_URI_CITYFLAGS, true, mWeather3Observer);
        mResolver.registerContentObserver(WEATHER3_CONTENT_URI_WEATHER, true, mWeather3Observer);
        mResolver.registerContentObserver(WEATHER3_CONTENT_URI_CITY, true, mWeather3Observer);
        mResolver.registerContentObserver(WEATHER3_CONTENT_URI_CITY_VIEW, true, mWeather3Observer);
        mResolver.registerContentObserver(WEATHER3_CONTENT_URI_WEATHER_NEW, true, mWeather3Observer);
        // ------------------------ Settings -----------------------------------
        mResolver.registerContentObserver(WEATHER3_CONTENT_URI_SETTINGS, true, mWeather3Observer);
    }

    /**
     * mResolver stays null until initWeather3 first runs, so calling this earlier does nothing.
     */
    public void destoryWeather3() {
        LogUtil.i(TAG, "[destoryWeather3]");
        if (mResolver != null) {
            mResolver.unregisterContentObserver(mWeather3Observer);
        }
    }

    /**
     * new Handler() binds to the looper of the thread that constructs the WeatherManager, and
     * onChange runs there. Each change re-queries the provider and pushes the result with no
     * throttling, so one write that notifies several observed URIs triggers several callbacks.
     */
    private ContentObserver mWeather3Observer = new ContentObserver(new Handler()) {
        @Override
        public void onChange(boolean selfChange) {
            Weather weather;
            // The version code picks the schema. Codes at or above 602208 read city_view and
            // weather_new. Lower codes, including 0 from a failed lookup, read city_flags, city
            // and weather.
            if (mWeatherVersion >= 602208) {
                String cityId = getCurrentCityEx();
                weather = getCityWeatherEx(cityId);
            } else {
                String cityId = getCurrentCity();
                weather = getCityWeather(cityId);
            }

            if (mCallback != null) {
                // weather is never null here, because both readers always build a new Weather.
                mCallback.onWeatherUpdate(weather.getIconResId(), weather.getTemperature());
            }
        }
    };

    private Weather getWeather3Info() {
        if (mWeatherVersion >= 602208) {
            return getCityWeatherEx(getCurrentCityEx());
        } else {
            return getCityWeather(getCurrentCity());
        }
    }

    /**
     * Reads the current_city column of the first city_flags row. A value of 0, an empty cursor or
     * an exception gives null, which makes getCityWeather return default values. Example: a stored
     * value of 7 returns "7".
     */
    private String getCurrentCity() {
        String cityId = null;
        Cursor cursor = null;
        try {
            String[] projection = new String[]{
                    "current_city",};
            cursor = mContext.getContentResolver().query(WEATHER3_CONTENT_URI_CITYFLAGS,
                    projection, null, null, null);
            if (cursor != null && cursor.getCount() > 0) {
                cursor.moveToFirst();
                int current_city = cursor.getInt(0);
                if (current_city != 0) {
                    cityId = String.valueOf(cursor.getInt(0));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return cityId;
    }

    /**
     * Two-step lookup by column position. The city row found by _id holds the weather row id at
     * index 4, and that weather row holds the condition code at index 4 and the Celsius
     * temperature at index 5. A null cityId skips both queries. Demo mode bypasses the providers
     * and uses DemoMode's temperature and condition instead.
     */
    private Weather getCityWeather(String cityId) {
        Weather weather = new Weather();
        if (DemoMode.getInstance().isEnabled()) {
            int temperature = DemoMode.getInstance().temperatureAtLocation; //demo temperature
            String weather_conditions = DemoMode.getInstance().weather_conditions;
            weather.setIconResId(getWeather3Icon(weather_conditions));
            weather.setTextResId(getWeather3Text(weather_conditions));
            weather.setTemperature(temperature);
        } else {
            Cursor city_cursor = null;
            Cursor weather_cursor = null;
            int temperature = WeatherManager.INVALID_TEMPERATURE;
            String condition = null;
            try {
                if (cityId != null) {
                    ContentResolver contentResolver = mContext.getContentResolver();
                    city_cursor = contentResolver.query(WEATHER3_CONTENT_URI_CITY, null,
                            "_id=?", new String[]{
                                    cityId
                            }, null);
                    if (city_cursor != null && city_cursor.getCount() > 0) {
                        if (city_cursor.moveToFirst()) {
                            int weatherId = city_cursor.getInt(4);
                            weather_cursor = contentResolver.query(WEATHER3_CONTENT_URI_WEATHER,
                                    null, "_id=?", new String[]{
                                            String.valueOf(weatherId)
                                    }, null);
                            if (weather_cursor != null && weather_cursor.getCount() > 0) {
                                if (weather_cursor.moveToFirst()) {
                                    condition = weather_cursor.getString(4);
                                    temperature = weather_cursor.getInt(5);
                                    boolean isCelsius = isCelsius();
                                    if (!isCelsius) {
                                        // The provider value is treated as Celsius, and it is
                                        // converted only when the settings table says Fahrenheit.
                                        temperature = celsiusToFahrenheit(temperature);
                                    }
                                }
                            }
                        }
                    }
                }
            } catch (Exception e) {
                // Values read before the exception are kept, and the setters after the finally
                // block still run. An exception before the condition is read therefore gives the
                // index 0 icon and INVALID_TEMPERATURE.
                TrackingUtils.getInstance().logException(e);
            } finally {
                if (city_cursor != null) {
                    city_cursor.close();
                }
                if (weather_cursor != null) {
                    weather_cursor.close();
                }
            }
            weather.setIconResId(getWeather3Icon(condition));
            weather.setTextResId(getWeather3Text(condition));
            weather.setTemperature(temperature);
        }

        return weather;
    }

    /**
     * Celsius to Fahrenheit
     *
     * @param c
     * @return fahrenheit
     */
    private final int celsiusToFahrenheit(int c) {
        // Truncates toward zero before adding 32. 21 gives 37.8, then 37, then 69. -3 gives -5.4,
        // then -5, then 27.
        return (int) (((double) c) * 1.8) + 32;
    }

    /**
     * The condition is a numeric code used directly as an index into WEATHER3_ICON. Null,
     * non-numeric text (including surrounding spaces), negative values and values of 27 or more
     * all fall back to index 0. Example: "10" gives thunderstorms, while "27" and "abc" give "na".
     */
    private int getWeather3Icon(String condition) {
        int index = 0;
        if (condition != null) {
            try {
                index = Integer.valueOf(condition);
            } catch (NumberFormatException e) {
                index = 0;
            }
        }
        if (index < 0 || index >= WEATHER3_ICON.length) {
            index = 0;
        }

        return WEATHER3_ICON[index];
    }

    private int getWeather3Text(String condition) {
        int weatherText = 0;
        if (condition != null) {
            try {
                int index = Integer.valueOf(condition);
            } catch (NumberFormatException e) {
                // leave weatherText unset
            }
        }
        return weatherText;
    }

    /**
     * Order matters because a condition code's position selects its icon. There are 27 entries
     * (valid indexes 0 to 26), and index 0 is the fallback for any invalid code.
     */
    private int[] WEATHER3_ICON = {
            R.drawable.ic_cell_weather_na,

            R.drawable.ic_cell_weather_tornado,
            R.drawable.ic_cell_weather_tropical_storm,
            R.drawable.ic_cell_weather_hurricane,
            R.drawable.ic_cell_weather_blustery,

            R.drawable.ic_cell_weather_light_rain,
            R.drawable.ic_cell_weather_rain,
            R.drawable.ic_cell_weather_heavy_rain,
            R.drawable.ic_cell_weather_showers,
            R.drawable.ic_cell_weather_thundershowers,
            R.drawable.ic_cell_weather_thunderstorms,
            R.drawable.ic_cell_weather_severe_thunderstorms,

            R.drawable.ic_cell_weather_rain_and_snow,
            R.drawable.ic_cell_weather_rain_and_hail,
            R.drawable.ic_cell_weather_light_snow,
            R.drawable.ic_cell_weather_snow,
            R.drawable.ic_cell_weather_heavy_snow,
            R.drawable.ic_cell_weather_snow_showers,
            R.drawable.ic_cell_weather_snow_and_hail,
            R.drawable.ic_cell_weather_hail,

            R.drawable.ic_cell_weather_dust,
            R.drawable.ic_cell_weather_foggy,
            R.drawable.ic_cell_weather_haze,

            R.drawable.ic_cell_weather_sunny,
            R.drawable.ic_cell_weather_sunny_night,
            R.drawable.ic_cell_weather_cloudy,
            R.drawable.ic_cell_weather_cloudy_night,
    };

    /**
     * Returns the city_id of the first city_view row with current_city > 0. No such row or an
     * exception gives null, and getCityWeatherEx then returns default values.
     */
    private String getCurrentCityEx() {
        String cityId = null;
        Cursor cursor = null;
        try {
            cursor = mContext.getContentResolver().query(WEATHER3_CONTENT_URI_CITY_VIEW, null,
                    "current_city>0", null, null);
            if (cursor != null && cursor.getCount() > 0) {
                cursor.moveToFirst();
                cityId = cursor.getString(cursor.getColumnIndex("city_id"));
            }
            LogUtil.i(TAG, "nthpower[getCurrentCityEx]cityId: " + cityId);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return cityId;
    }

    /**
     * Runs the same city_view query but returns the name column. It returns "" rather than null
     * when no row is found or an exception occurs. This runs whatever app kind checkVersion last
     * detected, and in demo mode it returns DemoMode's default city without querying.
     */
    public String getCurrentCityName() {
        if (DemoMode.getInstance().isEnabled()) {
            return DemoMode.getInstance().defaultCityLocation;
        }
        String cityName = "";
        Cursor cursor = null;
        try {
            cursor = mContext.getContentResolver().query(WEATHER3_CONTENT_URI_CITY_VIEW, null,
                    "current_city>0", null, null);
            if (cursor != null && cursor.getCount() > 0) {
                cursor.moveToFirst();
                cityName = cursor.getString(cursor.getColumnIndex("name"));
            }
            LogUtil.d(TAG, "City name: " + cityName);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return cityName;
    }

    /**
     * Single query on weather_new by city_id. Unlike getCityWeather, columns are looked up by
     * name, and only the first matching row is used. A null cityId or an empty cursor keeps the
     * defaults.
     */
    private Weather getCityWeatherEx(String cityId) {
        Weather weather = new Weather();
        if (DemoMode.getInstance().isEnabled()) {
            int temperature = DemoMode.getInstance().temperatureAtLocation; //demo temperature
            String weather_conditions = DemoMode.getInstance().weather_conditions;
            weather.setIconResId(getWeather3Icon(weather_conditions));
            weather.setTextResId(getWeather3Text(weather_conditions));
            weather.setTemperature(temperature);
        } else {
            Cursor weather_cursor = null;
            int temperature = WeatherManager.INVALID_TEMPERATURE;
            String condition = null;
            try {
                if (cityId != null) {
                    ContentResolver contentResolver = mContext.getContentResolver();
                    weather_cursor = contentResolver.query(WEATHER3_CONTENT_URI_WEATHER_NEW,
                            null, "city_id=?", new String[]{
                                    cityId
                            }, null);
                    if (weather_cursor != null && weather_cursor.getCount() > 0) {
                        weather_cursor.moveToFirst();
                        temperature = weather_cursor.getInt(weather_cursor.getColumnIndex(
                                "temperature"));
                        condition = weather_cursor.getString(weather_cursor.getColumnIndex(
                                "condition"));
                        boolean isCelsius = isCelsius();
                        if (!isCelsius) {
                            temperature = celsiusToFahrenheit(temperature);
                        }
                    }
                    LogUtil.i(TAG, "nthpower[getCityWeatherEx]temperature: " + temperature);
                    LogUtil.i(TAG, "nthpower[getCityWeatherEx]condition: " + condition);
                }
            } catch (Exception e) {
                TrackingUtils.getInstance().logException(e);
            } finally {
                if (weather_cursor != null) {
                    weather_cursor.close();
                }
            }
            weather.setIconResId(getWeather3Icon(condition));
            weather.setTextResId(getWeather3Text(condition));
            weather.setTemperature(temperature);
        }

        return weather;
    }

    /**
     * Reads temp_unit from the first settings row, and any non-zero value means Fahrenheit. A
     * missing provider, an empty cursor or an exception keeps the Celsius default. It runs once
     * per weather read, adding one query each time.
     */
    private boolean isCelsius() {
        boolean isCelsius = true;
        Cursor cursor = null;
        try {
            cursor = mContext.getContentResolver().query(WEATHER3_CONTENT_URI_SETTINGS, null, null,
                    null, null);
            if (cursor != null && cursor.getCount() > 0) {
                cursor.moveToFirst();
                int tempUnit = cursor.getInt(cursor.getColumnIndex("temp_unit"));
                LogUtil.d(TAG, "TempUnit = " + tempUnit);
                // 0:Centigrade 1:Fahrenheit
                if (tempUnit != 0) {
                    isCelsius = false;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return isCelsius;
    }

    /**
     * Returns 0 if the package disappears between detection and this lookup. A code of 0 is below
     * the schema threshold, so reads then use the older weather 3 schema.
     */
    private int getWeather3VersionCode() {
        int versionCode = 0;
        try {
            versionCode = mPackageManager.getPackageInfo(PACKAGENAME_WEATHER_3,
                    PackageManager.GET_META_DATA).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        LogUtil.i(TAG, "nthpower[getWeather3VersionCode]versionCode: " + versionCode);
        return versionCode;
    }

     /**
      * Same lookup as getWeather3VersionCode for the GO package, with the same 0 fallback.
      */
     private int getWeatherGoVersionCode() {
        int versionCode = 0;
        try {
            versionCode = mPackageManager.getPackageInfo(PACKAGENAME_WEATHER_GO,
                    PackageManager.GET_META_DATA).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        LogUtil.i(TAG, "nthpower[getWeather3VersionCode]versionCode: " + versionCode);
        return versionCode;
    }

     /**
      * Same lookup for the LIVE package, with the same 0 fallback.
      */
     private int getWeatherLiveVersionCode() {
        int versionCode = 0;
        try {
            versionCode = mPackageManager.getPackageInfo(PACKAGENAME_WEATHER_LIVE,
                    PackageManager.GET_META_DATA).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        LogUtil.i(TAG, "nthpower[getWeather3VersionCode]versionCode: " + versionCode);
        return versionCode;
    }

    /**
     * Re-runs detection and returns the last match in the order weather 2, weather 3, GO, LIVE, or
     * null when none is found. Example: with weather 3 and LIVE installed, this returns the LIVE
     * package name.
     */
    public final String getPackageNameWeatherInstalled() {
        checkVersion();
        return mInstalledVersion;
    }
}
