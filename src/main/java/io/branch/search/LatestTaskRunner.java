/*
 * Remembers the latest task per owner string and starts each submitted task on an executor. When
 * runReplaced is set, the task it displaces is passed to runTask. Every change to pendingTasks
 * happens under lock.
 */
package io.branch.search;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executor;

/**
 * Abstract class for executing tasks and keeping track of the most recent task for each owner.
 */
public abstract class LatestTaskRunner {

    public final Object lock = new Object();
    public final Executor executor;
    public final Map<String, Task2> pendingTasks = new HashMap<>();
    public boolean runReplaced;

    public LatestTaskRunner(int threadCount, boolean runReplaced) {
        this.runReplaced = runReplaced;
        executor = new BranchThreadPool(threadCount);
    }

    /**
     * On the main thread isComplete is deferred to exec; elsewhere it runs inline on the caller,
     * which in submitOn still holds lock.
     */
    public final void runTask(final Task2 task, Executor exec) {
        if (ThreadUtils.isMainThread()) {

            exec.execute(new Runnable() { @Override public void run() { task.isComplete(); } });

        } else {
            task.isComplete();
        }
    }

    public void submit(String owner, Task2 task) {
        submitOn(owner, task, executor);
    }

    public final void submitOn(String owner, Task2 task, Executor exec) {
        synchronized (lock) {
            Task2 prevTask = pendingTasks.get(owner);
            pendingTasks.put(owner, task);
            task.execute(exec);
            // Entries are only ever overwritten, never removed, so the map keeps one task per
            // owner seen.
            if (runReplaced && prevTask != null) runTask(prevTask, exec);
        }
    }
}
