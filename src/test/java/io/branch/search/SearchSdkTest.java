package io.branch.search;

import android.os.Looper;

import com.telmera.start.AppHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import standin.StandIns;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The SDK's entry points: start with the user's consent, consent changes, service check, callbacks. */
@RunWith(RobolectricTestRunner.class)
public class SearchSdkTest {

    @Test
    public void startHonoursConsentAndLaterOptIn() throws Exception {
        BranchSearchInternal branch = AppHost.startSearchSdk(BranchConfiguration.BranchTrackingStatus.OPTED_OUT);
        assertEquals(BranchConfiguration.BranchTrackingStatus.OPTED_OUT, branch.getTrackingStatus());
        // An opted-out start leaves the analytics switch off.
        assertFalse(branch.analytics.enabled.get());

        AtomicReference<BranchSearchError> error = new AtomicReference<>();
        // The result callback does nothing, so a result instead of an error leaves error null and
        // the wait below fails.
        branch.queryHint(BranchQueryHintRequest.create(), new IBranchQueryHintEvents() {
            @Override
            public void onBranchQueryHintResult(BranchQueryHintResult result) {
            }

            @Override
            public void onBranchQueryHintError(BranchSearchError e) {
                error.set(e);
            }
        });
        assertTrue(AppHost.waitFor(() -> error.get() != null, 5000));
        assertEquals(BranchSearchError.ERR_CODE.OPTED_OUT_OF_TRACKING, error.get().getErrorCode());

        // The opt-in is static and takes effect asynchronously, so the status and the analytics
        // switch are polled rather than read at once.
        BranchSearchInternal.optInToTracking();
        assertTrue(AppHost.waitFor(() -> branch.getTrackingStatus() == BranchConfiguration.BranchTrackingStatus.OPTED_IN, 5000));
        assertTrue(branch.analytics.enabled.get());
    }

    /**
     * Passes result::set as the callback and returns the enabled flag of the first answer, failing
     * after 5000 ms without one.
     */
    static boolean serviceEnabled(BranchSearchInternal branch) throws Exception {
        AtomicReference<BranchServiceEnabledResult> result = new AtomicReference<>();
        BranchSearchInternal.isServiceEnabled(branch.getContext(), result::set);
        assertTrue(AppHost.waitFor(() -> result.get() != null, 5000));
        return result.get().enabled;
    }

    @Test
    public void theServiceSaysWhetherItIsOnForTheManifestKey() throws Exception {
        BranchSearchInternal branch = AppHost.startSearchSdk(BranchConfiguration.BranchTrackingStatus.OPTED_IN);
        int before = StandIns.search.hits("/v1/enabled");
        StandIns.search.setEnabled(true);
        assertTrue(serviceEnabled(branch));
        StandIns.search.setEnabled(false);
        assertFalse(serviceEnabled(branch));
        assertEquals(before + 2, StandIns.search.hits("/v1/enabled"));
    }

    @Test
    public void hintsReachTheCallbackOnTheMainThread() throws Exception {
        BranchSearchInternal branch = AppHost.startSearchSdk(BranchConfiguration.BranchTrackingStatus.OPTED_IN);
        StandIns.search.addHint("pizza near me");
        AtomicReference<BranchQueryHintResult> result = new AtomicReference<>();
        AtomicBoolean onMain = new AtomicBoolean();
        // Goes through the public BranchSearch singleton rather than the internal object that
        // AppHost returned.
        BranchSearch.getInstance().queryHint(BranchQueryHintRequest.create(), new IBranchQueryHintEvents() {
            @Override
            public void onBranchQueryHintResult(BranchQueryHintResult hints) {
                // Records whether the callback ran on the main looper; it must be set before
                // result, because the wait ends as soon as result is set.
                onMain.set(Looper.myLooper() == Looper.getMainLooper());
                result.set(hints);
            }

            @Override
            public void onBranchQueryHintError(BranchSearchError e) {
                throw new AssertionError(e.getErrorMsg());
            }
        });
        assertTrue(AppHost.waitFor(() -> result.get() != null, 5000));
        assertTrue(onMain.get());
        // The hint's toString gives its text.
        assertEquals("pizza near me", result.get().getHints().get(0).toString());
    }
}
