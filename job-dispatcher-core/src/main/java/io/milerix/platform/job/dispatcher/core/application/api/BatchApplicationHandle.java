/*
 * Tracks one batch run by polling the cluster. Each poll fetches a fresh status and pushes it to
 * job-level listeners as a JobState and to application-level listeners as the full status. It also
 * fires the pending or running callback on the built-in listener. The last polled status is kept
 * in applicationStatus, which starts as null, so isDone and isRunnableState stay false until a
 * wait method has polled once. When the run finishes on an ephemeral cluster, the handle also
 * terminates the cluster.
 */
package io.milerix.platform.job.dispatcher.core.application.api;

import io.milerix.platform.common.config.IWConf;
import io.milerix.platform.common.core.ApplicationState;
import io.milerix.platform.job.dispatcher.client.api.JobProgressListener;
import io.milerix.platform.job.dispatcher.client.api.JobState;
import io.milerix.platform.job.dispatcher.client.api.JobStatus;
import io.milerix.platform.job.dispatcher.core.application.impl.BatchApplicationProgressListenerImpl;
import io.milerix.platform.job.dispatcher.core.context.RunTimeContext;
import io.milerix.platform.metadb.core.model.entities.environment.compute.LaunchStrategy;

import java.util.Arrays;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import static io.milerix.platform.common.core.ApplicationState.*;

public class BatchApplicationHandle extends ApplicationHandleBase {

    private static final Logger log = LoggerFactory.getLogger(BatchApplicationHandle.class);
    private ApplicationStatus applicationStatus;
    private final ApplicationRun applicationRun;
    /**
     * Poll interval in seconds, read once from static configuration. The default of 30 gives a
     * 30000 ms sleep per poll.
     */
    private static final int POLL_TIME = IWConf.getStaticConf().getInteger(
            "dispatcher_batch_job_poll_frequency_secs", 30);

    public BatchApplicationHandle(RunTimeContext runTimeContext, ApplicationStatus initialApplicationStatus, JobProgressListener<JobStatus> jobProgressListener) {
        // Registers the optional job listener and the built-in listener, then pushes the initial
        // status to them at once; the applicationStatus field is not set here.
        super(new BatchApplicationProgressListenerImpl(), runTimeContext);
        this.applicationRun = initialApplicationStatus.getApplicationRun();

        addListener(jobProgressListener);
        addListener(applicationProgressListener);
        updateListeners(initialApplicationStatus);
    }

    public BatchApplicationHandle(RunTimeContext runTimeContext, ApplicationStatus initialApplicationStatus) {
        super(new BatchApplicationProgressListenerImpl(), runTimeContext);
        this.applicationRun = initialApplicationStatus.getApplicationRun();
        addListener(applicationProgressListener);
        updateListeners(initialApplicationStatus);
    }

    @Override
    public void updateListeners(ApplicationStatus applicationStatus) {
        // Each list is locked while it is iterated, so a concurrent addListener waits until the
        // push is done.
        synchronized (jobProgressListeners) {
            for(JobProgressListener<JobStatus> listener: jobProgressListeners) {
                // JobState is looked up by the state's string value, once per listener, so no
                // conversion happens when no job listener is registered.
                JobState jobState = JobState.valueOf(applicationStatus.getApplicationState().getValue());
                listener.onStatusChange(jobState);
            }
        }

        synchronized (applicationProgressListeners) {
            for(ApplicationProgressListener listener: applicationProgressListeners) {
                listener.onStatusChange(applicationStatus);
            }
        }
    }

    @Override
    public void addListener(JobProgressListener<JobStatus> listener) {
        // A null listener is ignored.
        if(null != listener) {
            synchronized (jobProgressListeners) {
                jobProgressListeners.add(listener);
            }
        }
    }

    @Override
    public void addListener(ApplicationProgressListener listener) {
        if(null != listener) {
            synchronized (applicationProgressListeners) {
                applicationProgressListeners.add(listener);
            }
        }
    }

    @Override
    public ApplicationStatus getApplicationStatus() {
        // Asks the cluster on every call and does not update the stored applicationStatus.
        return runTimeContext.cluster().getApplicationStatus(applicationRun);
    }

    @Override
    public ApplicationState getApplicationState() {
        return getApplicationStatus().getApplicationState();
    }

    @Override
    public boolean cancel() {
        // Returns whatever the cluster reports for the kill request.
        return runTimeContext.cluster().killApplication(applicationRun);
    }

    @Override
    public boolean isDone() {
        // Checks the stored status, not a fresh one, and is true only for the listed final states,
        // STATE_UNSPECIFIED included.
        return (applicationStatus != null) &&
                (Arrays.asList(COMPLETED, FAILED, TERMINATED, INTERNAL_ERROR, SKIPPED, DONE, COMPLETED, ERROR, CANCELLED,
                        CANCELED, SUCCESS, TIMEDOUT, STATE_UNSPECIFIED)
                        .contains(applicationStatus.getApplicationState()));
    }

    public boolean isRunnableState() {
        // Holds the final states plus RUNNING, PENDING and UNKNOWN, so waiting ends once the run
        // is pending or later; any state not listed keeps polling.
        return (applicationStatus != null) &&
                (Arrays.asList(COMPLETED, FAILED, TERMINATED, INTERNAL_ERROR, SKIPPED, DONE, RUNNING, PENDING, ERROR, CANCELLED,
                        CANCELED, STATE_UNSPECIFIED, TIMEDOUT, SUCCESS, UNKNOWN)
                        .contains(applicationStatus.getApplicationState()));
    }

    public void waitUntilRunning() throws InterruptedException {
        while (!isRunnableState()) {
            // The sleep follows every fetch, so a run that is already running still costs one full
            // interval before the loop checks again.
            applicationStatus = getApplicationStatus();
            Thread.sleep(POLL_TIME * 1000L);
        }
    }

    public void waitForCompletion() throws InterruptedException {
        while (!isDone()) {
            // Each pass fetches, pushes to listeners, fires the pending or running callback, then
            // sleeps; a final state is only noticed at the next check, after one more sleep.
            applicationStatus = getApplicationStatus();
            updateListeners(applicationStatus);
            if (applicationStatus.getApplicationState().equals(ApplicationState.PENDING)) {
                applicationProgressListener.onPending();
            }
            if (applicationStatus.getApplicationState().equals(ApplicationState.RUNNING)) {
                applicationProgressListener.onRunning();
            }
            Thread.sleep(POLL_TIME * 1000L);
        }
        // The final status is pushed to all listeners once more after the loop ends.
        updateListeners(applicationStatus);

        // Only under the ephemeral launch strategy is the cluster terminated: terminateAsync is
        // called, the status is pushed again, and onTerminate fires.
        if (runTimeContext.cluster().getClusterConfiguration().getLaunchStrategy().equals(LaunchStrategy.ephemeral)) {
            runTimeContext.cluster().terminateAsync();

            updateListeners(applicationStatus);
            applicationProgressListener.onTerminate();
        }
    }
}
