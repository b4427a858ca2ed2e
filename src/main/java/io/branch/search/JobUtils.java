package io.branch.search;

import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;

import io.branch.search.internal.rawsqlite.BundleUpdateService;

/**
 * Recognises bundle jobs scheduled under an id the SDK no longer uses.
 */
public class JobUtils {

    /** Cancels the pending bundle jobs that carry an old id. */
    public static void initialize(BranchSearchInternal branch) {
        JobScheduler scheduler = branch.getContext().getSystemService(JobScheduler.class);
        if (scheduler == null) return;
        for (JobInfo job : scheduler.getAllPendingJobs()) {
            if (BundleUpdateService.class.getName().equals(job.getService().getClassName())
                    && job.getId() != BundleUpdateService.JOB_ID) {
                scheduler.cancel(job.getId());
            }
        }
    }

    public static boolean isObsoleteJob(JobParameters params) {
        return params.getJobId() != BundleUpdateService.JOB_ID;
    }
}
