package com.telmera.start;

import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.notification.Failure;

/**
 * The program's start outside the test run: boots the app under Robolectric (its Android host)
 * through {@link LauncherStart} and writes a screenshot. Robolectric leaves a non-daemon thread
 * behind, so this ends with System.exit.
 */
public final class StartMain {
    private StartMain() {
    }

    public static void main(String[] args) {
        Result result = new JUnitCore().run(LauncherStart.class);
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }
}
