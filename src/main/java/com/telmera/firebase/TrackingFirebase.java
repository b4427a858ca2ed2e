/*
 * Subscribes the device to Firebase Cloud Messaging topics built from its country, model, app
 * package and software carrier id, and switches Firebase collection on or off together with
 * Crashlytics. subscribeTopic checks each derived name against one character pattern before
 * subscribing, and reports rejected names through TrackingUtils.logException instead. The push
 * network client also calls getWikoModelName and getCountryName to fill request fields.
 */
package com.telmera.firebase;

import android.content.Context;
import android.os.Build;
import android.util.Log;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;
import com.telmera.utils.LogUtil;
import com.telmera.utils.SoftwareUtils;
import com.telmera.utils.Utils;
import com.telmera.wikotracking.TrackingUtils;

public class TrackingFirebase {
    private static final String TAG = "TrackingFirebase";

    /**
     * Both switches receive the same flag, so Firebase and Crashlytics collection are turned on or
     * off together.
     */
    public static void setEnabled(Context context, Boolean enable) {
        NewFireBaseManager.getInstance().setFirebaseHasEnabled(enable, context);
        TrackingUtils.getInstance().setFirebaseCrashlytics(enable);
        LogUtil.d(TAG, " TrackingFirebase setEnabled : " + enable);
    }

    public static String subscribeTopic(Context context) {
        String userCountry = Utils.getUserCountry(context);

        // subscribe the channel with "Country-xxx"
        if (userCountry.matches("[a-zA-Z0-9-_.~()%]+")) {
            // Subscription is asynchronous, and only this topic logs whether its task succeeded.
            FirebaseMessaging.getInstance().subscribeToTopic("Country-" + userCountry).addOnCompleteListener(new OnCompleteListener<Void>() {
                @Override
                public void onComplete(Task<Void> task) {
                    Log.d(TAG, "Country subscribeToTopic " + ((!task.isSuccessful()) ? "fail" : "success"));
                }
            });
            Log.d(TAG, "Country-" + userCountry);
        } else {
            TrackingUtils.getInstance().logException(new Exception("invalid country name"));
        }

        // subscribe the channel with "ModelName-xxx"
        String wikoModelName = getWikoModelName();
        // The Turkish dotless ı is replaced by an ASCII i first, because it would otherwise fail
        // the pattern below.
        if ((wikoModelName != null) && (wikoModelName.contains("ı"))) {
            wikoModelName = wikoModelName.replace("ı", "i");
        }
        if (wikoModelName.matches("[a-zA-Z0-9-_.~()%]+")) {
            Log.d(TAG, "ModelName-" + wikoModelName);
            FirebaseMessaging.getInstance().subscribeToTopic("ModelName-" + wikoModelName);
        } else {
            TrackingUtils.getInstance().logException(new Exception("invalid model name:" + wikoModelName));
        }

        // This topic uses a fixed package name and is subscribed without the pattern check.
        FirebaseMessaging.getInstance().subscribeToTopic("PackageName-" + "com.telmera.launcher.light");
        Log.d(TAG, "PackageName-" + "com.telmera.launcher.light");

        String softwareCarrierId = SoftwareUtils.getSoftwareCarrierId(context);
        if (softwareCarrierId.matches("[a-zA-Z0-9-_.~()%]+")) {
            FirebaseMessaging.getInstance().subscribeToTopic("SoftwareCarrierId-" + softwareCarrierId);
            Log.d(TAG, "SoftwareCarrierId-" + SoftwareUtils.getSoftwareCarrierId(context));
        } else {
            TrackingUtils.getInstance().logException(new Exception("invalid softwareCarrierId name"));
        }
        return userCountry;
    }

    public static String getWikoModelName() {
        String model = Build.MODEL;
        // Example: a Build.MODEL of " View 4G " trims to "View 4G", becomes "View_4G", then loses
        // "4G" and gives "View_".
        model = model.trim().replace(" ", "_").replace("3g", "").replace("4g", "").replace("3G", "").replace("4G", "");
        Log.d("Utils", " wiko model: " + model);

        return model;
    }

    public static String getCountryName(Context context) {
        return Utils.getUserCountry(context);
    }


}
