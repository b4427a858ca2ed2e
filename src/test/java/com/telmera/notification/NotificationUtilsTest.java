/*
 * Posts each of three launcher notifications and inspects it. onlyNotification asserts that
 * exactly one notification was posted and that its channel id is registered with the
 * NotificationManager, then returns it for the content checks. Each test starts from
 * AppHost.prepare().
 */
package com.telmera.notification;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.android.launcher3.Utilities;
import com.telmera.generalsearch.search.SearchSettings;
import com.telmera.start.AppHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The launcher's own notices each reach the shade on a channel that exists. */
@RunWith(RobolectricTestRunner.class)
public class NotificationUtilsTest {

    static Notification onlyNotification(Context context) {
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        List<Notification> posted = shadowOf(manager).getAllNotifications();
        // A test that posts twice or not at all fails here, before any content is checked.
        assertEquals(1, posted.size());
        // getNotificationChannel gives null for an id that was never created, which fails this
        // assert.
        assertNotNull("no channel " + posted.get(0).getChannelId(), manager.getNotificationChannel(posted.get(0).getChannelId()));
        return posted.get(0);
    }

    @Test
    public void updateNoticeOpensTheStoreListing() throws Exception {
        Context context = AppHost.prepare();
        NotificationUtils.sendBasicNotificationWithRedirection(context, "Update", "A new version", "https://store.example/app");
        Notification notice = onlyNotification(context);
        assertEquals("Update", notice.extras.getString(Notification.EXTRA_TITLE));
        assertNotNull(notice.contentIntent);
    }

    @Test
    public void appInstalledNoticeNamesTheApp() throws Exception {
        Context context = AppHost.prepare();
        AppHost.installApp("com.example.notes", "Notes");
        NotificationUtils.setAppHasInstalledNotification(context, "com.example.notes", "42");
        Notification notice = onlyNotification(context);
        // The RemoteViews are applied into a FrameLayout parent to get the view the shade would
        // show.
        View shown = notice.contentView.apply(context, new FrameLayout(context));
        // The text must begin with the label given to installApp, followed by a space.
        assertTrue(((TextView) shown.findViewById(com.android.launcher3.R.id.desc_tv)).getText().toString().startsWith("Notes "));
    }

    @Test
    public void searchReminderRecordsItsTime() throws Exception {
        Context context = AppHost.prepare();
        // The L suffix makes the product long: 31 × 86,400,000 = 2,678,400,000 ms, beyond
        // Integer.MAX_VALUE. In int arithmetic it would overflow.
        Utilities.getPrefs(context).edit().putLong("search_last_open", System.currentTimeMillis() - 31L * 86400000L).commit();
        assertTrue(SearchSettings.isMoreThan30days(context));
        NotificationUtils.sendSearchNotification(context, "Search", "Find anything");
        onlyNotification(context);
        // Sending the reminder stores the current time, so the thirty-day check turns false again.
        assertFalse(SearchSettings.isMoreThan30days(context));
    }
}
