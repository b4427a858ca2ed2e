package com.telmera.trackinghit;

import android.app.job.JobParameters;
import android.app.job.JobService;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.PersistableBundle;
import android.text.TextUtils;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.telmera.firebase.JobScheduleHandler;
import com.telmera.firebase.Message;
import com.telmera.firebase.NotificationContent;
import com.telmera.utils.LogUtil;

import org.json.JSONObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Calls the advertisers' tracking URLs of the offers that notifications show. A click URL answers
 * with the transaction id of the click ({"transaction_id": "..."}), which later URLs carry in place
 * of {transaction_id}; {gaid} stands for the advertising id. URLs that need no answer are queued
 * and sent by {@link RequestJobService} when the network allows, until each has been sent.
 */
public class OfferTracker {
    private static final String TAG = "OfferTracker";
    public static final String GAID_MACRO = "{gaid}";
    public static final String TRANSACTION_ID_MACRO = "{transaction_id}";
    /** The advertising id when the device gives none (no ad services, or the user opted out). */
    static final String NO_ADVERTISING_ID = "00000000-0000-0000-0000-000000000000";
    private static final String PREFS = "offer_tracker";
    private static final String KEY_PENDING_URLS = "pending_urls";

    private static final OkHttpClient sClient = new OkHttpClient();
    private static final ExecutorService sExecutor = Executors.newSingleThreadExecutor();

    private final Context mContext;

    /** Result of a click: its transaction id, and whether the click was tracked. */
    public interface ICallback {
        void onResult(String transactionId, boolean trackingResult, Exception e);
    }

    /** The notification with its URLs filled in. */
    public interface NotifCallback {
        void onResult(NotificationContent notif, Exception e);
    }

    /** Done, with the error if any. */
    public interface GeneralCallback {
        void onResult(Exception e);
    }

    public OfferTracker(Context context) {
        mContext = context.getApplicationContext();
    }

    /**
     * Calls the click URL and reports the transaction id it answers with. The postback URL is not
     * called here: the caller prepares it with the id and sends it when the offer converts.
     */
    public void executeTrackingURL(final String clickUrl, final String postbackUrl, final ICallback callback) {
        sExecutor.execute(() -> {
            if (TextUtils.isEmpty(clickUrl)) {
                callback.onResult(null, false, null);
                return;
            }
            try (Response response = sClient.newCall(new Request.Builder().url(clickUrl).build()).execute()) {
                if (!response.isSuccessful()) throw new IOException("HTTP " + response.code() + " for " + clickUrl);
                String transactionId = new JSONObject(response.body().string()).optString("transaction_id", null);
                callback.onResult(transactionId, transactionId != null, null);
            } catch (Exception e) {
                LogUtil.e(TAG, "Click not tracked: " + clickUrl, e);
                callback.onResult(null, false, e);
            }
        });
    }

    /** The URL with the transaction id in place of {transaction_id}; null stays null. */
    public String preparePostbackURL(String url, String transactionId) {
        if (url == null || transactionId == null) return url;
        return url.replace(TRANSACTION_ID_MACRO, Uri.encode(transactionId));
    }

    /** Sends the URL as it is, now or once the network allows. */
    public void executeURLWithoutBuild(String url) {
        ArrayList<String> urls = new ArrayList<>();
        urls.add(url);
        executeURLSWithoutBuild(urls);
    }

    public void executeURLSWithoutBuild(ArrayList<String> urls) {
        synchronized (OfferTracker.class) {
            SharedPreferences prefs = mContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
            Set<String> pending = new HashSet<>(prefs.getStringSet(KEY_PENDING_URLS, new HashSet<>()));
            for (String url : urls) {
                if (!TextUtils.isEmpty(url)) pending.add(url);
            }
            prefs.edit().putStringSet(KEY_PENDING_URLS, pending).commit();
        }
        JobScheduleHandler.startOfferTrackerJob(mContext, new PersistableBundle());
    }

    /** Fills the advertising id into the URLs of the notification's messages. */
    public void urlInjectGaid(final NotificationContent notif, final NotifCallback callback) {
        sExecutor.execute(() -> {
            try {
                String gaid = Uri.encode(getAdvertisingId());
                for (Message m : notif.getmMessage()) {
                    m.setOpenDisplay(inject(m.getOpenDisplay(), gaid));
                    m.setDownDisplay(inject(m.getDownDisplay(), gaid));
                    m.setOpenClick(inject(m.getOpenClick(), gaid));
                    m.setDownClick(inject(m.getDownClick(), gaid));
                    m.setOpenPostback(inject(m.getOpenPostback(), gaid));
                    m.setDownPostback(inject(m.getDownPostback(), gaid));
                }
                callback.onResult(notif, null);
            } catch (Exception e) {
                callback.onResult(notif, e);
            }
        });
    }

    private static String inject(String url, String gaid) {
        return url == null ? null : url.replace(GAID_MACRO, gaid);
    }

    private String getAdvertisingId() {
        try {
            AdvertisingIdClient.Info info = AdvertisingIdClient.getAdvertisingIdInfo(mContext);
            if (info.getId() != null && !info.isLimitAdTrackingEnabled()) return info.getId();
        } catch (Exception e) {
            LogUtil.w(TAG, "No advertising id: " + e);
        }
        return NO_ADVERTISING_ID;
    }

    /** Sends the queued URLs; true when none is left. */
    boolean sendPendingUrls() {
        List<String> urls;
        synchronized (OfferTracker.class) {
            urls = new ArrayList<>(mContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                    .getStringSet(KEY_PENDING_URLS, new HashSet<>()));
        }
        Set<String> sent = new HashSet<>();
        for (String url : urls) {
            try (Response response = sClient.newCall(new Request.Builder().url(url).build()).execute()) {
                if (response.code() < 500) sent.add(url);
            } catch (Exception e) {
                LogUtil.w(TAG, "Not sent yet: " + url);
            }
        }
        synchronized (OfferTracker.class) {
            SharedPreferences prefs = mContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
            Set<String> pending = new HashSet<>(prefs.getStringSet(KEY_PENDING_URLS, new HashSet<>()));
            pending.removeAll(sent);
            prefs.edit().putStringSet(KEY_PENDING_URLS, pending).commit();
            return pending.isEmpty();
        }
    }

    /** Sends the queued tracking URLs; asks to run again while some could not be sent. */
    public static class RequestJobService extends JobService {
        @Override
        public boolean onStartJob(final JobParameters params) {
            final OfferTracker tracker = new OfferTracker(getApplicationContext());
            sExecutor.execute(() -> jobFinished(params, !tracker.sendPendingUrls()));
            return true;
        }

        @Override
        public boolean onStopJob(JobParameters params) {
            return true;
        }
    }
}
