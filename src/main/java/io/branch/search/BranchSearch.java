package io.branch.search;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import io.branch.search.internal.shared.IBranchOnRawSQLEvents;
import io.branch.search.ui.BranchEntity;
import io.branch.search.ui.KBranchSearchEvents;
import io.branch.search.ui.KBranchZeroStateEvents;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;

/**
 * The search SDK: started once with {@link #init(Context, BranchConfiguration)}, then reached
 * through {@link #getInstance()}. Results reach the callbacks on the main thread.
 */
public abstract class BranchSearch {
    /** How many analytics events are kept while the SDK is not started yet. */
    public static int maxEventTrackingQueueSize = 100;

    /**
     * Starts the SDK; later calls return the instance already started. It starts on the main
     * thread, where its lifecycle observers must be registered; a caller on another thread waits.
     */
    public static BranchSearch init(Context context, BranchConfiguration configuration) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            return BranchSearchInternal.initialize(context, configuration);
        }
        FutureTask<BranchSearchInternal> start = new FutureTask<>(() -> BranchSearchInternal.initialize(context, configuration));
        new Handler(Looper.getMainLooper()).post(start);
        try {
            return start.get();
        } catch (InterruptedException | ExecutionException e) {
            throw new IllegalStateException("The search SDK did not start", e);
        }
    }

    /** Null until {@link #init(Context, BranchConfiguration)}. */
    public static BranchSearch getInstance() {
        return BranchSearchInternal.getInstance();
    }

    public abstract void addOnRawSQLUpdateCallback(IBranchOnRawSQLEvents callback);

    public abstract boolean autoSuggest(BranchAutoSuggestRequest request, IBranchAutoSuggestEvents events);

    public abstract void compositeSearch(BranchCompositeSearchRequest request, IBranchExclusiveCompositeSearchEvents events);

    public abstract void compositeSearch(BranchCompositeSearchRequest request, IBranchExclusiveCompositeSearchPlusAppStoreEvents events);

    public abstract void compositeSearch(BranchCompositeSearchRequest request, KBranchSearchEvents events);

    public abstract void localQueryHint(BranchQueryHintRequest request, IBranchLocalQueryHintEvents events);

    public abstract void localSearch(BranchLocalSearchRequest request, IBranchLocalSearchEvents events);

    public abstract void localZeroState(BranchZeroStateRequest request, IBranchZeroStateEvents events);

    public abstract void notifyAppDataOverrideChanges();

    public abstract BranchConfiguration.BranchTrackingStatus getTrackingStatus();

    public abstract void optOutOfTracking(boolean optedOut);

    public abstract boolean query(BranchSearchRequest request, IBranchSearchEvents events);

    public abstract boolean queryHint(BranchQueryHintRequest request, IBranchQueryHintEvents events);

    public abstract boolean queryHint(IBranchQueryHintEvents events);

    public abstract boolean remoteZeroState(BranchZeroStateRequest request, IBranchRemoteZeroStateEvents events);

    public abstract void setLocation(double latitude, double longitude);

    public abstract Boolean trackAnalyticsEvent(AnalyticsEvent event);

    public abstract void trackImpressions(View view, BranchEntity entity);

    public abstract void trackImpressions(View view, AnalyticsEntity entity);

    public abstract void zeroState(BranchZeroStateRequest request, KBranchZeroStateEvents events);

    public abstract void trackClick(BranchQueryHint queryHint);

    public abstract void trackClick(BranchAutoSuggestion autoSuggestion);
}
