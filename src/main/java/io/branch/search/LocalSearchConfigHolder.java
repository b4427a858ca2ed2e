package io.branch.search;

/**
 * Utilities related to {@link LocalSearchConfig} objects.
 */
public final class LocalSearchConfigHolder {

    /**
     * DefaultBinding reads the debug flag from this shared config.
     */
    public static final LocalSearchConfig defaultConfig = new DebugFlagStore();
}
