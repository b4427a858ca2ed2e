/*
 * Opens SettingsActivity from the intent the launcher starts in openSettings, then works its
 * preferences and checks the stored settings, the terms dialog, dev mode and scheduled jobs.
 * openFromLauncher keeps the activity's controller in a static field, and closeScreen tears it
 * down after every test. pref() reaches preferences through the fragment tagged
 * "settings_fragment_tag", looked up by resource key.
 */
package com.telmera.settings;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.SwitchPreference;
import android.widget.Button;

import com.android.launcher3.R;
import com.telmera.WikoLauncherExtension;
import com.telmera.start.AppHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The launcher's settings screen and what its preferences do. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    /**
     * Set by openFromLauncher and cleared after each test.
     */
    private static org.robolectric.android.controller.ActivityController<SettingsActivity> screen;

    /** The screen's fragment is one shared instance, which the screen releases when destroyed. */
    @org.junit.After
    public void closeScreen() {
        if (screen != null) screen.pause().stop().destroy();
        // Reset so that a later test that fails before opening does not destroy the same
        // controller again.
        screen = null;
    }

    static SettingsActivity openFromLauncher() throws Exception {
        AppHost.prepare();
        WikoLauncherExtension launcher = Robolectric.buildActivity(WikoLauncherExtension.class).setup().get();
        launcher.openSettings();
        // The launcher's own intent is passed on to buildActivity, so the screen gets the same
        // action and extras.
        Intent intent = shadowOf(launcher).getNextStartedActivity();
        assertEquals(Intent.ACTION_APPLICATION_PREFERENCES, intent.getAction());
        screen = Robolectric.buildActivity(SettingsActivity.class, intent).setup();
        return screen.get();
    }

    static PreferenceFragment fragment(SettingsActivity activity) {
        // Null if no fragment carries this tag, which makes pref() throw.
        return (PreferenceFragment) activity.getFragmentManager().findFragmentByTag("settings_fragment_tag");
    }

    static Preference pref(SettingsActivity activity, int key) {
        return fragment(activity).findPreference(activity.getString(key));
    }

    @Test
    public void generalSearchAndRecommendationSwitchesAreStored() throws Exception {
        SettingsActivity activity = openFromLauncher();
        Context context = activity.getApplicationContext();
        // The switch starts on by default.
        assertTrue(Settings.isGeneralSearchEnable(context));
        ((SwitchPreference) pref(activity, R.string.key_pref_general_search)).setChecked(false);
        assertFalse(Settings.isGeneralSearchEnable(context));
        ((SwitchPreference) pref(activity, R.string.key_pref_notification_reco)).setChecked(false);
        // The default passed is true, so false here is the stored value.
        assertFalse(Settings.notificationEnabledByUser(context, true));
    }

    @Test
    public void statisticsConsentAsksForTheTermsFirst() throws Exception {
        SettingsActivity activity = openFromLauncher();
        SwitchPreference statistics = (SwitchPreference) pref(activity, R.string.key_pref_statistics);
        statistics.setChecked(true);
        // The wait's result is ignored; the assert below checks the dialog.
        AppHost.waitFor(() -> ShadowDialog.getLatestDialog() != null, 3000);
        Dialog terms = ShadowDialog.getLatestDialog();
        assertTrue(terms.isShowing());
        ((android.app.AlertDialog) terms).getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
        // Pumps the looper for 300 ms so that the acceptance can be stored.
        AppHost.waitFor(() -> false, 300);
        assertTrue(Settings.hasLauncherAcceptedCgu(activity));
        assertTrue(Settings.statsEnabledByUser(activity, false));
        assertTrue(statistics.isChecked());
        // Accepting ends the consent: the terms are not asked again.
        assertTrue(ShadowDialog.getLatestDialog() == terms && !terms.isShowing());
    }

    @Test
    public void versionTapsToggleDevModeAndTheRowsOpenTheirScreens() throws Exception {
        SettingsActivity activity = openFromLauncher();
        Preference version = pref(activity, R.string.key_pref_vers_code);
        // The click listener is called directly eleven times, without any view.
        for (int i = 0; i < 11; i++) version.getOnPreferenceClickListener().onPreferenceClick(version);
        assertTrue(SettingsDevMode.getInstance(activity).isEnabled());
        Preference devMode = pref(activity, R.string.key_pref_dev_mode);
        assertNotNull(devMode);
        devMode.getOnPreferenceClickListener().onPreferenceClick(devMode);
        // The replacement is only queued, so pending transactions are run before the container is
        // read.
        activity.getFragmentManager().executePendingTransactions();
        assertTrue(activity.getFragmentManager().findFragmentById(android.R.id.content) instanceof DevModeFragment);

        activity.aboutPreferenceSelected();
        activity.getFragmentManager().executePendingTransactions();
        assertTrue(activity.getFragmentManager().findFragmentById(android.R.id.content) instanceof AboutFragment);
    }

    @Test
    public void suggestedAppsStartAndStopTheDailyScoring() throws Exception {
        SettingsActivity activity = openFromLauncher();
        android.app.job.JobScheduler jobs = activity.getSystemService(android.app.job.JobScheduler.class);
        // The static helper is called directly, without touching the preference. Both checks look
        // at all pending jobs, not one id.
        SettingsActivity.Settingsfragment.tunePredictiveJob(activity, true);
        assertFalse(jobs.getAllPendingJobs().isEmpty());
        SettingsActivity.Settingsfragment.tunePredictiveJob(activity, false);
        assertTrue(jobs.getAllPendingJobs().isEmpty());
    }
}
