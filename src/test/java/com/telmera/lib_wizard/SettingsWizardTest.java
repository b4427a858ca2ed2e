/*
 * Shows that the setup wizard's answers are read through a content provider under the wizard app's
 * authority, and that building CguStatusDependency applies them. The provider answers from the
 * static WIZARD map, so the test fills that map and each query sees it at call time. The order
 * matters. The first check runs before the app is installed and the provider created, and must
 * read false. Only after both does it find the stored values.
 */
package com.telmera.lib_wizard;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import com.telmera.CguStatusDependency;
import com.telmera.settings.Settings;
import com.telmera.start.AppHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;
import java.util.Map;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The setup wizard's answers, read from its shared preferences and applied when the launcher starts. */
@RunWith(RobolectricTestRunner.class)
public class SettingsWizardTest {
    /**
     * Keyed by the last path segment of the queried URI. It is static so that the provider
     * instance Robolectric creates reads the test's puts, and values stay in it for the rest of
     * the process.
     */
    static final Map<String, String> WIZARD = new HashMap<>();

    /** The setup wizard app's preference provider, as that app on the device answers. */
    public static class WizardPreferences extends ContentProvider {
        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            // One column named "value". An unknown key gets an empty cursor with no row.
            MatrixCursor cursor = new MatrixCursor(new String[]{"value"});
            String value = WIZARD.get(uri.getLastPathSegment());
            if (value != null) cursor.addRow(new Object[]{value});
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // Writes are not kept: insert returns null, and delete and update report zero rows.
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    @Test
    public void wizardConsentIsReadAndTurnsStatisticsOnAtStart() throws Exception {
        Context context = AppHost.prepare();
        // Without the wizard app and its provider, consent reads false.
        assertFalse(SettingsWizard.hasAcceptedWikoServices(context));
        AppHost.installApp("com.telmera.wikosetupwizard", "Setup");
        android.content.pm.ProviderInfo provider = new android.content.pm.ProviderInfo();
        provider.authority = "com.telmera.wikosetupwizard.sharedpreferencesprovider";
        // Creating it under this authority makes queries to the wizard's URIs reach the class
        // above.
        Robolectric.buildContentProvider(WizardPreferences.class).create(provider);
        WIZARD.put("WIKO_SERVICES_ACCEPTED", "true");
        WIZARD.put("WIKO_SET_UP_WIZARD_COMPLETED", "true");
        assertTrue(SettingsWizard.hasAcceptedWikoServices(context));
        assertTrue(SettingsWizard.isWikoSetupWizardCompleted(context));

        // Getting the instance starts the work that records the acceptance. It finishes later,
        // hence the wait.
        CguStatusDependency.getInstance(context);
        assertTrue(AppHost.waitFor(() -> Settings.hasLauncherAcceptedCgu(context), 5000));
        // The default passed is false, so true here comes from the stored setting.
        assertTrue(Settings.statsEnabledByUser(context, false));
    }
}
