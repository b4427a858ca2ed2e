package com.telmera.firebase;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.telmera.lib_wizard.SettingsWizard;
import com.telmera.utils.LogUtil;
import com.telmera.utils.ResourceUtils;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

/**
 * Helpers of the push notifications: targeting, dates, installed apps and pictures.
 */
public class CommonUtils {
    private static final String TAG = "CommonUtils";
    static final String LAUNCHER_PREFS = "Launcher";
    static final String FIRST_LAUNCH_TIME = "firstLaunchTime";
    static final String TRIGGER_TIME = "TRIGGER_TIME";
    static final String PACKAGE_INSTALLER = "com.telmera.packageinstaller";
    private static final long DAY_MILLIS = 24L * 60 * 60 * 1000;
    private static final long IMAGE_TIMEOUT_MILLIS = 10000;
    private static final String[] DATE_FORMATS = {"yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd"};

    /** The text of an asset, "" when it cannot be read. */
    public static String getJson(String assetName, Context context) {
        try (InputStream in = context.getAssets().open(assetName)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            while ((n = in.read(buffer)) > 0) out.write(buffer, 0, n);
            return out.toString(StandardCharsets.UTF_8.name());
        } catch (Exception e) {
            LogUtil.e(TAG, "Cannot read asset " + assetName, e);
            return "";
        }
    }

    public static boolean isPackageInstalled(Context context, String packageName) {
        if (TextUtils.isEmpty(packageName)) return false;
        try {
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /** The version code of the package installer, 0 when it is not installed. */
    public static long getVersion(Context context) {
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(PACKAGE_INSTALLER, 0);
            return info.getLongVersionCode();
        } catch (PackageManager.NameNotFoundException e) {
            return 0;
        }
    }

    /**
     * True when the notification targets a gender or an age range that the user's known profile
     * is outside of. An unknown gender or age is not excluded.
     */
    public static boolean iAmNotConcerned(Context context, NotificationContent notification) {
        String gender = notification.getSegmentationGender();
        if (isNumber(gender) && Integer.parseInt(gender.trim()) >= 0) {
            int userGender = SettingsWizard.getUserGender(context);
            if (userGender != SettingsWizard.WIZARD_GENDER_UNDEFINDED && userGender != Integer.parseInt(gender.trim())) {
                return true;
            }
        }
        String ageMin = notification.getSegmentationAgeMin();
        String ageMax = notification.getSegmentationAgeMax();
        if (isNumber(ageMin) || isNumber(ageMax)) {
            int userAge = SettingsWizard.getUserAge(context);
            if (userAge >= 0) {
                if (isNumber(ageMin) && userAge < Integer.parseInt(ageMin.trim())) return true;
                if (isNumber(ageMax) && userAge > Integer.parseInt(ageMax.trim())) return true;
            }
        }
        return false;
    }

    /**
     * True when at least "effective_days" whole days have passed since the launcher's first launch;
     * a notification without that value is always effective.
     */
    public static boolean isEffectiveDay(Context context, NotificationContent notification) {
        String days = notification.getEffectiveDays();
        if (!isNumber(days)) return true;
        long firstLaunch = context.getSharedPreferences(LAUNCHER_PREFS, Context.MODE_PRIVATE)
                .getLong(FIRST_LAUNCH_TIME, System.currentTimeMillis());
        return (System.currentTimeMillis() - firstLaunch) / DAY_MILLIS >= Integer.parseInt(days.trim());
    }

    private static boolean isNumber(String value) {
        return !TextUtils.isEmpty(value) && value.trim().matches("-?\\d+");
    }

    /** "yyyy-MM-dd HH:mm:ss" or "yyyy-MM-dd" in local time, 0 when it is neither. */
    public static long DateToMills(String date) {
        if (TextUtils.isEmpty(date)) return 0;
        for (String format : DATE_FORMATS) {
            try {
                return new SimpleDateFormat(format, Locale.US).parse(date.trim()).getTime();
            } catch (ParseException ignored) {
            }
        }
        return 0;
    }

    /** When a triggered notification was last scheduled, 0 when never. */
    public static long getTriggerTime(Context context) {
        return context.getSharedPreferences(LAUNCHER_PREFS, Context.MODE_PRIVATE).getLong(TRIGGER_TIME, 0);
    }

    public static void saveTriggerTime(Context context, long time) {
        context.getSharedPreferences(LAUNCHER_PREFS, Context.MODE_PRIVATE).edit().putLong(TRIGGER_TIME, time).apply();
    }

    /** A copy of the notification without the messages whose app is already installed. */
    public static NotificationContent filterInstalledApps(Context context, NotificationContent notification) {
        List<Message> notInstalled = new ArrayList<>();
        if (notification.getmMessage() != null) {
            for (Message message : notification.getmMessage()) {
                if (!isPackageInstalled(context, message.getAppPackage())) notInstalled.add(message);
            }
        }
        return notification.copyWithMessages(notInstalled);
    }

    /**
     * The notification picture at this URL, rounded as the job loaded it (so it comes from Glide's
     * cache when the job loaded it first). Blocks; null when it cannot be loaded.
     */
    public static Bitmap getBitmapByUrl(Context context, String url) {
        try {
            RequestOptions options = new RequestOptions().centerCrop()
                    .transform(new GlideRoundTransform(context, 10));
            return Glide.with(context).asBitmap().load(url).apply(options).submit()
                    .get(IMAGE_TIMEOUT_MILLIS, TimeUnit.MILLISECONDS);
        } catch (Exception e) {
            LogUtil.e(TAG, "Cannot load " + url, e);
            return null;
        }
    }

    /** The app's label, null when it is not installed. */
    public static String getAppName(Context context, String packageName) {
        try {
            PackageManager pm = context.getPackageManager();
            ApplicationInfo info = pm.getApplicationInfo(packageName, 0);
            return pm.getApplicationLabel(info).toString();
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    /** The app's icon, the default app icon when it is not installed. */
    public static Drawable getAppIconByPackageName(Context context, String packageName) {
        try {
            return context.getPackageManager().getApplicationIcon(packageName);
        } catch (PackageManager.NameNotFoundException e) {
            return context.getPackageManager().getDefaultActivityIcon();
        }
    }

    public static Bitmap getBitmapFormDrawable(Context context, Drawable drawable) {
        return ResourceUtils.drawableToBitmap(drawable);
    }
}
