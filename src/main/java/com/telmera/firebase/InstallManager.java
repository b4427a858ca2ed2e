package com.telmera.firebase;

import java.util.ArrayList;
import java.util.List;

/**
 * Remembers, for the life of the process, which notification offered each app whose install
 * was started from a notification.
 */
public class InstallManager {
    private static InstallManager sInstance;
    private final List<DownloadItem> mItems = new ArrayList<>();

    private InstallManager() {
    }

    public static synchronized InstallManager getInstance() {
        if (sInstance == null) sInstance = new InstallManager();
        return sInstance;
    }

    public synchronized void addNotificationInstallPackageName(String packageName, String notificationId) {
        DownloadItem item = new DownloadItem();
        item.setPackageName(packageName);
        item.setNotificationId(notificationId);
        mItems.add(item);
    }

    public synchronized List<DownloadItem> getNotificationInstallPackageNames() {
        return new ArrayList<>(mItems);
    }

    /** Removes the entry at this position of the list. */
    public synchronized void removeInstallPackageNameById(int index) {
        if (index >= 0 && index < mItems.size()) mItems.remove(index);
    }
}
