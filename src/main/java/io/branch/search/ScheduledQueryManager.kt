/*
 * Runs server-defined scheduled SQL against every registered database and reports the outcome
 * through a job queue. For each database, runScheduledQueries reads the transaction groups, lets
 * the first query of a group decide whether the group runs, then executes the group's queries
 * inside withDatabase, turning cursor results into ping jobs and keeping one execution record per
 * finished query. A failure marks the group's records with the exception class name, and after all
 * databases are done a single randomly chosen failure is queued as an error job.
 */
package io.branch.search

import android.content.ContentValues
import io.requery.android.database.sqlite.SQLiteDatabase
import kotlin.random.Random

internal class ScheduledQueryManager(
    branch: BranchSearchInternal,
    private val state: DatabaseRegistry,
) {

    /**
     * The same scheduler receives ping jobs, error jobs and the periodic cleanup job.
     */
    val queue = BranchJobScheduler(branch)

    fun runScheduledQueries() {
        val failedJobs = mutableListOf<JobSpec.ErrorJob>()

        state.getDatabases().forEach { dbState ->
            dbState.dbHelper.readableDatabase.run {

                // The rows read by ScheduledQueries.query are mapped into transaction groups; a
                // group is skipped when its gate check is false or throws.
                for (transactionGroup in query(
                    ScheduledQueries.query,
                    mapper = ScheduledQueryMapper()
                )) {
                    // jobId follows the query currently running, so after a failure it names the
                    // query that threw; it stays -1 only if the block failed before its first
                    // query began.
                    var jobId = -1
                    var executionHistories = mutableListOf<ScheduledQueryExecutionRecord>()
                    if (!evaluateGroup(transactionGroup, queue, dbState.dbHelper.readableDatabase)) {
                        continue
                    }

                    // A failure inside the block is returned instead of thrown.
                    val exception = state.withDatabase(dbState.dbTag) {
                        for (scheduledQuery in transactionGroup.scheduledQueries) {
                            jobId = scheduledQuery.queryId
                            /**
                             * Build query with parameters and execute it on the database.
                             */
                            if (scheduledQuery.usesCursor) {
                                // Cursor queries are read through a mapper keyed by the query id,
                                // and each mapped row becomes a ping.
                                val pings = it.query(
                                    scheduledQuery.query,
                                    scheduledQuery.bindings,
                                    mapper = AggregateAnalyticsQueryResultMapper(scheduledQuery.queryId)
                                )
                                // Every ping is queued as its own PingJob under a fresh random id,
                                // not under the query id.
                                pings.forEach { ping ->
                                    val jobId = Random.nextInt()
                                    queue.schedule(
                                        JobSpec.PingJob(
                                            jobId,
                                            ping
                                        )
                                    )
                                }
                            } else {
                                // Non-cursor queries are run only for their side effects, with
                                // bindings resolved to a list by the default resolver.
                                it.execSQL(
                                    scheduledQuery.query, BindingResolver.DefaultBinding().resolveList(
                                        scheduledQuery.bindings
                                    )
                                )
                            }

                            // A record is added only after its query finished, so on failure the
                            // list holds just the queries that completed before it.
                            executionHistories.add(
                                ScheduledQueryExecutionRecord(
                                    scheduledQuery.queryId,
                                    System.currentTimeMillis(),
                                )
                            )
                        }
                    }
                    if (exception != null) {
                        SdkLog.logToBranch(TAG, exception.message)
                        // Failures are collected here rather than queued; at most one of them
                        // reaches the queue at the end of the run.
                        failedJobs.add(
                            JobSpec.ErrorJob(
                                jobId,
                                System.currentTimeMillis(),
                                exception
                            )
                        )
                        // Example: queries 5, 6 and 7 in one group with 7 throwing gives records
                        // for 5 and 6 plus a new one for 7, all three carrying the exception's
                        // class name.
                        executionHistories = appendHistory(
                            executionHistories,
                            jobId,
                            exception.javaClass.simpleName
                        )
                    }

                    // History rows are written in a separate withDatabase call after the query
                    // block, whether or not that block failed.
                    state.withDatabase(dbState.dbTag) {
                        executionHistories.forEach { history ->
                            insertHistory(
                                it,
                                history
                            )
                        }
                    }
                }

            }

        }

        // Only one failure per run is queued, picked uniformly: with three failures, nextInt(3)
        // returns an index from 0 to 2. The others remain only in logs and history rows.
        if (failedJobs.isNotEmpty()) {
            queue.schedule(
                failedJobs[Random(System.currentTimeMillis()).nextInt(
                    failedJobs.size
                )]
            )
        }
    }

    private fun appendHistory(
        executionHistories: List<ScheduledQueryExecutionRecord>,
        jobId: Int,
        message: String?
    ): MutableList<ScheduledQueryExecutionRecord> {
        // Copies each record with the error message attached and appends one for the failing job
        // stamped with the current time; the input list is left unchanged.
        val historiesOut = mutableListOf<ScheduledQueryExecutionRecord>()
        executionHistories.forEach { history ->
            historiesOut.add(
                ScheduledQueryExecutionRecord(
                    history.queryId,
                    history.timestamp,
                    message
                )
            )
        }
        historiesOut.add(
            ScheduledQueryExecutionRecord(
                jobId,
                System.currentTimeMillis(),
                message
            )
        )
        return historiesOut
    }

    private fun insertHistory(
        db: SQLiteDatabase,
        executionHistory: ScheduledQueryExecutionRecord
    ) {
        // Records from successful runs store a null error column.
        db.insert(
            "scheduled_query_execution_history",
            null,
            ContentValues().apply {
                put(
                    "query_id",
                    executionHistory.queryId
                )
                put(
                    "timestamp",
                    executionHistory.timestamp
                )
                put(
                    "error",
                    executionHistory.error
                )
            }
        )
    }

    /**
     * Evaluates whether the should execute queries allow for execution.
     *
     * Return False on any error.
     */
    private fun evaluateQuery(
        scheduledQuery: ScheduledQuery,
        queue: BranchJobScheduler,
        db: SQLiteDatabase
    ): Boolean {
        // The gate query is mapped to a single Boolean. Any exception is queued at once as an
        // ErrorJob under the query's id and counts as false, so its group does not run.
        return try {
            db.query(
                scheduledQuery.shouldExecuteNowQuery,
                scheduledQuery.shouldExecuteNowQueryBindings,
                mapper = booleanMapper
            )
        } catch (e: Exception) {
            queue.schedule(
                JobSpec.ErrorJob(
                    scheduledQuery.queryId,
                    System.currentTimeMillis(),
                    e
                )
            )
            false
        }
    }

    /**
     * Evaluates whether the should execute queries allow for execution.
     *
     * Return False on any error.
     */
    private fun evaluateGroup(
        scheduledQueryGroup: ScheduledQueryTransactionGroup,
        queue: BranchJobScheduler,
        db: SQLiteDatabase
    ): Boolean {
        // Only evaluate the first query
        return scheduledQueryGroup.scheduledQueries.getOrNull(0)?.let {
            // A group with no queries yields null from getOrNull and is therefore skipped.
            evaluateQuery(it, queue, db)
        } ?: false
    }

    /**
     * Nothing is cleaned here directly; the method only hands a PeriodicJob to the queue.
     */
    fun scheduleCleanup() {
        // One hour
        queue.schedule(JobSpec.PeriodicJob(3600000L))
    }

    companion object {
        private const val TAG = "ScheduledQueryManager"
    }
}
