package io.branch.search;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * Stores the currently enabled flags. Regularly it doesn't store anything at all,
 * however if the debug mode is enabled by certain queries, these raise or clear flags.
 */
public class DebugFlagStore implements LocalSearchConfig {
    /** special query codes */
    public static final Map<String, FlagModifier> overrides;

    static {
        Map<String, FlagModifier> m = new HashMap<>();
        m.put("branchdebug://true", FlagModifier.add(LocalSearchFlag.DEBUG_INFO_IN_LOCAL_RESULT_NAMES));
        m.put("branchdebug://false", FlagModifier.remove(LocalSearchFlag.DEBUG_INFO_IN_LOCAL_RESULT_NAMES));
        m.put("forcelarsfallback://true", FlagModifier.add(LocalSearchFlag.FORCE_LOCAL_SEARCH_FALLBACK));
        m.put("flf://1", FlagModifier.add(LocalSearchFlag.FORCE_LOCAL_SEARCH_FALLBACK));
        m.put("forcelarsfallback://false", FlagModifier.remove(LocalSearchFlag.FORCE_LOCAL_SEARCH_FALLBACK));
        m.put("flf://0", FlagModifier.remove(LocalSearchFlag.FORCE_LOCAL_SEARCH_FALLBACK));

        m.put("🐐🐐🐛🐐", FlagModifier.add(LocalSearchFlag.DEBUG_INFO_IN_LOCAL_RESULT_NAMES));
        m.put("🐐🐐🍂🐐", FlagModifier.add(LocalSearchFlag.FORCE_LOCAL_SEARCH_FALLBACK));

        // This key clears every flag at once.
        m.put("🐐🐐🐐🐐", FlagModifier.remove(LocalSearchFlag.values()));

        overrides = Collections.unmodifiableMap(m);
    }

    /**
     * Written by search() and read by hasFlag() without locking; adding a flag that is already set
     * changes nothing.
     */
    public final Set<LocalSearchFlag> enabledFlags = new CopyOnWriteArraySet<>();

    /** If this is a debug query, it raises or clears flags. */
    @Override
    public void search(BranchLocalSearchRequest request) {
        applyFlagOverride(request.getQuery());
    }

    /**
     * A null query is not expected: HashMap.get(null) would simply find no modifier.
     */
    public void applyFlagOverride(String query) {
        FlagModifier f = overrides.get(query);
        if (f != null) {
            f.apply(enabledFlags);
        }
    }

    @Override
    public boolean hasFlag(LocalSearchFlag flag) {
        return enabledFlags.contains(flag);
    }
}
