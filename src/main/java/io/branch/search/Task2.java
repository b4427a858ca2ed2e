/*
 * A unit of work that is started on a given executor and queried through isComplete.
 */
package io.branch.search;

import java.util.concurrent.Executor;

public interface Task2 {
    boolean isComplete();
    void execute(Executor executor);
}
