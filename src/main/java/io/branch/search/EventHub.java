package io.branch.search;

/**
 * Runs tasks on its own thread pool, keeping the latest task of each owner.
 */
public class EventHub extends LatestTaskRunner {

    public EventHub(int threadCount) {
        super(threadCount, false);
    }

    public void schedule(String owner, Task2 task) {
        submit(owner, task);
    }
}
