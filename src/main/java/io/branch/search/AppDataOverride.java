package io.branch.search;

/**
 * What the host app changes about an installed app for search, such as the name it shows.
 */
public class AppDataOverride {
    private final String label;

    public AppDataOverride(String label) {
        this.label = label;
    }

    public String getLabel() {
        return label;
    }
}
