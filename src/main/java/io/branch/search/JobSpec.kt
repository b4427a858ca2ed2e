/*
 * Describes background jobs for Android's JobScheduler, each subclass building its own JobInfo in
 * createJobInfo. PingJob and ErrorJob target PingService and pass ping parameters and a query id
 * as extras. PeriodicJob repeatedly runs ScheduledQueryService under a fixed id.
 */
package io.branch.search

import android.app.job.JobInfo
import android.content.ComponentName
import android.content.Context
import android.os.Build
import android.os.PersistableBundle
import io.branch.search.internal.services.PingService
import io.branch.search.internal.services.ScheduledQueryService
import kotlin.random.Random

/**
 * Various types of jobs, each able to build the [JobInfo] used to schedule it.
 */
internal abstract class JobSpec(val jobId: Int) {

    /**
     * Builds a [JobInfo] for the spec.
     */
    abstract fun createJobInfo(context: Context): JobInfo

    class PingJob(jobId: Int, val aggregateResult: AggregateAnalyticsQueryResult) : JobSpec(jobId) {

        override fun createJobInfo(context: Context): JobInfo {
            val serviceName = ComponentName(context, PingService::class.java)
            val builder = JobInfo.Builder(jobId, serviceName)

            // The job runs no sooner than minWaitTime and is forced to run by maxWaitTime, both in
            // milliseconds.
            builder.setMinimumLatency(aggregateResult.minWaitTime)
            builder.setOverrideDeadline(aggregateResult.maxWaitTime)

            builder.setPersisted(true)

            // Each optional constraint is applied only when set; a null leaves the JobScheduler
            // default in place.
            if (aggregateResult.requiresCharging != null) {
                builder.setRequiresCharging(aggregateResult.requiresCharging)
            }
            if (aggregateResult.requiresIdleDevice != null) {
                builder.setRequiresDeviceIdle(aggregateResult.requiresIdleDevice)
            }
            // Backoff is set only when both the initial delay and the policy are present.
            if (aggregateResult.initialBackoffMillis != null && aggregateResult.backoffPolicy != null) {
                builder.setBackoffCriteria(aggregateResult.initialBackoffMillis, aggregateResult.backoffPolicy)
            }
            // These two builder methods exist only from API 26, so older devices skip the
            // constraint.
            if (aggregateResult.mustNotHaveLowBattery != null && Build.VERSION.SDK_INT >= 26) {
                builder.setRequiresBatteryNotLow(aggregateResult.mustNotHaveLowBattery)
            }
            if (aggregateResult.requiresStorageNotLow != null && Build.VERSION.SDK_INT >= 26) {
                builder.setRequiresStorageNotLow(aggregateResult.requiresStorageNotLow)
            }
            if (aggregateResult.onlyOnWifi == true) {
                builder.setRequiredNetworkType(JobInfo.NETWORK_TYPE_UNMETERED)
            }
            // If both flags are true, UNMETERED is kept and ANY is not applied.
            if (aggregateResult.requiresConnectivity == true && aggregateResult.onlyOnWifi != true) {
                builder.setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
            }

            // QUERY_ID is stored as text, and the scheduling time is recorded in epoch
            // milliseconds.
            builder.setExtras(PersistableBundle().also {
                it.putString("PING_PARAMS", aggregateResult.params)
                it.putString("QUERY_ID", aggregateResult.queryId.toString())
                it.putLong("AA_PING_SCHEDULING_TIMESTAMP", System.currentTimeMillis())
            })
            return builder.build()
        }
    }

    class ErrorJob(val queryId: Int, val timestamp: Long, val exception: Exception) : JobSpec(505) {
        override fun createJobInfo(context: Context): JobInfo {
            val serviceName = ComponentName(context, PingService::class.java)
            val intRand = Random.nextInt()
            // A random id keeps error jobs from replacing each other, since scheduling under an
            // existing id replaces that job.
            val builder = JobInfo.Builder(intRand, serviceName)
            // Zero latency and zero deadline ask for the job to run as soon as a network is
            // available.
            builder.setMinimumLatency(0)
            builder.setOverrideDeadline(0)
            builder.setRequiredNetworkType(
                JobInfo.NETWORK_TYPE_ANY
            )
            builder.setBackoffCriteria(30000, JobInfo.BACKOFF_POLICY_LINEAR)
            builder.setExtras(PersistableBundle().also {
                // For queryId 7, timestamp 1000 and an IOException this is
                // type=error&id=7&timestamp=1000&error=IOException.
                it.putString(
                    "PING_PARAMS",
                    "type=error&id=$queryId&timestamp=$timestamp&error=${exception.javaClass.simpleName}"
                )
                it.putString("QUERY_ID", queryId.toString())
            })
            return builder.build()
        }
    }

    class PeriodicJob(val intervalMillis: Long) : JobSpec(2266222) {
        override fun createJobInfo(context: Context): JobInfo {
            val serviceName = ComponentName(context, ScheduledQueryService::class.java)
            val builder = JobInfo.Builder(jobId, serviceName)

            if (Build.VERSION.SDK_INT >= 24) {
                // From API 24 a flex window of a tenth of the interval is allowed, so 3,600,000 ms
                // gives 360,000 ms.
                builder.setPeriodic(intervalMillis, intervalMillis / 10)
            } else {
                builder.setPeriodic(intervalMillis)
            }
            return builder.build()
        }
    }
}
