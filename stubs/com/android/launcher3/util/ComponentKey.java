/*
 * Stand-in for the Launcher3 host (com.android.launcher3), which no registry serves: the plain
 * behaviour of the members this project calls, no more.
 */
package com.android.launcher3.util;

import android.content.ComponentName;
import android.os.UserHandle;

/** An activity of one user. */
public class ComponentKey {
    public final ComponentName componentName;
    public final UserHandle user;

    public ComponentKey(ComponentName componentName, UserHandle user) {
        this.componentName = componentName;
        this.user = user;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof ComponentKey)) return false;
        ComponentKey other = (ComponentKey) o;
        return componentName.equals(other.componentName) && user.equals(other.user);
    }

    @Override
    public int hashCode() {
        return componentName.hashCode() * 31 + user.hashCode();
    }

    @Override
    public String toString() {
        return componentName.flattenToString() + "#" + user.hashCode();
    }
}
