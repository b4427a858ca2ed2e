/*
 * Watches one view's on-screen visibility on every draw pass and reports impression encounters to
 * the tracking handler. Draw listening starts when the view is attached, either at construction or
 * through the attach callback, and stops on detach. Each check computes the share of the view's
 * area visible within the window's display frame; above one half an encounter starts or is
 * updated, otherwise it ends. impressionRecorded holds the encounter state: null means none is
 * open, false an open encounter not yet fully visible, true one that reached full visibility.
 */
package io.branch.search;

import android.graphics.Rect;
import android.view.View;
import android.view.ViewTreeObserver;

import androidx.annotation.UiThread;
import androidx.core.view.ViewCompat;

import java.lang.ref.WeakReference;

public class ImpressionTracker2 {

    public static class DrawListener implements ViewTreeObserver.OnDrawListener {
        /**
         * Held weakly so the view tree observer's reference to this listener does not keep the
         * tracker alive; once the tracker is collected, draws do nothing.
         */
        public final WeakReference<ImpressionTracker2> tracker;

        public DrawListener(ImpressionTracker2 tracker) {
            this.tracker = new WeakReference<>(tracker);
        }

        @Override
        public void onDraw() {
            ImpressionTracker2 tracker = this.tracker.get();
            if (tracker != null) {
                tracker.checkImpression();
            }
        }
    }

    public final BranchImpressionTracking impressionHandler;
    public final View view;
    public final DrawListener drawListener;
    public AnalyticsEntity entity;
    public Boolean impressionRecorded;
    public boolean listening = false;
    public final Rect visibleRect = new Rect();
    public final Rect windowRect = new Rect();
    public final int[] windowLocation = new int[2];
    public final int[] screenLocation = new int[2];

    public ImpressionTracker2(View view, AnalyticsEntity entity, BranchImpressionTracking impressionHandler) {
        this.impressionHandler = impressionHandler;
        this.view = view;
        this.entity = entity;
        this.drawListener = new DrawListener(this);

        // Field initializers, including attachStateListener below, run before this body, so the
        // listener is non-null here.
        view.addOnAttachStateChangeListener(attachStateListener);

        // Start listening right away if the view is already attached.
        if (ViewCompat.isAttachedToWindow(view)) {
            registerDrawListener();
        }
    }

    public View.OnAttachStateChangeListener attachStateListener =
            new View.OnAttachStateChangeListener() {
                @Override
                public void onViewAttachedToWindow(View v) {
                    onAttached(ImpressionTracker2.this);
                }

                @Override
                public void onViewDetachedFromWindow(View v) {
                    stopTracking();
                }
            };

    public static void onAttached(ImpressionTracker2 tracker) {
        tracker.registerDrawListener();
    }

    public final void registerDrawListener() {
        // The flag stops the same listener from being added twice when both the constructor and
        // the attach callback run.
        if (!listening) {
            view.getViewTreeObserver().addOnDrawListener(drawListener);
            listening = true;
        }
    }

    public void stopTracking() {
        // When listening was active the attach listener is removed too, so a later re-attach does
        // not restart tracking.
        if (listening) {
            view.getViewTreeObserver().removeOnDrawListener(drawListener);
            view.removeOnAttachStateChangeListener(attachStateListener);
            listening = false;
        }
        endImpression();
        impressionHandler.untrack(view);
    }

    @UiThread
    public void checkImpression() {
        // With analytics off the check returns without ending an open encounter.
        if (!impressionHandler.client.configuration.isAnalyticsEnabled()) {
            return;
        }

        if (view == null || !view.isShown() || !ViewCompat.isLaidOut(view)) {
            endImpression();
            return;
        }

        if (!view.getGlobalVisibleRect(visibleRect)) {
            return;
        }

        view.getWindowVisibleDisplayFrame(windowRect);
        view.getLocationInWindow(windowLocation);
        view.getLocationOnScreen(screenLocation);

        // move the visible rect into screen coordinates, like the display frame
        int dx = screenLocation[0] - windowLocation[0];
        int dy = screenLocation[1] - windowLocation[1];
        visibleRect.offset(dx, dy);
        if (!visibleRect.intersect(windowRect)) {
            endImpression();
            return;
        }

        float viewArea = (float) view.getWidth() * view.getHeight();

        float visibleViewArea = (float) visibleRect.width() * visibleRect.height();
        float visibleProportionArea = visibleViewArea / viewArea;

        // Worked case: a 100 x 200 view with 100 x 120 visible gives 12000 / 20000 = 0.6, which
        // counts as visible; exactly 0.5 does not.
        boolean isVisible = visibleProportionArea > 0.5f;

        if (isVisible) {
            if (!isImpressed()) {
                BranchLogger.log("start impression encounter for result: " +
                        entity.getImpressionJson());
                impressionHandler.recordImpression(entity, visibleProportionArea);
                // True is recorded at once only when the first check sees full visibility.
                // Otherwise false keeps later draws calling updateVisibility until it returns
                // true.
                impressionRecorded = visibleProportionArea == 1f;
            } else if (!impressionRecorded) {
                impressionRecorded = impressionHandler.updateVisibility(
                        entity.getImpressionId(), visibleProportionArea);
            }
        } else {
            endImpression();
        }
    }

    public void setEntity(AnalyticsEntity entity) {
        // Closes the previous entity's encounter before switching, then takes the new entity's
        // state from the handler.
        this.endImpression();
        this.entity = entity;
        impressionRecorded = impressionHandler.isFullyVisible(entity.getImpressionId());
    }

    public boolean isImpressed() {
        return impressionRecorded != null;
    }

    @UiThread
    public void endImpression() {
        // Resetting to null makes a second call a no-op until a new encounter starts.
        if (isImpressed()) {
            BranchLogger.log("complete impression encounter for result: " +
                    entity.getImpressionJson());
            impressionHandler.endEncounter(entity.getImpressionId(), System.currentTimeMillis());
            impressionRecorded = null;
        }
    }

}
