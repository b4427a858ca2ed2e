package io.branch.search.internal.services

import android.app.job.JobParameters
import android.app.job.JobService
import io.branch.search.BranchConfiguration
import io.branch.search.BranchLocalError
import io.branch.search.BranchSearchInternal
import io.branch.search.CallbackHub
import io.branch.search.CoroutineScopes
import io.branch.search.QueryExecutor
import io.branch.search.Refreshable
import io.branch.search.SdkLog
import kotlinx.coroutines.launch

/**
 * A [JobService] used to perform queries in the background.
 */
internal class ScheduledQueryService : JobService() {
    // Entry point: run the scheduled queries in the background unless the user opted out.
    override fun onStartJob(params: JobParameters): Boolean {
        // The SDK is not available yet: finish with a reschedule once the hub calls back.
        val core = BranchSearchInternal.instance
        if (core == null) {
            CallbackHub.enqueue(object : Refreshable {
                override fun refresh() { jobFinished(params, true) }
            })
            return true
        }
        if (core.trackingStatus == BranchConfiguration.BranchTrackingStatus.OPTED_OUT) {
            core.logMessage("ScheduledQueryService.onJobStart", BranchLocalError.OptedOut().internalMessage)
            // False ends the job at once without a reschedule, so an opted-out user gets no
            // background queries.
            return false
        }
        CoroutineScopes.sdkScope().launch(CoroutineScopes.sdkContext()) {
            try {
                QueryExecutor.runScheduledQueries(core)
            } catch (e: Exception) {
                SdkLog.logException("ScheduledQueryService.onStartJob", e)
            }
            // Reached whether or not the queries threw; a failed run is only logged, never
            // rescheduled.
            jobFinished(params, false)
        }
        return true
    }

    /**
     * True asks Android to reschedule when the system stops the job early.
     */
    override fun onStopJob(params: JobParameters) = true
}
