package io.branch.search.internal.services

import android.app.job.JobParameters
import android.app.job.JobService
import io.branch.search.BranchSearchInternal
import io.branch.search.CallbackHub
import io.branch.search.CoroutineScopes
import io.branch.search.Refreshable
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * A [JobService] that runs a ping and asks to be rescheduled when the ping
 * is not acknowledged.
 */
internal class PingService : JobService() {

    // Entry point: start the ping and ask Android to continue when it finishes.
    override fun onStartJob(params: JobParameters): Boolean {
        // The SDK is not available yet: finish with a reschedule once the hub calls back.
        val core = BranchSearchInternal.instance
        if (core == null) {
            CallbackHub.enqueue(object : Refreshable {
                override fun refresh() { jobFinished(params, true) }
            })
            return true
        }

        // If the extra is not specified, we just quit this execution.
        val pingParams = params?.extras?.getString("PING_PARAMS") ?: return false

        CoroutineScopes.sdkScope().launch(Dispatchers.IO) {
            // Starts as true so that a thrown exception, like a negative answer, leads to a
            // reschedule.
            var shouldReschedule = true
            try {
                shouldReschedule = !core.searchExecutor.ping(pingParams).isYes()
            } catch (ex: Exception) {
                /* Ignore */
            }
            // Reschedule unless the ping was acknowledged.
            jobFinished(params, shouldReschedule)
        }
        // True tells Android the work goes on in the coroutine, which later calls jobFinished.
        return true
    }

    /**
     * True asks Android to reschedule the job if the system stops it early.
     */
    override fun onStopJob(params: JobParameters) = true
}
