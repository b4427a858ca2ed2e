/*
 * Checks FormatUtils' time and distance wording, and that the calling code comes from the SIM
 * country, or from the default locale when the SIM reports none.
 */
package com.telmera.utils;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.telephony.TelephonyManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

@RunWith(RobolectricTestRunner.class)
public class FormatUtilsTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void formatsTimeAndDistanceWithTheWizardUnits() {
        // 3725 s is 1 h (3600) plus 2 min (120) plus 5 s.
        assertEquals("1 h 2 min 5 s", FormatUtils.timeFormat(context, 3725));
        // 3605 s has zero minutes, so the minute part is left out, and zero seconds gives an empty
        // string.
        assertEquals("1 h 5 s", FormatUtils.timeFormat(context, 3605));
        assertEquals("", FormatUtils.timeFormat(context, 0));
        // 1999 m shows as 1 km, so kilometres are truncated rather than rounded; values under 1000
        // stay in metres.
        assertEquals("1 km", FormatUtils.distanceFormat(context, 1999));
        assertEquals("999 m", FormatUtils.distanceFormat(context, 999));
    }

    @Test
    public void findsTheCallingCodeOfTheSimCountry() {
        TelephonyManager telephony = context.getSystemService(TelephonyManager.class);
        Shadows.shadowOf(telephony).setSimCountryIso("fr");
        assertEquals("33", FormatUtils.getPhoneNumberCountryCode(context));
    }

    @Test
    public void withoutASimThePhonesCountryIsUsed() {
        java.util.Locale previous = java.util.Locale.getDefault();
        // The default locale is process-wide, so the finally block restores it for later tests.
        java.util.Locale.setDefault(java.util.Locale.ITALY);
        try {
            // An empty SIM country counts as no SIM.
            Shadows.shadowOf(context.getSystemService(TelephonyManager.class)).setSimCountryIso("");
            assertEquals("39", FormatUtils.getPhoneNumberCountryCode(context));
        } finally {
            java.util.Locale.setDefault(previous);
        }
    }
}
