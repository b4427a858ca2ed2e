package com.telmera.utils;

import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import java.util.Locale;

public class Utils {

    /**
     * The user's country as an upper-case ISO code: the SIM's, else the network's, else the
     * locale's. Never null; empty when none is known.
     */
    public static String getUserCountry(Context context) {
        String country = null;
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        if (tm != null) {
            country = tm.getSimCountryIso();
            if (TextUtils.isEmpty(country) && tm.getPhoneType() != TelephonyManager.PHONE_TYPE_CDMA) {
                country = tm.getNetworkCountryIso();
            }
        }
        if (TextUtils.isEmpty(country)) country = Locale.getDefault().getCountry();
        return country == null ? "" : country.trim().toUpperCase(Locale.US);
    }

    /**
     * The package an intent opens: its component's, else its explicit package; null when it names
     * neither.
     */
    public static String getPackageNameFromIntent(Intent intent) {
        if (intent == null) return null;
        if (intent.getComponent() != null) return intent.getComponent().getPackageName();
        return intent.getPackage();
    }
}
