package io.branch.search;

import android.os.Handler;
import android.os.HandlerThread;

/**
 * A simple wrapper to allow executing code on its background thread,
 * which is started on first use.
 */
public class HandlerThreadWrapper {

    public final HandlerThread thread;
    public Handler handler;

    public HandlerThreadWrapper(String name) {
        this.thread = new HandlerThread(name);
    }

    /**
     * HandlerThread.getLooper blocks until the looper is ready, so handler is usable at once. Once
     * the thread has ended, start() throws IllegalThreadStateException, because a Thread starts
     * only once.
     */
    public final synchronized void ensureStarted() {
        if (!thread.isAlive()) {
            thread.start();
            handler = new Handler(thread.getLooper());
        }
    }

    public void post(final Runnable runnable) {
        // Create and start the handler and thread if not done already.
        ensureStarted();

        // On the handler thread the runnable runs synchronously, ahead of anything already queued.
        if (Thread.currentThread() == thread.getLooper().getThread()) {
            // already running on this thread.
            runnable.run();
        } else {
            // Currently on a different thread, post runnable.
            handler.post(runnable);
        }
    }

    /**
     * Null until post or ensureStarted has run.
     */
    public Handler getHandler() {
        return handler;
    }
}
