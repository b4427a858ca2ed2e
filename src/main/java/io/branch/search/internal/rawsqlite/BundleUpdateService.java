/*
 * Runs the background bundle update as a JobScheduler job under one fixed job id. Callers schedule
 * it through scheduleJob or expediteScheduledBundleUpdate. The system then calls onStartJob, which
 * checks the SDK singleton, the bundle state, the local-content opt-out and the GAID before
 * doStartJob hands this service to the raw SQL sync manager as its event listener. When the
 * manager calls onBundleUpdateComplete, the stored jobParams finish the job and both static flags
 * are cleared. Those flags, isUpdating and isExpedited, are shared by every instance in the
 * process and block duplicate starts and duplicate expedited schedules.
 */
package io.branch.search.internal.rawsqlite;

import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;
import android.os.Build;
import android.os.Handler;

import androidx.annotation.NonNull;
import androidx.annotation.RequiresApi;

import io.branch.search.BranchConfiguration;
import io.branch.search.BranchSearchInternal;
import io.branch.search.BundlePreferences;
import io.branch.search.CallbackHub;
import io.branch.search.ConfigListener;
import io.branch.search.JobUtils;
import io.branch.search.Refreshable;
import io.branch.search.SdkLog;
import io.branch.search.internal.shared.IBranchOnRawSQLEvents;

import java.util.Calendar;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * {@link JobService} that downloads and applies bundle updates in the background.
 */
public class BundleUpdateService extends JobService implements IBranchOnRawSQLEvents {

    /**
     * Every schedule call uses this one id, so a new schedule replaces any pending job with the
     * same id instead of adding a second one.
     */
    public static final int JOB_ID = 36310786;

    /**
     * Static, so the guard holds across service instances: it is set in doStartJob and cleared
     * only in onBundleUpdateComplete.
     */
    public static final AtomicBoolean isUpdating = new AtomicBoolean(false);
    public static final AtomicBoolean isExpedited = new AtomicBoolean(false);

    public static JobInfo buildJobInfo(@NonNull BranchSearchInternal branch, long minLatency, long maxLatency) {
        ComponentName componentName = new ComponentName(branch.getContext(), BundleUpdateService.class);
        // A minimum latency of 0 with a deadline of 0 asks for an immediate run, which is what the
        // expedited path passes.
        JobInfo.Builder builder = new JobInfo.Builder(JOB_ID, componentName);
        builder.setMinimumLatency(minLatency); // set 0 for immediate execution.
        builder.setOverrideDeadline(maxLatency); // override set to 0 (ASAP) has its quirks.
        // A persisted job survives a device reboot.
        builder.setPersisted(true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The battery-not-low constraint exists only from API 26, so older devices schedule
            // without it.
            builder.setRequiresBatteryNotLow(true);
        }
        // The first retry comes after 30000 ms and the delay grows exponentially on each
        // rescheduled attempt, for example after onStopJob or a failed update.
        builder.setBackoffCriteria(30000L, JobInfo.BACKOFF_POLICY_EXPONENTIAL);
        return builder.build();
    }

    /**
     * Holds the listener registered in fetchGaidThenStart so that retryStartJobDelayed can remove
     * it again.
     */
    public ConfigListener configListener = null;

    @RequiresApi(Build.VERSION_CODES.LOLLIPOP)
    public static void scheduleJob(@NonNull BranchSearchInternal branch, long minLatency, long maxLatency, boolean force) {
        final String message;
        // Skip scheduling if a job is already pending, unless the new one is forced
        if (isJobPending(branch.getContext()) && !force) {
            message = "Abort scheduling a new job because there is one scheduled already and the new job is not being forced.";
        } else {
            JobScheduler jobScheduler = branch.getContext().getSystemService(JobScheduler.class);
            if (jobScheduler == null) {
                branch.logMessage("SQLUpdaterService.schedule", "jobScheduler is null?! (should never happen)");
                return;
            }
            // Only a zero deadline counts as expedited; for example, minLatency 0 and maxLatency
            // 60000 clears the flag.
            isExpedited.set(maxLatency == 0); // a zero deadline marks an expedited bundle download.
            int result = jobScheduler.schedule(buildJobInfo(branch, minLatency, maxLatency));
            message = "SQLUpdaterService.schedule()" + (force ? " - forcefully" : "") + (result == JobScheduler.RESULT_SUCCESS ? " - succeeded" : " - failed");
        }
        SdkLog.logWithTag("SQLUpdaterService", message);
    }

    @RequiresApi(Build.VERSION_CODES.LOLLIPOP)
    @SuppressWarnings("deprecation")
    public static JobInfo getPendingJob(@NonNull Context context) {
        final JobScheduler jobScheduler = (JobScheduler) context
                .getSystemService(Context.JOB_SCHEDULER_SERVICE);
        JobInfo jobInfo = null;
        if (jobScheduler == null) return null;

        // getPendingJob(int) exists only from API 24; earlier versions scan all pending jobs for a
        // matching id and return null when none matches.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            jobInfo = jobScheduler.getPendingJob(JOB_ID);
        } else {
            for (final JobInfo existingJob : jobScheduler.getAllPendingJobs()) {
                if (existingJob.getId() == JOB_ID) {
                    jobInfo = existingJob;
                    break;
                }
            }
        }
        return jobInfo;
    }

    public static boolean isJobPending(@NonNull Context context) {
        return getPendingJob(context) != null;
    }

    /**
     * Schedules an immediate bundle update, unless one is already running or being expedited.
     */
    public static void expediteScheduledBundleUpdate(@NonNull final BranchSearchInternal branch) {
        // The flag is claimed with getAndSet(true) in a single step, so of two concurrent callers
        // only one gets false and schedules. While an update runs, the short circuit skips the
        // claim and leaves the flag unchanged.
        if (isUpdating.get() || isExpedited.getAndSet(true)) {
            SdkLog.logWithTag("SQLUpdaterService", "ignore expediteScheduledBundleUpdate, bundle request already in flight/being expedited");
            return;
        }

        SdkLog.logWithTag("SQLUpdaterService", "SQLUpdaterService.expediteScheduledBundleUpdate()");
        // Forced, so an already pending job with a later deadline is replaced by this immediate
        // one.
        scheduleJob(branch, 0, 0, true);
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public final void retryStartJobDelayed(@NonNull final BranchSearchInternal branch, final JobParameters params, final int delay) {
        branch.getConfiguration().removeConfigListener(configListener);
        // A Handler built without a looper posts to the current thread's looper, which for
        // onStartJob is the main thread.
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // If a start is already in progress by then, doStartJob refuses it because
                // isUpdating is set.
                startJobFromService(BundleUpdateService.this, branch, params);
            }
        }, delay);
    }

    /**
     * This only registers a listener; the job starts when the configuration next reports an
     * update.
     */
    public final void fetchGaidThenStart(@NonNull final BranchSearchInternal branch, final JobParameters params, BranchConfiguration config) {
        config.addConfigListener(configListener = new ConfigListener() {
            @Override public void onConfigurationUpdated(BranchConfiguration config) {
                startJobFromService(BundleUpdateService.this, branch, params);
            }
        });
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public final boolean doStartJob(final @NonNull BranchSearchInternal branch, final @NonNull JobParameters params) {
        // isUpdating allows one running download. Params are stored before the update starts,
        // because onBundleUpdateComplete finishes the job with them.
        if (!isUpdating.get()) {
            isUpdating.set(true);
            jobParams = params;
            branch.getLocalInterface().getRawSqlSyncManager().startBundleUpdate(this);
            return true;
        } else {
            branch.logMessage("SQLUpdaterService.doStartJob", "attempted to start bundle download job, while the last one hasn't completed yet.");
            return false;
        }
    }

    /**
     * Starts the bundle download job on the given service.
     *
     * @return true if the job was started, false if one is still running.
     */
    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public static boolean startJobFromService(BundleUpdateService service, BranchSearchInternal branch, JobParameters params) {
        return service.doStartJob(branch, params);
    }

    public JobParameters jobParams;

    @RequiresApi(Build.VERSION_CODES.HONEYCOMB_MR1)
    @Override
    public boolean onStartJob(final JobParameters params) {
        // When JobUtils reports the params as obsolete, returning false ends the job at once and
        // no work is kept pending.
        if (JobUtils.isObsoleteJob(params)) {
            SdkLog.logWithTag("SQLUpdaterService", "Immediately ending old bundle job");
            return false;
        }

        SdkLog.logDebug("onStartJob: " + Calendar.getInstance().getTime());
        final BranchSearchInternal branch = BranchSearchInternal.getInstance();
        if (branch == null) {
            SdkLog.logWithTag("SQLUpdaterService", "Branch singleton is null, cancel SQLUpdaterService, we will update when SDK initializes");
            // Returning true keeps the job open. The queued refresh later finishes it with
            // reschedule set to true, so the update runs again through backoff.
            CallbackHub.enqueue(new Refreshable() {
                @Override
                public void refresh() {
                    BundleUpdateService.this.jobFinished(params, true);
                }
            });
            return true;
        } else if (!BundlePreferences.getInstance(branch.getContext()).isOfflineBundle()) {
            SdkLog.logWithTag("SQLUpdaterService", "Still processing cold state bundle, will reschedule remote bundle download after it completes.");
        } else {
            if (branch.getConfiguration().isLocalContentOptedOut()) {
                SdkLog.logWithTag("SQLUpdaterService", "Opted out of local content.");

            } else {
                final BranchConfiguration config = branch.getConfiguration();
                // do not invoke gaid fetch unless opted in.
                if (config.getGaid() == null) {
                    SdkLog.logWithTag("SQLUpdaterService", "GAID is null, fetch GAID, listen for completion, in case of error, timeout after GAID_WAIT_TIMEOUT_MILLIS and start the update job anyway (results will be inferior though).");
                    // Both paths are started: a start on the next configuration update and a
                    // fallback start after 5000 ms. Returning true tells the system the work
                    // continues asynchronously.
                    fetchGaidThenStart(branch, params, config);
                    retryStartJobDelayed(branch, params, 5000);
                    return true;
                } else {
                    return doStartJob(branch, params);
                }
            }
        }
        // False means no work remains, so the system releases the job without calling jobFinished.
        return false;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        SdkLog.logWithTag("SQLUpdaterService", "SQLUpdaterService job cancelled before completion, params: " + params);
        // Returning true asks the system to reschedule the stopped job under the backoff policy.
        return true;
    }

    @Override
    public void onBundleUpdateInit() {
        // noop
    }

    @Override
    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public void onBundleUpdateComplete(boolean success) {
        // The job is rescheduled only on failure. The flags are cleared afterwards so that a later
        // expedite or start is accepted again.
        jobFinished(jobParams, !success); // this "closes" the service.
        isUpdating.set(false);
        isExpedited.set(false);
        if (success && BranchSearchInternal.getInstance() != null) {
            BundlePreferences.getInstance(BranchSearchInternal.getInstance().getContext()).markRemoteBundle();
        }
    }
}
