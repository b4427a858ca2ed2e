/*
 * Stand-in for the Launcher3 host (com.android.launcher3), which no registry serves: the plain
 * behaviour of the members this project calls, no more.
 */
package com.android.launcher3.util;

import java.util.Map;

/** Finds the item a component key stands for. */
public class ComponentKeyMapper<T> {
    protected final ComponentKey componentKey;

    public ComponentKeyMapper(ComponentKey key) {
        this.componentKey = key;
    }

    public String getPackage() {
        return componentKey.componentName.getPackageName();
    }

    public String getComponentClass() {
        return componentKey.componentName.getClassName();
    }

    public T getItem(Map<ComponentKey, T> map) {
        return map.get(componentKey);
    }

    @Override
    public String toString() {
        return componentKey.toString();
    }
}
