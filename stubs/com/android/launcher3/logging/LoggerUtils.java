/*
 * Stand-in for the Launcher3 host (com.android.launcher3), which no registry serves: the plain
 * behaviour of the members this project calls, no more.
 */
package com.android.launcher3.logging;

import com.android.launcher3.userevent.nano.LauncherLogProto.Action;
import com.android.launcher3.userevent.nano.LauncherLogProto.LauncherEvent;
import com.android.launcher3.userevent.nano.LauncherLogProto.Target;

/** Builds user-event records. */
public final class LoggerUtils {
    private LoggerUtils() {
    }

    public static Target newContainerTarget(int containerType) {
        Target target = new Target();
        target.type = Target.TYPE_CONTAINER;
        target.containerType = containerType;
        return target;
    }

    public static Action newCommandAction(int command) {
        Action action = new Action();
        action.type = Action.TYPE_COMMAND;
        action.command = command;
        return action;
    }

    public static LauncherEvent newMyLauncherEvent(Action action, Target... targets) {
        LauncherEvent event = new LauncherEvent();
        event.action = action;
        event.srcTarget = targets;
        return event;
    }
}
