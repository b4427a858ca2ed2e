/*
 * Tells whether the calling thread is the Android main looper's thread.
 */
package io.branch.search;

import android.os.Looper;

public class ThreadUtils {
    public static boolean isMainThread() {
        return Thread.currentThread().equals(Looper.getMainLooper().getThread());
    }
}
