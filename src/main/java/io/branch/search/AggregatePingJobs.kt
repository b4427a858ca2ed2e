/*
 * Finds pending scheduler jobs marked as ping jobs by a timestamp extra and picks the one that
 * becomes due soonest, where due time is the stored scheduling timestamp plus the job's minimum
 * latency.
 */
package io.branch.search

import android.app.job.JobInfo
import android.app.job.JobScheduler

internal fun earliestPingJob(scheduler: JobScheduler): JobInfo? =
    findEarliestPingJob(scheduler)

internal fun aggregatePingJobs(scheduler: JobScheduler) =
    scheduler.allPendingJobs.filter {
        it.extras.containsKey("AA_PING_SCHEDULING_TIMESTAMP")
    }

internal fun findEarliestPingJob(scheduler: JobScheduler): JobInfo? {
    // For example, a stored timestamp of 1000 and a minimum latency of 500 give a due time of
    // 1500.
    val minLatencyExceedingTimeMillis =
        { job: JobInfo -> job.minLatencyMillis + job.extras.getLong("AA_PING_SCHEDULING_TIMESTAMP") }

    var lastJob: JobInfo? = null
    var lastJobTime = Long.MAX_VALUE
    aggregatePingJobs(scheduler).forEach { job ->
        val scheduledTime = minLatencyExceedingTimeMillis(job)
        // The strict less-than means that when two jobs share a due time, the first one found is
        // kept; with no ping jobs the result is null.
        if (lastJob == null || scheduledTime < lastJobTime) {
            lastJob = job
            lastJobTime = scheduledTime
        }
    }

    return lastJob
}
