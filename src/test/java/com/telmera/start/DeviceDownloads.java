/*
 * Overrides Robolectric's DownloadManager shadow so that each requested id reads back as a
 * successfully finished download. The query rows and getUriForDownloadedFile both take the URI and
 * destination from the request enqueued under that id.
 */
package com.telmera.start;

import android.app.DownloadManager;
import android.database.Cursor;
import android.database.MatrixCursor;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.util.ReflectionHelpers;

/**
 * The device's download manager as the app reads it: Robolectric's keeps the requests, and this
 * answers queries with a cursor of all its columns, each finished download at its destination.
 */
@Implements(DownloadManager.class)
public class DeviceDownloads extends ShadowDownloadManager {

    @Implementation
    @Override
    protected Cursor query(DownloadManager.Query query) {
        MatrixCursor cursor = new MatrixCursor(new String[]{DownloadManager.COLUMN_ID, DownloadManager.COLUMN_URI,
                DownloadManager.COLUMN_LOCAL_URI, DownloadManager.COLUMN_STATUS});
        // The ids set by the query's id filter, read from the Query's private mIds field.
        long[] ids = ReflectionHelpers.getField(query, "mIds");
        for (long id : ids) {
            DownloadManager.Request request = getRequest(id);
            // An id with no enqueued request adds no row, so unknown ids give an empty cursor.
            if (request == null) continue;
            ShadowRequest shadow = Shadow.extract(request);
            cursor.addRow(new Object[]{id, shadow.getUri().toString(),
                    shadow.getDestination() == null ? null : shadow.getDestination().toString(), DownloadManager.STATUS_SUCCESSFUL});
        }
        return cursor;
    }

    @Implementation
    protected android.net.Uri getUriForDownloadedFile(long id) {
        DownloadManager.Request request = getRequest(id);
        // An unknown id gives null, just as a request without a destination does.
        if (request == null) return null;
        ShadowRequest shadow = Shadow.extract(request);
        return shadow.getDestination();
    }
}
