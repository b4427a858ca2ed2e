/*
 * Reads values kept under a separate setup-wizard package through SharedPreferencesProvider and
 * turns them into typed results. Each public method gets the provider singleton for the given
 * Context and reads one key under that package name. The boolean flags are read with a default of
 * false. The package list is split from one comma-separated string, while gender, device
 * identifier and birthday are read with getEncryptedString. The age takes two steps:
 * getUserBirthday parses the stored date, then computeAge compares it with today. Exceptions while
 * reading the encrypted values are logged and turned into a sentinel value instead of being
 * thrown.
 */
package com.telmera.lib_wizard;

import android.content.Context;

import com.telmera.sharedpreferencesprovider.SharedPreferencesProvider;
import com.telmera.utils.LogUtil;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

public class SettingsWizard {
    private static final String PACKAGE_WIKO_SETUPWIZARD = "com.telmera.wikosetupwizard";
    private static final String WIKO_SERVICES_ACCEPTED = "WIKO_SERVICES_ACCEPTED";
    private static final String WIKO_SET_UP_WIZARD_COMPLETED = "WIKO_SET_UP_WIZARD_COMPLETED";
    private static final String DYNAMIC_PRELOAD_ALLOW_DOWNLOAD_WITHOUT_WIFI = "DYNAMIC_PRELOAD_ALLOW_DOWNLOAD_WITHOUT_WIFI";
    private static final String DYNAMIC_PRELOAD_APPS_HAS_BEEN_DISPLAYED = "DYNAMIC_PRELOAD_APPS_HAS_BEEN_DISPLAYED";
    private static final String DYNAMIC_PRELOAD_PACKAGE_NAME_TO_INSTALL = "DYNAMIC_PRELOAD_PACKAGE_NAME_TO_INSTALL";
    private static final String DYNAMIC_PRELOAD_IMEI = "DYNAMIC_PRELOAD_IMEI";
    private static final String DYNAMIC_PRELOAD_PROFILE_GENDER = "DPPG";
    private static final String DYNAMIC_PRELOAD_PROFILE_BIRTHDATE = "DPPB";
    /**
     * Pattern the stored birthday text must follow, for example 05-03-1990 for 5 March 1990.
     */
    private static String WIZARD_BIRTHDAY_FORMAT = "dd-MM-yyyy";
    private static final String TAG = "SettingsWizard";

    /**
     * Returned by getUserGender when nothing is stored or the value cannot be read or parsed; any
     * stored integer, including 0 and 1, is passed back unchanged.
     */
    public static final int WIZARD_GENDER_UNDEFINDED = -1;
    public static final int WIZARD_GENDER_MALE = 0;
    public static final int WIZARD_GENDER_FEMALE = 1;

    public static boolean hasAcceptedWikoServices(Context c){
        SharedPreferencesProvider sp = SharedPreferencesProvider.getInstance(c);
        return sp.getBoolean(WIKO_SERVICES_ACCEPTED,false, PACKAGE_WIKO_SETUPWIZARD);
    }

    public static boolean isWikoSetupWizardCompleted(Context c){
        SharedPreferencesProvider sp = SharedPreferencesProvider.getInstance(c);
        return sp.getBoolean(WIKO_SET_UP_WIZARD_COMPLETED,false, PACKAGE_WIKO_SETUPWIZARD);
    }

    public static boolean isDynamicPreloadAllowDownloadWithoutWifi(Context c){
        SharedPreferencesProvider sp = SharedPreferencesProvider.getInstance(c);
        return sp.getBoolean(DYNAMIC_PRELOAD_ALLOW_DOWNLOAD_WITHOUT_WIFI,false, PACKAGE_WIKO_SETUPWIZARD);
    }

    public static boolean dynamicPreloadAppsHasBeenDisplayed(Context c){
        SharedPreferencesProvider sp = SharedPreferencesProvider.getInstance(c);
        return sp.getBoolean(DYNAMIC_PRELOAD_APPS_HAS_BEEN_DISPLAYED,false, PACKAGE_WIKO_SETUPWIZARD);
    }

    /**
     * Splits the stored text on commas and trims each piece, so "a.b, c.d" gives [a.b, c.d];
     * "a,,b" keeps an empty middle entry and an empty string gives a list holding one empty
     * string. Returns null, not an empty list, when nothing is stored, so callers must check for
     * null.
     */
    public static ArrayList<String> getPackagesDynamicPreloadToInstall(Context c){
        SharedPreferencesProvider sp = SharedPreferencesProvider.getInstance(c);
        String _pkgNamesTmp = sp.getString(DYNAMIC_PRELOAD_PACKAGE_NAME_TO_INSTALL,null, PACKAGE_WIKO_SETUPWIZARD);
        if(_pkgNamesTmp != null){
            ArrayList<String> _res = new ArrayList<>();
            String[] _pkgNames = _pkgNamesTmp.split(",");
            for(String _pkg : _pkgNames){
                _res.add(_pkg.trim());
            }
            return _res;
        }else{
            LogUtil.w(TAG,"There is no selected package (key: DYNAMIC_PRELOAD_PACKAGE_NAME_TO_INSTALL) provides by the Wiko Wizard APK (com.telmera.wikosetupwizard)!");
            return null;
        }
    }

    /**
     * Any exception from the provider, the decryption or Integer.parseInt (a stored "x", for
     * instance) is caught and gives WIZARD_GENDER_UNDEFINDED, so this method does not throw.
     */
    public static int getUserGender(Context c){
        try{
            SharedPreferencesProvider sp = SharedPreferencesProvider.getInstance(c);
            String _profileGender = sp.getEncryptedString(DYNAMIC_PRELOAD_PROFILE_GENDER,PACKAGE_WIKO_SETUPWIZARD);
            if(_profileGender != null){
                return Integer.parseInt(_profileGender);
            }else{
                return WIZARD_GENDER_UNDEFINDED;
            }
        }catch (Exception e){
            LogUtil.e(TAG,"Exception to decrypted profile gender (key: DPPG) provides by the Wiko Wizard APK (com.telmera.wikosetupwizard)!", e);
            return WIZARD_GENDER_UNDEFINDED;
        }
    }

    /**
     * Hands back whatever getEncryptedString returns; only a thrown exception is turned into null
     * here.
     */
    public static String getIMEI(Context c){
        try{
            SharedPreferencesProvider sp = SharedPreferencesProvider.getInstance(c);
            return sp.getEncryptedString(DYNAMIC_PRELOAD_IMEI,PACKAGE_WIKO_SETUPWIZARD);
        }catch (Exception e){
            LogUtil.e(TAG,"Exception to decrypted device IMEI (key: DYNAMIC_PRELOAD_IMEI) provides by the Wiko Wizard APK (com.telmera.wikosetupwizard)!", e);
            return null;
        }
    }

    public static Date getUserBirthday(Context c){
        try{
            SharedPreferencesProvider sp = SharedPreferencesProvider.getInstance(c);
            String _birthday = sp.getEncryptedString(DYNAMIC_PRELOAD_PROFILE_BIRTHDATE,PACKAGE_WIKO_SETUPWIZARD);
            if(_birthday != null){
                // A new formatter is built on each call with the default locale; text that does
                // not match the pattern makes parse throw ParseException, which the catch below
                // turns into null.
                SimpleDateFormat _formatter = new SimpleDateFormat(WIZARD_BIRTHDAY_FORMAT);
                return _formatter.parse(_birthday);
            }else{
                return null;
            }
        }catch (Exception e){
            LogUtil.e(TAG,"Exception to decrypted profile Birthday (key: DPPB) provides by the Wiko Wizard APK (com.telmera.wikosetupwizard)!", e);
            return null;
        }
    }

    /**
     * Counts whole years: it subtracts the calendar years, then removes one when today's month, or
     * the same month's day, has not yet reached the birthday's. Example: born 20 June 1990,
     * checked on 10 June 2024, gives 34 - 1 = 33, and checked on 20 June it stays 34. getUserAge
     * only calls it with a non-null date.
     */
    protected static int computeAge(Date birthday){
        Calendar _birthday = Calendar.getInstance();
        _birthday.setTime(birthday);
        Calendar _now = Calendar.getInstance();
        int _diff = _now.get(Calendar.YEAR) - _birthday.get(Calendar.YEAR);
        if(_now.get(Calendar.MONTH) < _birthday.get(Calendar.MONTH)){
            _diff--;
        }else if(_now.get(Calendar.MONTH) == _birthday.get(Calendar.MONTH)){
            if(_now.get(Calendar.DAY_OF_MONTH) < _birthday.get(Calendar.DAY_OF_MONTH)){
                _diff--;
            }
        }
        return _diff;
    }

    /**
     * Returns -1 when getUserBirthday yields null, whether nothing is stored or reading failed.
     */
    public static int getUserAge(Context c){
        Date _birthDay = getUserBirthday(c);
        if(_birthDay != null){
            return computeAge(_birthDay);
        }else{
            return -1;
        }
    }
}
