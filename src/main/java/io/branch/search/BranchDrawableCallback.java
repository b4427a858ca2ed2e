package io.branch.search;

import android.graphics.drawable.Drawable;

/**
 * Receives a result's image once it is loaded, or null when there is none.
 */
public interface BranchDrawableCallback<T> {
    void onLoaded(T result, Drawable drawable);
}
