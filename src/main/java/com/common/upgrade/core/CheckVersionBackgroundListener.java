package com.common.upgrade.core;

/**
 * The answer of a version check, on the main thread. The flag identifies the offered upgrade for
 * {@link UpgradeManager#showBackgroundUpgradeDialog}.
 */
public interface CheckVersionBackgroundListener {
    void onSuccess(boolean hasUpgrade, long flag);

    void onFail(String message);
}
