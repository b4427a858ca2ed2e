/*
 * Builds two alert dialogs: a consent dialog with accept and deny buttons, and a legal-information
 * dialog with a single OK button. Both share one static dialog reference, and building either one
 * first dismisses whatever dialog that reference holds. isFirstLaunch reads a first_run flag in
 * this class's own private preferences and then clears it, so build creates a new consent dialog
 * only on the very first call or when permissionGranted is true. The button handlers send the
 * choice through OnResponse.result and set isSelected, so the dismiss and cancel listeners call
 * OnResponse.dismiss only when the dialog closed without a choice.
 */
package com.telmera.settings;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.telmera.leftpage.FlavorSLPandListenerWrapper;
import com.telmera.security.R;
import com.telmera.wikotracking.TrackingUtils;

public class SettingsAlert {

    private static final String TAG = SettingsAlert.class.getSimpleName();
    private static final String FIRST_RUN = "first_run";

    /**
     * Created lazily from the context given to the first isFirstLaunch call and reused on every
     * later call.
     */
    private static SharedPreferences prefs = null;

    private static AlertDialog alertDialog = null;

    private static boolean isSelected = false;

    /**
     * Returns true only until the flag has been cleared: the first call writes false under
     * first_run, so every later call on the same preferences returns false.
     */
    private static boolean isFirstLaunch(Context context) {
        boolean firstTimeLaunch = true;

        if (prefs == null) {
            prefs = context.getSharedPreferences(TAG, Context.MODE_PRIVATE);
        }

        if (prefs.getBoolean(FIRST_RUN, true)) {
            prefs.edit().putBoolean(FIRST_RUN, !firstTimeLaunch).commit();
        } else {
            firstTimeLaunch = false;
        }

        return firstTimeLaunch;
    }

    /**
     * Show legal informations
     *
     * @param activity
     * @return
     */
    public static AlertDialog buildInfo(Activity activity) {

        final AlertDialog.Builder builder = new AlertDialog.Builder(activity);

        // The wrapper may return null, and the dialog then shows only the OK button.
        View v =  FlavorSLPandListenerWrapper.getInflateLottie(activity.getLayoutInflater());
        if(v!=null){
            builder.setView(v);
        }

        builder.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (alertDialog != null) {
                    alertDialog.dismiss();
                }
            }
        }).setCancelable(false);



        // The shared reference is about to be replaced, so the dialog it still holds is closed
        // first; otherwise that dialog could no longer be dismissed from here.
        if (alertDialog != null) {
            alertDialog.dismiss();
        }

        alertDialog = builder.create();
        alertDialog.setCanceledOnTouchOutside(false);

        return alertDialog;
    }

    public static AlertDialog build(Activity activity, final boolean permissionGranted,
            final OnResponse callback) {
        try {
            // Reset on every call so that the new dialog's dismiss listener does not see a choice
            // made in an earlier dialog.
            isSelected = false;

            // Example: on a later launch with permissionGranted false, this block is skipped and
            // the method returns the dialog still held, or null.
            if (isFirstLaunch(activity.getApplicationContext()) || permissionGranted) {

                if (alertDialog != null) {
                    alertDialog.dismiss();
                }

                AlertDialog.Builder builder = new AlertDialog.Builder(activity);

                LayoutInflater inflater = activity.getLayoutInflater();

                View v = inflater.inflate(com.android.launcher3.R.layout.alert_cgu, null);

                String url = Settings.getAboutURL(activity.getApplicationContext());

                // Braces in the string resource mark the link text. "Read {terms}" becomes "Read
                // <a href="URL">terms</a>", where URL is the about URL followed by the lowercase
                // language code, such as "en".
                String html = activity.getString(com.android.launcher3.R.string.cgu_content)
                        .replace("{", "<a href=\"" + url + "\">").replace("}", "</a>");

                TextView textView = (TextView) v.findViewById(com.android.launcher3.R.id.textview_content);
                textView.setClickable(true);
                // Without LinkMovementMethod, the anchor produced by Html.fromHtml would be
                // displayed but would not respond to taps.
                textView.setMovementMethod(LinkMovementMethod.getInstance());
                textView.setText(Html.fromHtml(html));
                textView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        view.getContext();
                    }
                });

                builder.setView(v).setPositiveButton(com.android.launcher3.R.string.cgu_accept,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                if (callback != null) {
                                    callback.result(true);
                                    isSelected = true;
                                }
                                if (alertDialog != null) {
                                    alertDialog.dismiss();
                                }
                            }
                        }).setNegativeButton(com.android.launcher3.R.string.cgu_deny,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                if (callback != null) {
                                    callback.result(false);
                                    isSelected = true;
                                }
                                if (alertDialog != null) {
                                    alertDialog.dismiss();
                                }
                            }
                        });

                alertDialog = builder.create();
                alertDialog.setCanceledOnTouchOutside(false);
                alertDialog.setCancelable(false);
                alertDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        // The reference is cleared only if it still points to this dialog, so a
                        // newer dialog built in the meantime stays tracked.
                        if (alertDialog == dialog) {
                            alertDialog = null;
                        }
                        // After a button press, isSelected is already true, so closing the dialog
                        // does not also report a dismissal without a choice.
                        if (!isSelected) {
                            if (callback != null) {
                                callback.dismiss();
                            }
                        }
                    }
                });

                alertDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (!isSelected) {
                            if (callback != null) {
                                callback.dismiss();
                            }
                        }
                    }
                });
            }
        } catch (Exception e) {
            // Any failure while building is logged through tracking, and the method then returns
            // the shared field as it stands.
            TrackingUtils.getInstance().logException(e);
        }

        return alertDialog;
    }

    /**
     * result receives the button choice, and dismiss reports a close in which no button was
     * pressed.
     */
    public interface OnResponse {

        void result(boolean accepted);

        void dismiss();
    }
}
