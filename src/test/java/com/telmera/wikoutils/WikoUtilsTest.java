/*
 * Tests helpers from several packages through real Android objects. The manifest decoder reads an
 * APK registered as an installed package. The cursor readers fall back to defaults, and location
 * distance is checked. Component enabling and device values are read through the context from
 * AppHost.prepare.
 */
package com.telmera.wikoutils;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.MatrixCursor;
import android.location.Location;

import com.telmera.start.AppHost;
import com.telmera.utils.CursorHelper;
import com.telmera.utils.LocationUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The shared helpers, as their callers use them. */
@RunWith(RobolectricTestRunner.class)
public class WikoUtilsTest {

    @Test
    public void anInstalledAppsManifestIsDecodedFromItsApk() throws Exception {
        Context context = AppHost.prepare();
        // The build's packaged resources, target/resources.ap_, serve as the APK, so this test
        // needs that build output to exist.
        File apk = File.createTempFile("app", ".apk");
        Files.copy(new File("target/resources.ap_").toPath(), apk.toPath(), StandardCopyOption.REPLACE_EXISTING);
        PackageInfo info = new PackageInfo();
        info.packageName = "com.example.decoded";
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = info.packageName;
        // The decoder finds the file through this source directory once the package manager knows
        // the package.
        info.applicationInfo.publicSourceDir = apk.getAbsolutePath();
        shadowOf(context.getPackageManager()).installPackage(info);
        String manifest = AndroidXMLDecompress.getAppManifest(context, "com.example.decoded");
        // The APK holds this app's own manifest, so it names the launcher package and activity
        // even under the registered name com.example.decoded. The decoded text is the failure
        // message.
        assertTrue(manifest, manifest.contains("package=\"com.telmera.launcher.light\""));
        assertTrue(manifest.contains("com.telmera.WikoLauncherExtension"));
    }

    @Test
    public void cursorValuesFallBackToTheirDefaults() {
        MatrixCursor cursor = new MatrixCursor(new String[]{"name", "count"});
        cursor.addRow(new Object[]{"Maps", 3});
        cursor.moveToFirst();
        assertEquals("Maps", CursorHelper.getCursorString(cursor, "name", "?"));
        // A column the cursor lacks returns the default instead of throwing.
        assertEquals("?", CursorHelper.getCursorString(cursor, "missing", "?"));
        assertEquals(3, CursorHelper.getCursorInteger(cursor, "count", 7));
        assertEquals(7, CursorHelper.getCursorInteger(cursor, "missing", 7));
    }

    @Test
    public void distancesBetweenLocationsAreInMetres() {
        Location paris = new Location("test");
        paris.setLatitude(48.8566);
        paris.setLongitude(2.3522);
        Location lyon = new Location("test");
        lyon.setLatitude(45.7640);
        lyon.setLongitude(4.8357);
        float distance = LocationUtils.distanceBetweenTwoLocations(paris, lyon);
        // Paris and Lyon are about 390 km apart, so these bounds confirm the result is in metres.
        assertTrue(String.valueOf(distance), distance > 380_000 && distance < 400_000);
    }

    @Test
    public void predictiveProviderIsEnabledAndTheBarHeightsAreRead() throws Exception {
        Context context = AppHost.prepare();
        ConfigUtils.enablePredictiveAppProvider(context);
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, context.getPackageManager()
                .getComponentEnabledSetting(new ComponentName(context, "com.telmera.PredictiveAppsProvider2")));
        assertTrue(DeviceUtils.getStatusBarHeight(context) > 0);
        // A non-empty version name shows the app's own package resolves in the package manager.
        assertTrue(DeviceUtils.getVersionName(context, context.getPackageName()).length() > 0);
    }
}
