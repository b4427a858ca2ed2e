/*
 * Sends requests to four push-service endpoints and reports the results through
 * CallbackRequestNotification. Each public request method gets the shared queue and builds a
 * StringRequest through an anonymous subclass that supplies form parameters and JSON accept
 * headers. It then applies the same long retry policy and enqueues the request, so the method
 * returns at once and the callback arrives later through Volley. Failures go to displayError,
 * which logs any server error body and returns it. getCurrentLocale supplies the language sent
 * with the notification and journey requests.
 */
package com.telmera.firebase;

import android.content.Context;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.telmera.utils.LogUtil;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Volley clients for the push service, all requests sharing one RequestQueue. Callbacks fire
 * on success, with true and a field of the response. On a network error or unparsable JSON only
 * the notification and journey requests call back, with false, as their jobs wait on it.
 */
public class WikoPushNetwork {

    private static final String TAG = "WikoPushNetwork";
    /**
     * Milliseconds: 500000 is 500 seconds for the first attempt, before the retry policy scales
     * it.
     */
    public static final int TIMEOUT_REQUEST = 500000;

    private static WikoPushNetwork mWikoPushNetwork = null;
    /**
     * Shared by all requests; it stays null until the first request creates it.
     */
    private static RequestQueue mRequestQueue = null;
    /**
     * The endpoint addresses are fixed when the class loads. The base comes from the push.api.url
     * system property, with a built-in fallback, so setting the property later has no effect.
     */
    private static String FINDAPPS_URL = System.getProperty("push.api.url", "https://push-api.example") + "/push/findApps";
    private static String FINDMESSAGE_URL = System.getProperty("push.api.url", "https://push-api.example") + "/push/findMessage";
    private static String FINDJOURNEY_URL = System.getProperty("push.api.url", "https://push-api.example") + "/push/findUserJourneyMessage";
    private static String RECORD_SURVERY_URL = System.getProperty("push.api.url", "https://push-api.example") + "/push/recordSurvey";

    /**
     * Created lazily under the class lock. The instance holds no fields; all shared state is the
     * static queue and the addresses.
     */
    public static synchronized WikoPushNetwork getInstance() {
        if (mWikoPushNetwork == null) {
            mWikoPushNetwork = new WikoPushNetwork();
        }
        return mWikoPushNetwork;
    }

    private static synchronized RequestQueue getRequestQueue(Context context) {
        if (mRequestQueue == null) {
            // getApplicationContext stops the queue from holding whatever Context the first caller
            // passed.
            mRequestQueue = Volley.newRequestQueue(context.getApplicationContext());
        }
        return mRequestQueue;
    }

    /**
     * appInfo is the last known id, and the bare address is requested when it is null or empty.
     * Example: appInfo "a b" is sent as findApps?id=a%20b.
     */
    public final void requestApps(Context context, final CallbackRequestNotification callbackRequestNotification, final String appInfo) {
        RequestQueue queue = getRequestQueue(context);
        // A GET sends no form parameters, so the last known id goes into the address.
        String url = TextUtils.isEmpty(appInfo) ? FINDAPPS_URL : FINDAPPS_URL + "?id=" + Uri.encode(appInfo);
        StringRequest request = new StringRequest(Request.Method.GET, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                LogUtil.d(TAG, "response = " + response);
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    LogUtil.d(TAG, "data = " + jsonObject.get("data").toString());
                    // Passes the string form of the data field. A JSON null arrives as the text
                    // "null", while a missing data key throws and skips the callback.
                    callbackRequestNotification.requestCallback(true, jsonObject.get("data").toString());
                } catch (JSONException e) {
                    LogUtil.d(TAG, "JSONException = " + e.getMessage());
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                LogUtil.d(TAG, "error = " + error.getMessage());
                LogUtil.d(TAG, "  displayError:" + displayError(error));
            }
        }) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                if (!TextUtils.isEmpty(appInfo)) {
                    Map<String, String> params = new HashMap<>();
                    params.put("id", appInfo);
                    LogUtil.d(TAG, "id = " + appInfo);
                    return params;
                }
                return null;
            }

            ;

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> headers = new HashMap<>();
                headers.put("Accept", "application/json");
                headers.put("Content-Type", "application/x-www-form-urlencoded");
                return headers;
            }
        };
        // set the retry strategy
        request.setRetryPolicy(new DefaultRetryPolicy(TIMEOUT_REQUEST, 1, 1.0f));
        LogUtil.d(TAG, "url = " + request.getUrl());
        queue.add(request);
    }

    /**
     * Fetches the message content for one notification id in the device language. The callback
     * gets false and null on a network error or an unparsable response, so a waiting caller hears
     * back on failure too.
     */
    public final void requestNotification(final Context context, final CallbackRequestNotification callbackRequestNotification, final int id) {
        LogUtil.d(TAG, "requestNotification id=" + id);

        RequestQueue queue = getRequestQueue(context);
        // The POST body is built from getParams and sent as form-encoded fields, matching the
        // Content-Type header.
        StringRequest request = new StringRequest(Request.Method.POST, FINDMESSAGE_URL, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                LogUtil.i(TAG, "response = " + response);
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    LogUtil.d(TAG, "data = " + jsonObject.get("data").toString());
                    callbackRequestNotification.requestCallback(true, jsonObject.get("data").toString());
                } catch (JSONException e) {
                    LogUtil.d(TAG, "JSONException = " + e.getMessage());
                    e.printStackTrace();
                    // A parse failure reports false just like a network error, so the caller
                    // cannot tell the two apart.
                    callbackRequestNotification.requestCallback(false, null);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                LogUtil.d(TAG, "error = " + error.getMessage());
                LogUtil.d(TAG, "  displayError:" + displayError(error));
                callbackRequestNotification.requestCallback(false, null);
            }
        }) {
            // Volley calls this when it builds the body, so the locale is read at send time and
            // again on a retry, not when requestNotification is called.
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                // 获取当前sdk的语言
                String loc = getCurrentLocale(context).toString();
                // The language is Locale.toString, for example en_US, or just en when the locale
                // has no country.
                Map<String, String> params = new HashMap<>();
                params.put("id", String.valueOf(id));
                params.put("language", loc);
                LogUtil.d(TAG, "id = " + String.valueOf(id) + "  locale: " + loc);
                return params;
            }

            ;

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> headers = new HashMap<>();
                headers.put("Accept", "application/json");
                headers.put("Content-Type", "application/x-www-form-urlencoded");
                return headers;
            }
        };
        // Every request uses this policy. The first attempt waits 500000 ms, and the single retry
        // waits 500000 + 500000 × 1.0 = 1000000 ms, so a request can take about 25 minutes before
        // the error listener fires.
        request.setRetryPolicy(new DefaultRetryPolicy(TIMEOUT_REQUEST, 1, 1.0f));
        LogUtil.d(TAG, "url = " + request.getUrl());
        queue.add(request);
    }

    /**
     * Fetches user-journey messages for this device, which is identified by language, country,
     * model and the vfcm token; serverTime is sent as startDate.
     */
    public final void requestJournyeNotification(final Context context, final CallbackRequestNotification callbackRequestNotification, final String vfcm, final String serverTime) {
        LogUtil.d(TAG, "serverTime=" + serverTime);

        RequestQueue queue = getRequestQueue(context);
        StringRequest request = new StringRequest(Request.Method.POST, FINDJOURNEY_URL, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                LogUtil.i(TAG, "response = " + response);
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    LogUtil.d(TAG, "data = " + jsonObject.get("data").toString());
                    callbackRequestNotification.requestCallback(true, jsonObject.get("data").toString());
                } catch (JSONException e) {
                    LogUtil.d(TAG, "JSONException = " + e.getMessage());
                    e.printStackTrace();
                    callbackRequestNotification.requestCallback(false, null);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                LogUtil.d(TAG, "error = " + error.getMessage());
                LogUtil.d(TAG, "  displayError:" + displayError(error));
                callbackRequestNotification.requestCallback(false, null);
            }
        }) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                // get sdk language
                String loc = getCurrentLocale(context).toString();

                Map<String, String> params = new HashMap<>();
                // model is the trimmed, underscored name that TrackingFirebase also uses for its
                // ModelName topic. country is the unchecked value from Utils.
                String model = TrackingFirebase.getWikoModelName();
                String country = TrackingFirebase.getCountryName(context);

                params.put("language", loc);
                params.put("country", country);
                params.put("model", model);
                params.put("vfcmToken", vfcm);
                params.put("startDate", serverTime);

                LogUtil.d(TAG, "language:" + loc + "  country:" + country + " model:" + model + " startDate:" + serverTime);
                return params;
            }

            ;

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> headers = new HashMap<>();
                headers.put("Accept", "application/json");
                headers.put("Content-Type", "application/x-www-form-urlencoded");
                return headers;
            }
        };
        request.setRetryPolicy(new DefaultRetryPolicy(TIMEOUT_REQUEST, 1, 1.0f));
        LogUtil.d(TAG, "url = " + request.getUrl());
        queue.add(request);
    }

    /**
     * Records a survey answer for pushId. The callback fires only on success, with the response's
     * code field as text; errors and unparsable replies are only logged.
     */
    public final void pushSurvery(final Context context, final CallbackRequestNotification callbackRequestNotification, final String pushId) {
        RequestQueue queue = getRequestQueue(context);
        StringRequest request = new StringRequest(Request.Method.POST, RECORD_SURVERY_URL, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                LogUtil.i(TAG, "response = " + response);
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    // code is read with get, so a reply without it throws and is only logged.
                    LogUtil.d(TAG, "code = " + jsonObject.get("code").toString());
                    callbackRequestNotification.requestCallback(true, jsonObject.get("code").toString());
                } catch (JSONException e) {
                    LogUtil.d(TAG, "JSONException = " + e.getMessage());
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                LogUtil.d(TAG, "error = " + error.getMessage());
                LogUtil.d(TAG, "  displayError:" + displayError(error));
            }
        }) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                // post body parameter
                Map<String, String> params = new HashMap<>();
                params.put("id", pushId);
                LogUtil.d(TAG, "id = " + pushId);
                return params;
            }

            ;

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> headers = new HashMap<>();
                headers.put("Accept", "application/json");
                headers.put("Content-Type", "application/x-www-form-urlencoded");
                return headers;
            }
        };
        // set the retry strategy
        request.setRetryPolicy(new DefaultRetryPolicy(TIMEOUT_REQUEST, 1, 1.0f));
        LogUtil.d(TAG, "url = " + request.getUrl());
        queue.add(request);
    }

    /**
     * Declared on Exception, but text comes back only for a VolleyError that carries a server
     * response with a body. An error with no response, such as a timeout, returns null after its
     * stack trace is printed.
     */
    protected String displayError(Exception exception) {
        if (exception != null) {
            exception.printStackTrace();
            if (exception instanceof VolleyError) {
                VolleyError volleyError = (VolleyError) exception;
                if (volleyError.networkResponse != null) {
                    if (volleyError.networkResponse.data != null) {
                        byte[] data = volleyError.networkResponse.data;
                        // The body is decoded as UTF-8, whatever charset the server declared.
                        String errorString = new String(data, StandardCharsets.UTF_8);
                        LogUtil.e("AbstractNetworkClient", errorString);
                        return errorString;
                    }
                }
            }
        }
        return null;
    }

    /**
     * On API 24 and above this returns the first entry of the configured locale list, which is the
     * user's top preference. Older releases read the single configuration locale.
     */
    static Locale getCurrentLocale(Context context) {
        Resources resources = context.getResources();
        Locale loc;
        if (Build.VERSION.SDK_INT >= 24) {
            loc = resources.getConfiguration().getLocales().get(0);
        } else {
            loc = resources.getConfiguration().locale;
        }
        return loc;
    }

}
