package com.telmera.sharedpreferencesprovider;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import java.security.GeneralSecurityException;

/**
 * Reads the preferences another app shares through its provider
 * "content://&lt;package&gt;.sharedpreferencesprovider/&lt;key&gt;" (one column, "value"). An app that
 * is not installed, or a key it does not hold, reads as the default.
 */
public class SharedPreferencesProvider {
    static final String AUTHORITY_SUFFIX = ".sharedpreferencesprovider";
    static final String COLUMN_VALUE = "value";
    private static SharedPreferencesProvider sInstance;

    private final Context mContext;

    private SharedPreferencesProvider(Context context) {
        mContext = context;
    }

    public static synchronized SharedPreferencesProvider getInstance(Context context) {
        if (sInstance == null) sInstance = new SharedPreferencesProvider(context.getApplicationContext());
        return sInstance;
    }

    static Uri uriFor(String key, String packageName) {
        return Uri.parse("content://" + packageName + AUTHORITY_SUFFIX + "/" + Uri.encode(key));
    }

    /** The stored text, or null when the app, its provider or the key is absent. */
    private String read(String key, String packageName) {
        try (Cursor c = mContext.getContentResolver().query(uriFor(key, packageName),
                new String[]{COLUMN_VALUE}, null, null, null)) {
            if (c == null || !c.moveToFirst()) return null;
            return c.getString(0);
        } catch (RuntimeException e) {
            return null;
        }
    }

    public boolean getBoolean(String key, boolean defValue, String packageName) {
        String value = read(key, packageName);
        return value == null ? defValue : Boolean.parseBoolean(value);
    }

    public String getString(String key, String defValue, String packageName) {
        String value = read(key, packageName);
        return value == null ? defValue : value;
    }

    /**
     * Null when the value is absent. A present value is encrypted with the sharing app's key, which
     * this build does not hold, so it cannot be read.
     */
    public String getEncryptedString(String key, String packageName) throws GeneralSecurityException {
        String value = read(key, packageName);
        if (value == null) return null;
        throw new GeneralSecurityException("No key to decrypt " + key + " of " + packageName);
    }
}
