/*
 * Shows the general-search settings screen: an activity that themes itself from the wallpaper
 * colors and hosts a preference fragment of on/off switches for what search covers. The activity
 * listens to WallpaperColorInfo from onCreate to onDestroy and recreates itself when the light or
 * dark style choice flips. The fragment binds its switches to the launcher's shared preferences
 * file, refreshes them in onResume and listens for changes between onResume and onPause. Turning
 * on the contact, frequent-contact, SMS or file switch without the matching read permission
 * requests it. A denial writes that switch back to false through SearchSettings, and when the
 * system will no longer ask, it also offers the app's system details page.
 */
package com.telmera.generalsearch.search;

import android.Manifest;
import android.app.AlertDialog;
import android.app.FragmentManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;
import android.preference.SwitchPreference;
import android.provider.Settings;
import android.view.MenuItem;

import androidx.core.app.ActivityCompat;

import com.android.launcher3.BaseActivity;
import com.android.launcher3.R;
import com.android.launcher3.uioverrides.WallpaperColorInfo;
import com.android.launcher3.util.SystemUiController;
import com.telmera.firebase.FirebaseEvent;
import com.telmera.generalsearch.SearchPermissionUtil;
import com.telmera.utils.LogUtil;

/** Settings activity for the general search. */
public class SearchSettingsActivity extends BaseActivity
        implements WallpaperColorInfo.OnChangeListener{

    /**
     * Used as the log tag and also as the fragment tag in addFragment.
     */
    public static final String TAG = "SearchSettingsActivity";
    /**
     * Style resource chosen in onCreate, 0 until then; onExtractedColorsChanged compares against
     * it to decide whether the style must change.
     */
    private int mThemeRes = 0;
    /**
     * Set as a side effect of getThemeRes; onCreate reads it right after to choose light or dark
     * system bars.
     */
    private boolean mIsDark;
    /**
     * Created fresh in each onCreate and placed by addFragment; removeFragment takes this same
     * instance out.
     */
    SearchSettingsfragment myFragment;

    /**
     * Keys of the boolean switch values in shared preferences. The fragment reads them in
     * onResume, matches them in onSharedPreferenceChanged and passes them to
     * SearchSettings.setSwitchValue when a permission is denied.
     */
    public static final String FREQUENT_CONTACT_KEY = "key_fre_con";
    public static final String CONTACT_KEY = "key_con";
    public static final String SMS_KEY = "key_sms";
    public static final String FILE_KEY = "key_file";
    public static final String SETTING_KEY = "key_setting";
    public static final String BRANCH_KEY = "key_branch";
    public static final String FAVORITE_APP_KEY = "key_fav_app";
    public static final String INSTALL_APP_KEY = "key_install_app";
    
    /**
     * Maps the wallpaper's darkness to one of two styles and records it in mIsDark, so every call
     * also updates that field. Example: a dark wallpaper gives SearchSettingsTheme_Dark and
     * mIsDark true.
     */
    protected int getThemeRes(WallpaperColorInfo colorInfo) {
        mIsDark = colorInfo.isDark();
        int theme = colorInfo.isDark() ? R.style.SearchSettingsTheme_Dark : R.style.SearchSettingsTheme;
        return theme;
    }

    @Override
    public void onExtractedColorsChanged(WallpaperColorInfo wallpaperColorInfo) {
        // Recreates only when the style would differ, and the new onCreate then applies it.
        // Example: mThemeRes is SearchSettingsTheme, the wallpaper turns dark, getThemeRes returns
        // the Dark style, the values differ, so recreate runs. mIsDark is refreshed even when
        // nothing is recreated.
        if (mThemeRes != getThemeRes(wallpaperColorInfo)) {
            recreate();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final WallpaperColorInfo wallpaperColorInfo = WallpaperColorInfo.getInstance(this);
        // Registered here and removed in onDestroy, so the shared WallpaperColorInfo instance
        // stops calling back into a destroyed activity.
        wallpaperColorInfo.addOnChangeListener(this);
        mThemeRes = getThemeRes(wallpaperColorInfo);
        setTheme(mThemeRes);

        SystemUiController systemUiController = new SystemUiController(getWindow());
        // The second argument is the light flag, so a light style gets light-style bars and a dark
        // style does not.
        systemUiController.updateUiState(SystemUiController.UI_STATE_BASE_WINDOW, !mIsDark);
        getActionBar().setTitle(R.string.search_more_setting);
        // Shows the up arrow, which onOptionsItemSelected handles as android.R.id.home.
        getActionBar().setDisplayHomeAsUpEnabled(true);

        myFragment = new SearchSettingsfragment();
        addFragment();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        WallpaperColorInfo.getInstance(this).removeOnChangeListener(this);
    }
    
    /**
     * Puts myFragment into the activity's content view, replacing any fragment already there, such
     * as one restored after a recreate. commitNow runs the transaction before returning, so the
     * fragment is attached when onCreate finishes. Any failure is only logged.
     */
    private void addFragment() {
        try {
            FragmentManager fm = getFragmentManager();
            if (!myFragment.isAdded()) {
                fm.beginTransaction().replace(android.R.id.content, myFragment , TAG).commitNow();
                fm.executePendingTransactions();
            }
        } catch (Exception e) {
            LogUtil.e(TAG, e.getMessage());            
        }
    }
    
    private void removeFragment() {
        try {
            FragmentManager fm = getFragmentManager();
            // Uses the same synchronous commit as addFragment, but removes myFragment. Errors are
            // logged, not thrown.
            fm.beginTransaction().remove(myFragment).commitNow();
            fm.executePendingTransactions();
        } catch (Exception e) {
            LogUtil.e(TAG, e.getMessage());            
        } 
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // The up arrow closes this screen rather than navigating to a parent activity.
                finish();
                return true;
        }

        return super.onOptionsItemSelected(item);
    }
	
	@Override
    protected void onStart() {
        super.onStart();
    }
	
	@Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
	
    /**
     * Preference screen inflated from R.xml.search_preferences. Its SwitchPreference fields are
     * filled in onCreate and stay set for the fragment's lifetime, including two that are taken
     * off the visible list.
     */
    public static class SearchSettingsfragment extends PreferenceFragment 
            implements SharedPreferences.OnSharedPreferenceChangeListener {

        private static final String TAG = "SearchSettingsfragment";
        /**
         * One request code for every permission asked for here; onRequestPermissionsResult tells
         * them apart by permission name.
         */
        private static final int REQUEST_PERMISSION = 21;

        private PreferenceCategory preferenceCategoryPage;
        private SwitchPreference favoriteAppPreference;
        private SwitchPreference frequentContactPreference;

        private PreferenceCategory preferenceCategoryScope;
        private SwitchPreference installAppPreference;
        private SwitchPreference contactPreference;
        private SwitchPreference smsPreference;
        private SwitchPreference filePreference;
        private SwitchPreference settingPreference;
        private SwitchPreference branchPreference;
        /**
         * Branch prompt from checkPersonalizedPermission, held so a later prompt can replace it
         * and onDestroy can dismiss it.
         */
        private AlertDialog mPermissionDialog;
        private static SearchSettingsfragment instance; 
        
        @Override
        public void onPause() {
            // Stops listening while the screen is not in front. onResume registers again, so
            // changes are handled only between onResume and onPause.
            super.onPause();
            clearListener();
        }
        
        private final static SearchSettingsfragment getFragment() {
            if (instance == null) {
                instance = new SearchSettingsfragment();
            }
            return instance;
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // Must run before addPreferencesFromResource, so the inflated switches read and write
            // the launcher's preferences file rather than the fragment's default one.
            getPreferenceManager()
                    .setSharedPreferencesName("com.android.launcher3.prefs");
            addPreferencesFromResource(R.xml.search_preferences);
            
            preferenceCategoryPage =
                    (PreferenceCategory)findPreference(
                            getString(R.string.search_settings_key_pref_category_page));

            favoriteAppPreference = (SwitchPreference)findPreference(
                    getString(R.string.key_pref_fav_app));
            
            frequentContactPreference = (SwitchPreference)findPreference(
                    getString(R.string.key_pref_fre_con));
            // The favorite-app switch is removed from the page category and so is not shown,
            // though the field still refers to it.
            preferenceCategoryPage.removePreference(favoriteAppPreference);

            preferenceCategoryScope =
                    (PreferenceCategory)findPreference(
                            getString(R.string.search_settings_key_pref_category_scope));
            installAppPreference = (SwitchPreference)findPreference(
                    getString(R.string.key_pref_install_app));
            contactPreference = (SwitchPreference)findPreference(
                    getString(R.string.key_pref_con));
            smsPreference = (SwitchPreference)findPreference(
                    getString(R.string.key_pref_sms));
            filePreference = (SwitchPreference)findPreference(
                    getString(R.string.key_pref_file));
            settingPreference = (SwitchPreference)findPreference(
                    getString(R.string.key_pref_setting));

            branchPreference = (SwitchPreference)findPreference(
                    getString(R.string.key_pref_branch));
            // Likewise the SMS switch is hidden from the scope category. onResume still sets its
            // checked state, which works because the object is kept in smsPreference.
            preferenceCategoryScope.removePreference(smsPreference);

        }

        @Override
        public void onResume() {
            super.onResume();
            // Refresh the switches from the stored preferences
            Context context = getContext();            
            // Registered before the switches are set below, so any preference write that
            // setChecked causes also reaches onSharedPreferenceChanged.
            initListener();
            // Each switch is read from its key, with a resource boolean as the default for a key
            // never written. Only the branch, contact, frequent contact, SMS and file switches are
            // refreshed; the install-app and setting switches keep what they hold.
            boolean isEnabled = getPreferenceScreen().getSharedPreferences()
                    .getBoolean(BRANCH_KEY,
                            context.getResources().getBoolean(R.bool.allow_search_branch));
            branchPreference.setChecked(isEnabled);
            // Install app is greyed out while branch is on, and onSharedPreferenceChanged keeps
            // the same rule when branch changes later. Example: stored branch true leaves the
            // switch checked and install app disabled.
            installAppPreference.setEnabled(!isEnabled);
            // The prompt appears when SearchSettings reports the branch switch on but branch
            // policy not allowed. It runs on every resume while that holds, and
            // checkPersonalizedPermission dismisses any older prompt first.
            if (SearchSettings.isBranchSwitchState(getContext())
                    && !SearchSettings.isAllowBranchPolicy(getContext())) {
                checkPersonalizedPermission();    
            }
                    
            isEnabled = getPreferenceScreen().getSharedPreferences()
                    .getBoolean(CONTACT_KEY,
                    context.getResources().getBoolean(R.bool.allow_search_contact));
            contactPreference.setChecked(isEnabled);

            isEnabled = getPreferenceScreen().getSharedPreferences()
                    .getBoolean(FREQUENT_CONTACT_KEY,
                    context.getResources().getBoolean(R.bool.allow_frequent_contact));
            frequentContactPreference.setChecked(isEnabled);

            isEnabled = getPreferenceScreen().getSharedPreferences()
                    .getBoolean(SMS_KEY,
                            context.getResources().getBoolean(R.bool.allow_search_sms));
            smsPreference.setChecked(isEnabled);

            isEnabled = getPreferenceScreen().getSharedPreferences()
                    .getBoolean(FILE_KEY,
                            context.getResources().getBoolean(R.bool.allow_search_file));
            filePreference.setChecked(isEnabled);
        }

        @Override
        public void onStart() {
            super.onStart();
            LogUtil.d(TAG, "onStart()");
        }

        @Override
        public void onStop() {
            super.onStop();
            LogUtil.d(TAG, "onStop()");
        }

        @Override
        public void onDestroy() {
            // Same unregister as clearListener; unregistering a listener that onPause already
            // removed has no effect.
            getPreferenceScreen()
                    .getSharedPreferences()
                    .unregisterOnSharedPreferenceChangeListener(this);
            // Dismissed before the fragment goes, so the showing dialog is not left attached to a
            // window that is going away.
            if (mPermissionDialog != null && mPermissionDialog.isShowing()) {
                mPermissionDialog.dismiss();
            }
            mPermissionDialog = null;
            super.onDestroy();
        }

        @Override
        public void onRequestPermissionsResult(final int requestCode, final String[] permissions,
                final int[] grantResults) {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            switch (requestCode) {
                case REQUEST_PERMISSION:
                    final Context context = getContext();
                    // Walks permissions and results side by side and skips granted entries.
                    // Example: a READ_CONTACTS request that is denied gives grantResults[0] ==
                    // PERMISSION_DENIED with permissions[0] READ_CONTACTS.
                    for (int i = 0; i < grantResults.length; i++) {
                        if (grantResults[i] == PackageManager.PERMISSION_DENIED) {
                            // check if user denied permission and check never ask again
                            if (!ActivityCompat
                                    .shouldShowRequestPermissionRationale(getActivity(),
                                            permissions[i])) {
                                String message = getString(R.string.custom_permission_dialog_content,
                                        permissions[i]);
                                new AlertDialog.Builder(context).setTitle(R.string.custom_permission_dialog_title)
                                        .setMessage(message)
                                        .setPositiveButton(android.R.string.ok,
                                                new DialogInterface.OnClickListener() {
                                                    public void onClick(DialogInterface dialog,
                                                            int which) {
                                                        Intent intent = new Intent(
                                                                Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                                        // Builds a package URI for this app's package name,
                                                        // which ACTION_APPLICATION_DETAILS_SETTINGS needs to
                                                        // open the right page.
                                                        intent.setData(Uri.fromParts("package",
                                                                context.getApplicationContext().getPackageName(),
                                                                null));
                                                        startActivity(intent);
                                                        dialog.dismiss();
                                                    }
                                                })
                                        .setNegativeButton(android.R.string.cancel,
                                                new DialogInterface.OnClickListener() {
                                                    public void onClick(DialogInterface dialog, int which) {
                                                        dialog.dismiss();
                                                    }
                                                })
                                        .show();
                            }

                            // user refused to grant permission
                            if (Manifest.permission.READ_CONTACTS.equals(permissions[i])) {
                                SearchSettings.setSwitchValue(context, SearchSettingsActivity.CONTACT_KEY,
                                        false);
                                SearchSettings.setSwitchValue(context,
                                        SearchSettingsActivity.FREQUENT_CONTACT_KEY,
                                        false);
                            } else if (Manifest.permission.READ_SMS.equals(permissions[i])) {
                                SearchSettings.setSwitchValue(context, SearchSettingsActivity.SMS_KEY,
                                        false);
                            } else if (Manifest.permission.READ_EXTERNAL_STORAGE
                                    .equals(permissions[i])) {
                                SearchSettings.setSwitchValue(context, SearchSettingsActivity.FILE_KEY,
                                        false);
                            }
                        }
                    }
                    break;
                default:
                    break;
            }
        }

        @Override
        public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
            Context context = getContext();
            // Only the keys listed below are handled; any other key falls through with no effect.
            switch (key) {
                case SearchSettingsActivity.FREQUENT_CONTACT_KEY:
                    // Acts only when the switch is now on; turning it off never asks for anything.
                    // Example: frequent contact turned on without READ_CONTACTS requests it with
                    // REQUEST_PERMISSION. A denial then lands in onRequestPermissionsResult, which
                    // writes both contact keys false.
                    if (prefs.getBoolean(key,
                            context.getResources().getBoolean(R.bool.allow_frequent_contact))) {
                        if (!SearchPermissionUtil.checkPermission(context,
                                Manifest.permission.READ_CONTACTS)) {
                            requestPermissions(new String[] { Manifest.permission.READ_CONTACTS },
                                    REQUEST_PERMISSION);
                        }
                    }
                    break;
                // Same check as frequent contact, but with the contact default.
                case SearchSettingsActivity.CONTACT_KEY:
                    if (prefs.getBoolean(key,
                            context.getResources().getBoolean(R.bool.allow_search_contact))) {
                        if (!SearchPermissionUtil.checkPermission(context,
                                Manifest.permission.READ_CONTACTS)) {
                            requestPermissions(new String[] { Manifest.permission.READ_CONTACTS },
                                    REQUEST_PERMISSION);
                        }
                    }
                    break;
                // SMS needs READ_SMS, although this switch is hidden from the screen in onCreate.
                case SearchSettingsActivity.SMS_KEY:
                    if (prefs.getBoolean(key,
                            context.getResources().getBoolean(R.bool.allow_search_sms))) {
                        if (!SearchPermissionUtil.checkPermission(context,
                                Manifest.permission.READ_SMS)) {
                            requestPermissions(new String[] { Manifest.permission.READ_SMS },
                                    REQUEST_PERMISSION);
                        }
                    }
                    break;
                // File search needs READ_EXTERNAL_STORAGE.
                case SearchSettingsActivity.FILE_KEY:
                    if (prefs.getBoolean(key,
                            context.getResources().getBoolean(R.bool.allow_search_file))) {
                        if (!SearchPermissionUtil.checkPermission(context,
                                Manifest.permission.READ_EXTERNAL_STORAGE)) {
                            requestPermissions(
                                    new String[] { Manifest.permission.READ_EXTERNAL_STORAGE },
                                    REQUEST_PERMISSION);
                        }
                    }
                    break;
                // Reacts to both on and off. It updates install app and logs a Firebase custom
                // event carrying the new state under branch_switch.
                case SearchSettingsActivity.BRANCH_KEY:     
                    boolean isEnabled = prefs.getBoolean(key, context.getResources().getBoolean(R.bool.allow_search_branch));
                    // Same rule onResume applies: install app stays editable only while branch is
                    // off.
                    installAppPreference.setEnabled(!isEnabled);
                    Bundle bundle = new Bundle();
                    bundle.putBoolean("branch_switch", isEnabled);
                    FirebaseEvent.logCustomEvent(8,
                            context,bundle);
                    break; 
            }
        }

        /**
         * Paired with clearListener; onResume calls this one and onPause calls the other.
         */
        private void initListener() {
            getPreferenceScreen().getSharedPreferences()
                    .registerOnSharedPreferenceChangeListener(this);
        }

        private void clearListener() {
            getPreferenceScreen().getSharedPreferences()
                    .unregisterOnSharedPreferenceChangeListener(this);
        }
        /**
         * Shows a two-button prompt. The positive button opens BranchPermissionActivity, and
         * cancel only closes the dialog.
         */
        private void checkPersonalizedPermission() {
            if (mPermissionDialog != null && mPermissionDialog.isShowing()) {
                mPermissionDialog.dismiss();
            }
            mPermissionDialog = new AlertDialog.Builder(getContext())
                    .setMessage(getString(R.string.search_branch_toast_text))
                    .setPositiveButton(R.string.search_guide_branch_turn_on,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    Intent intent = new Intent(getContext(), BranchPermissionActivity.class);
                                    startActivity(intent);
                                }
                            })
                    .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    }).show();
        }
    }

}
