/*
 * Builds reusable edits to a set of local search flags. add and remove wrap the given flags in a
 * modifier, and apply then inserts or deletes those flags in whatever set it receives.
 */
package io.branch.search;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

public abstract class FlagModifier {

    public static FlagModifier remove(LocalSearchConfig.LocalSearchFlag... flags) {
        return new FlagRemover(Arrays.asList(flags));
    }

    public static FlagModifier add(LocalSearchConfig.LocalSearchFlag... flags) {
        return new FlagAdder(Arrays.asList(flags));
    }

    public abstract void apply(Set<LocalSearchConfig.LocalSearchFlag> flags);

    public static class FlagRemover extends FlagModifier {

        public final Set<LocalSearchConfig.LocalSearchFlag> flags;

        public FlagRemover(Collection<LocalSearchConfig.LocalSearchFlag> collection) {
            // Copying into a HashSet removes duplicates, so later changes to the caller's
            // collection do not affect this modifier.
            this.flags = new HashSet<>(collection);
        }

        @Override
        public void apply(Set<LocalSearchConfig.LocalSearchFlag> flagsToApplyTo) {
            // The target set is changed in place. Flags that are not present are ignored.
            flagsToApplyTo.removeAll(this.flags);
        }
    }

    public static class FlagAdder extends FlagModifier {
        public final Set<LocalSearchConfig.LocalSearchFlag> flags;

        public FlagAdder(Collection<LocalSearchConfig.LocalSearchFlag> collection) {
            this.flags = new HashSet<>(collection);
        }

        @Override
        public void apply(Set<LocalSearchConfig.LocalSearchFlag> flagsToApplyTo) {
            flagsToApplyTo.addAll(this.flags);
        }
    }
}
