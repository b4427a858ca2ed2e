/*
 * Stand-in for the Launcher3 host (com.android.launcher3), which no registry serves: the plain
 * behaviour of the members this project calls, no more.
 */
package com.android.launcher3.userevent.nano;

/** The launcher's user-event records. */
public interface LauncherLogProto {
    /** What an event was about. */
    final class Target {
        public static final int TYPE_CONTAINER = 3;

        public int type;
        public int itemType;
        public int containerType;

        @Override
        public String toString() {
            return "Target(type=" + type + ", containerType=" + containerType + ", itemType=" + itemType + ")";
        }
    }

    /** What the user did. */
    final class Action {
        public static final int TYPE_COMMAND = 2;

        public int type;
        public int command;

        @Override
        public String toString() {
            return "Action(type=" + type + ", command=" + command + ")";
        }
    }

    /** One event: an action on targets. */
    final class LauncherEvent {
        public Action action;
        public Target[] srcTarget;
    }
}
