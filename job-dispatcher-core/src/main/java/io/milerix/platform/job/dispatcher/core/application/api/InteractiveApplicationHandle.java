/*
 * Wraps one interactive application run and follows it by asking the cluster for its status
 * through the runtime context. Each constructor registers listeners and pushes a starting status
 * to them. waitForCompletion then re-reads the status every POLL_TIME seconds, sends it to
 * job-level and application-level listeners, and fires onPending or onRunning on the base class's
 * progress listener until the state is terminal. waitUntilRunning polls the same way but stops at
 * RUNNING or any end state and notifies no one. isDone and isRunnableState test only the cached
 * applicationStatus field, which changes only when a wait method polls.
 */
package io.milerix.platform.job.dispatcher.core.application.api;

import io.milerix.platform.common.config.IWConf;
import io.milerix.platform.common.core.ApplicationState;
import io.milerix.platform.job.dispatcher.client.api.JobProgressListener;
import io.milerix.platform.job.dispatcher.client.api.JobState;
import io.milerix.platform.job.dispatcher.client.api.JobStatus;
import io.milerix.platform.job.dispatcher.core.application.impl.InteractiveApplicationProgressListenerImpl;
import io.milerix.platform.job.dispatcher.core.context.RunTimeContext;

import java.util.Arrays;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class InteractiveApplicationHandle extends ApplicationHandleBase {
    private static final Logger log = LoggerFactory.getLogger(InteractiveApplicationHandle.class);
    /**
     * Last polled status. The first two constructors leave it null because their parameter hides
     * it, so isDone and isRunnableState return false until a wait method assigns it.
     */
    private ApplicationStatus applicationStatus;
    private final ApplicationRun applicationRun;
    /**
     * Read once when the class loads, in seconds; the default of 10 gives a 10000 ms sleep per
     * poll.
     */
    private static final int POLL_TIME = IWConf.getStaticConf().getInteger("dispatcher_interactive_job_poll_frequency_secs", 10);

    public InteractiveApplicationHandle(RunTimeContext runTimeContext, ApplicationStatus applicationStatus, JobProgressListener<JobStatus> jobProgressListener) {
        super(new InteractiveApplicationProgressListenerImpl(), runTimeContext);
        this.applicationRun = applicationStatus.getApplicationRun();
        // addListener drops a null jobProgressListener, so the handle then reports only to
        // application listeners.
        addListener(jobProgressListener);
        addListener(applicationProgressListener);
        updateListeners(applicationStatus);
    }

    public InteractiveApplicationHandle(RunTimeContext runTimeContext, ApplicationStatus applicationStatus) {
        super(new InteractiveApplicationProgressListenerImpl(), runTimeContext);
        this.applicationRun = applicationStatus.getApplicationRun();
        addListener(applicationProgressListener);
        updateListeners(applicationStatus);
    }

    public InteractiveApplicationHandle(RunTimeContext runTimeContext, ApplicationRun applicationRun){
        super(new InteractiveApplicationProgressListenerImpl(), runTimeContext);
        this.applicationRun = applicationRun;
        // Here a cluster query fills the field during construction, so isDone can already return
        // true before any wait call.
        this.applicationStatus = getApplicationStatus();
        addListener(applicationProgressListener);
        updateListeners(applicationStatus);
    }

    @Override
    public ApplicationState getApplicationState() {
        return getApplicationStatus().getApplicationState();
    }

    @Override
    public ApplicationStatus getApplicationStatus() {
        // Each call asks the cluster again; nothing is cached here.
        return runTimeContext.cluster().getApplicationStatus(applicationRun);
    }

    @Override
    public void addListener(JobProgressListener<JobStatus> listener) {
        if (listener != null) {
            // Each list is locked on itself, so adding cannot race with the loops in
            // updateListeners, which take the same locks.
            synchronized (jobProgressListeners){
                jobProgressListeners.add(listener);
            }
        }
    }

    @Override
    public void addListener(ApplicationProgressListener listener) {
        if (listener != null){
            synchronized (applicationProgressListeners) {
                applicationProgressListeners.add(listener);
            }
        }
    }

    @Override
    public void updateListeners(ApplicationStatus applicationStatus) {
        // Each of the three checks returns before any listener is touched, so a partial status is
        // logged and dropped rather than delivered.
        if (applicationStatus == null) {
            log.warn("Application status: null, not updating the listeners...");
            return;
        }
        if (applicationStatus.getApplicationState() == null) {
            log.warn("Application state: null, not updating the listeners...");
            return;
        }
        if(applicationStatus.getApplicationRun() == null || applicationStatus.getApplicationRun().getRunId() == null) {
            log.warn("Application run: null, not updating the listeners...");
            return;
        }
        synchronized (jobProgressListeners) {
            for (JobProgressListener<JobStatus> listener : jobProgressListeners) {
                // The JobState is recomputed from the state's value for each listener. If
                // JobState.valueOf rejects the value, the exception leaves the remaining job
                // listeners and all application listeners unnotified.
                JobState jobState = JobState.valueOf(applicationStatus.getApplicationState().getValue());
                listener.onStatusChange(jobState);
            }
        }
        synchronized (applicationProgressListeners) {
            for (ApplicationProgressListener listener : applicationProgressListeners){
                listener.onStatusChange(applicationStatus);
            }
        }
    }

    @Override
    public boolean isDone() {
        // The terminal set. STATE_UNSPECIFIED and UNKNOWN also count as done, so a run in either
        // state ends waitForCompletion.
        return applicationStatus != null && Arrays.asList(ApplicationState.COMPLETED, ApplicationState.FAILED, ApplicationState.TERMINATED, ApplicationState.INTERNAL_ERROR,
                ApplicationState.SKIPPED, ApplicationState.DONE, ApplicationState.ERROR,ApplicationState.CANCELLED, ApplicationState.CANCELED, ApplicationState.STATE_UNSPECIFIED,
                ApplicationState.SUCCESS, ApplicationState.TIMEDOUT, ApplicationState.UNKNOWN).contains(applicationStatus.getApplicationState());
    }

    /**
     * True once the state is RUNNING or one of the listed end states. This set is isDone's set
     * with RUNNING added.
     */
    public boolean isRunnableState() {
        return applicationStatus != null && Arrays.asList(ApplicationState.COMPLETED, ApplicationState.FAILED, ApplicationState.TERMINATED, ApplicationState.INTERNAL_ERROR,
                ApplicationState.SKIPPED, ApplicationState.RUNNING, ApplicationState.DONE, ApplicationState.ERROR,ApplicationState.CANCELLED, ApplicationState.CANCELED, ApplicationState.STATE_UNSPECIFIED,
                ApplicationState.SUCCESS, ApplicationState.TIMEDOUT, ApplicationState.UNKNOWN).contains(applicationStatus.getApplicationState());
    }

    @Override
    public boolean cancel() {
        // Always reports that no cancellation took place.
        return false;
    }

    @Override
    public void waitForCompletion() throws InterruptedException {
        while (! isDone()) {
            // The loop tests the cached field first, so a null or stale field always leads to at
            // least one poll before exit.
            applicationStatus = getApplicationStatus();
            updateListeners(applicationStatus);
            // These fire on every poll spent in PENDING or RUNNING, not only on entry, and come in
            // addition to whatever updateListeners triggers.
            if(applicationStatus != null && ApplicationState.PENDING.equals(applicationStatus.getApplicationState())) {
                applicationProgressListener.onPending();
            }
            if(applicationStatus != null && ApplicationState.RUNNING.equals(applicationStatus.getApplicationState())) {
                applicationProgressListener.onRunning();
            }
            Thread.sleep(POLL_TIME * 1000L); //1000ms = 1sec
        }
        // Sends the last, terminal status once more after the loop. A listener that skips
        // unchanged states sees nothing new.
        updateListeners(applicationStatus);
    }

    @Override
    public void waitUntilRunning() throws InterruptedException {
        while (!isRunnableState()) {
            // Only the cached field is refreshed here; no listener is told while waiting.
            applicationStatus = getApplicationStatus();
            Thread.sleep(POLL_TIME * 1000L);
        }
    }
}
