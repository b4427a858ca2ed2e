/*
 * Looks up and schedules jobs through the system JobScheduler. Before a ping job is scheduled, the
 * pending ping jobs are counted; when the count has reached the remote cap, the one due soonest is
 * cancelled to make room.
 */
package io.branch.search

import android.annotation.TargetApi
import android.app.job.JobInfo
import android.app.job.JobScheduler
import android.content.Context
import android.os.Build

internal class BranchJobScheduler(val branch: BranchSearchInternal) {
    private val context: Context = branch.context

    fun findPendingJob(jobId: Int): JobInfo? {
        val scheduler =
                context.getSystemService(Context.JOB_SCHEDULER_SERVICE) as? JobScheduler

        if (scheduler != null) {
            // From API N the scheduler can return one job by id; older versions scan every pending
            // job for a matching id.
            return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                scheduler.getPendingJob(jobId)
            } else {
                scheduler.allPendingJobs.find { it.id == jobId }
            }
        }

        // Without a scheduler service no job is reported as pending, so scheduleIfAbsent will
        // still try schedule, which then does nothing.
        return null
    }

    fun isScheduled(job: JobSpec): Boolean = findPendingJob(job.jobId) != null

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    fun schedule(job: JobSpec) {
        val scheduler = context.getSystemService(Context.JOB_SCHEDULER_SERVICE) as? JobScheduler

        if (scheduler != null) {
            if (job is JobSpec.PingJob) {
                val maxPingJobs = branch.remoteConfiguration.pingJobCap
                val count = aggregatePingJobs(scheduler).size
                // With a cap of 3 and 3 pending ping jobs, the earliest one is cancelled before
                // the new job is added. If no ping job is found to cancel, the method returns
                // without scheduling anything.
                if (maxPingJobs <= count) {
                    val lastJob = earliestPingJob(scheduler) ?: return
                    scheduler.cancel(lastJob.id)
                }
            }

            val jobInfo = job.createJobInfo(context)
            // Only the outcome is logged; a failed schedule call is not repeated here.
            val success = scheduler.schedule(jobInfo) == JobScheduler.RESULT_SUCCESS
            SdkLog.logToBranch("doSchedule", "scheduling success = $success")
        }
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    fun scheduleIfAbsent(job: JobSpec) {
        if (!isScheduled(job)) {
            schedule(job)
        }
    }
}
