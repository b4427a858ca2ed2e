package io.branch.search;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Locale;

/**
 * The session's state sent with requests: the locale and the location the app gave.
 */
public class BranchSessionState {

    /** Names of the session's values in bindings. */
    public enum SessionKey {
        Locale("user_locale"),
        Language("user_language");

        private final String key;

        SessionKey(String key) {
            this.key = key;
        }

        @Override
        public String toString() {
            return key;
        }
    }

    public double latitude;
    public double longitude;
    private String languageTag;

    public BranchSessionState(Context context, BranchConfiguration configuration) {
        languageTag = Locale.getDefault().toLanguageTag();
    }

    public void initialize(Context context) {
        refresh(context);
    }

    /** Reads the locale again, as after a change of locale. */
    public void refresh(Context context) {
        languageTag = Util.getLocale(context).toLanguageTag();
    }

    public String getLanguageTag() {
        return languageTag;
    }

    /** The locale as language_COUNTRY, e.g. "fr_FR". */
    public String getLocale() {
        return Locale.forLanguageTag(languageTag).toString();
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public void putParams(JSONObject json) {
        try {
            json.putOpt(SessionKey.Locale.toString(), getLocale());
            json.putOpt(SessionKey.Language.toString(), Locale.forLanguageTag(languageTag).getLanguage());
        } catch (JSONException e) {
            SdkLog.logException("BranchSessionState.putParams", e);
        }
    }

    public void addSessionJson(JSONObject json) {
        putParams(json);
        addLocationData(json);
    }

    /** The location, when the app gave one. */
    public void addLocationData(JSONObject json) {
        if (latitude == 0 && longitude == 0) return;
        try {
            json.put("user_latitude", latitude);
            json.put("user_longitude", longitude);
        } catch (JSONException e) {
            SdkLog.logException("BranchSessionState.addLocationData", e);
        }
    }

    public void addDiagnostics(JSONObject json) {
        try {
            JSONObject device = new JSONObject();
            device.put("locale", getLocale());
            device.put("has_location", latitude != 0 || longitude != 0);
            json.put("device_info", device);
        } catch (JSONException e) {
            SdkLog.logException("BranchSessionState.addDiagnostics", e);
        }
    }
}
