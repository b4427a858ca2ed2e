/*
 * Stand-in for the Launcher3 host (com.android.launcher3), which no registry serves: the plain
 * behaviour of the members this project calls, no more.
 */
package com.android.launcher3.anim;

import android.animation.TimeInterpolator;
import android.util.Property;
import android.view.View;

/** Sets view properties; the launcher's transitions here are not animated. */
public class PropertySetter {
    public static final PropertySetter NO_ANIM_PROPERTY_SETTER = new PropertySetter();

    public void setViewAlpha(View view, float alpha, TimeInterpolator interpolator) {
        if (view == null) return;
        view.setAlpha(alpha);
        view.setVisibility(alpha == 0f ? View.INVISIBLE : View.VISIBLE);
    }

    public <T> void setInt(T target, Property<T, Integer> property, int value, TimeInterpolator interpolator) {
        property.set(target, value);
    }
}
