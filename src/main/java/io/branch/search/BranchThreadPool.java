/*
 * Runs submitted tasks on a fixed-size pool of threads whose names carry a shared counter.
 */
package io.branch.search;

import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * An Executor backed by a ThreadPoolExecutor with named threads.
 */
public class BranchThreadPool implements Executor {

    public final ThreadPoolExecutor executor;

    /**
     * Static, so thread numbers keep counting across every pool instance, starting at 1.
     */
    public static final ThreadFactory threadFactory = new ThreadFactory() {
        public final AtomicInteger counter = new AtomicInteger(1);

        public Thread newThread(Runnable r) {
            return new Thread(r, "BranchThread #" + counter.getAndIncrement());
        }
    };

    public BranchThreadPool(int poolSize) {
        // Core and maximum size are equal and the queue is unbounded, so tasks beyond poolSize
        // wait in the queue. poolSize must be positive or the constructor throws.
        executor = new ThreadPoolExecutor(
                poolSize,
                poolSize,
                5L,
                TimeUnit.SECONDS,
                new LinkedBlockingQueue<Runnable>(),
                threadFactory
        );
        // Lets even core threads exit after 5 idle seconds, so an idle pool holds no threads.
        executor.allowCoreThreadTimeOut(true);
    }

    @Override
    public void execute(Runnable command) {
        executor.execute(command);
    }
}
