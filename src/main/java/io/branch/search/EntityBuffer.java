/*
 * Gathers the usage stats and usage events of one collection run into two lists, which callers
 * read back through the getters.
 */
package io.branch.search;

import java.util.ArrayList;
import java.util.List;

public class EntityBuffer {

    public List<AppUsageStats> usageStats = new ArrayList<>();
    public List<AppUsageEventEntity> linkEvents = new ArrayList<>();

    /**
     * Returns the live list, so callers see the buffer's contents and can change them.
     */
    public List<AppUsageEventEntity> getLinkEvents() {
        return linkEvents;
    }

    public void addLinkEvent(String packageName, long timeStamp, int type, String className) {
        linkEvents.add(new AppUsageEventEntity(packageName, timeStamp, type, className));
    }

    public void addUsageStat(String packageName, long uptime, long lastUsageTimeStamp) {
        usageStats.add(new AppUsageStats(packageName, uptime, lastUsageTimeStamp));
    }

    public List<AppUsageStats> getUsageStats() {
        return usageStats;
    }
}
