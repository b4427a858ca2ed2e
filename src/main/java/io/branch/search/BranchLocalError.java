package io.branch.search;

/**
 * An error of a search done on the device.
 */
public class BranchLocalError extends RuntimeException {
    public final String internalMessage;

    public BranchLocalError(String internalMessage) {
        super(internalMessage);
        this.internalMessage = internalMessage;
    }

    /** The local database is missing or not usable. */
    public static class InvalidDB extends BranchLocalError {
        public InvalidDB(String internalMessage) {
            super(internalMessage);
        }
    }

    /** The search failed. */
    public static class Unknown extends BranchLocalError {
        public Unknown() {
            super("The local search failed.");
        }
    }

    /** The search took longer than it was given. */
    public static class WasCancelled extends BranchLocalError {
        public WasCancelled() {
            super("The local search was cancelled.");
        }
    }

    /** The user opted out of tracking, which local content needs. */
    public static class OptedOut extends BranchLocalError {
        public OptedOut() {
            super("The user opted out of tracking.");
        }
    }
}
