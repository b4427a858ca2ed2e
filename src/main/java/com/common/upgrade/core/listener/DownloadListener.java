package com.common.upgrade.core.listener;

/**
 * Told when an upgrade's download ends and when the upgraded app is installed.
 */
public interface DownloadListener {
    void onDownloadFinished(boolean failed, String key, long originVersion, long version);

    void onInstalled(String key, long originVersion, long version, int result);
}
