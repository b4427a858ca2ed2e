package io.branch.search;

import android.text.TextUtils;
import android.util.Log;

/**
 * Simple wrapper around Android logging. Abstracts some common functions for logging.
 */
public class SdkLog {
    /* Logging flag; when true, isLiveKey enables debug output. */
    public static Boolean loggingEnabled = false;

    /**
     * Log a message to logcat as debug level with tag "BranchSearchSDK"
     * @param text message to print
     */
    public static void logDebug(String text) {
        // Goes through the gated path, so output depends on the context and the key check.
        logMessage("BranchSearchSDK", text, false);
    }

    /**
     * Log a debug message with a custom tag.
     * @param tag Tag for logcat search.
     * @param message Message to log.
     */
    public static void logWithTag(String tag, String message) {
        logMessage(tag, message, false);
    }

    /**
     * Log an error.
     * @param tag     The tag for the log message.
     * @param message The message content.
     * @param e       The error to log.
     */
    public static void logError(String tag, String message, Throwable e) {
        // e must be non-null. The text goes to the context's log, not to logcat.
        String errHeader = e.getClass().getSimpleName() + ": " + e.getMessage();
        SdkLog.logToBranch(tag, message + " " + errHeader);
    }

    /**
     * Log a message with a custom tag and text.
     *
     * @param tag    Tag for the log message.
     * @param text   Text to display in message.
     * @param logAll If set to true, will ignore global logging level.
     */
    public static void logMessage(String tag, String text, boolean logAll) {
        // logAll skips the context and key checks entirely. A null text is printed as "null".
        if (logAll) {
            Log.d(tag, text == null ? "null" : text);
            return;
        }

        // Without a context nothing is printed, because the key cannot be checked.
        BranchSearchInternal context = BranchSearchInternal.getInstance();
        if (context == null) {
            return;
        }

        // Empty or null text is never printed on the gated path.
        if (isLiveKey(context.getConfiguration()) && !TextUtils.isEmpty(text)) {
            Log.d(tag, text);
        }
    }

    /**
     * Print or send exception data to some logging endpoint
     * @param tag Context string
     * @param e   Exception to print
     */
    public static void logException(String tag, Throwable e) {
        String errHeader = e.getClass().getSimpleName() + ": " + e.getMessage();
        logToBranch(tag, errHeader);
    }

    /**
     * @return whether debug logging is enabled for the given configuration.
     */
    public static boolean isLiveKey(BranchConfiguration configuration) {
        if (configuration.isLoggingEnabled()) {
            return true;
        }
        Boolean enabled = loggingEnabled;
        if (enabled != null && enabled.booleanValue()) {
            return true;
        }
        // Otherwise only this exact key string enables debug output. Any other key, or a null key,
        // returns false.
        return "key_live_YOUR_BRANCH_KEY".equals(configuration.getBranchKey());
    }

    public static void logToBranch(String tag, String message) {
        // With no context the message is dropped silently.
        BranchSearchInternal context = BranchSearchInternal.getInstance();
        if (context != null) {
            context.logMessage(tag, message);
        }
    }
}
