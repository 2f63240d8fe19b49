/*
 * One-shot timeout check for a cluster run. It asks the cluster for the run's status, and only
 * when the run is still PENDING does it cancel the run and raise the caller's shared flag. Runs in
 * any other state, or with no status, are left alone.
 */
package io.milerix.platform.job.dispatcher.core.util;

import io.milerix.platform.common.core.ApplicationState;
import io.milerix.platform.job.dispatcher.core.application.api.ApplicationRun;
import io.milerix.platform.job.dispatcher.core.application.api.ApplicationStatus;
import io.milerix.platform.job.dispatcher.core.context.RunTimeContext;

import java.util.concurrent.atomic.AtomicBoolean;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JobTimeoutMonitor implements Runnable {
    private static final Logger log = LoggerFactory.getLogger(JobTimeoutMonitor.class);
    private ApplicationRun applicationRun;
    private RunTimeContext runTimeContext;
    /**
     * The caller owns this flag. This class only ever moves it from false to true.
     */
    private AtomicBoolean isTimedOut;

    public JobTimeoutMonitor(RunTimeContext runTimeContext, ApplicationRun applicationRun, AtomicBoolean isTimedOut) {
        this.runTimeContext = runTimeContext;
        this.applicationRun = applicationRun;
        this.isTimedOut = isTimedOut;
    }

    @Override
    public void run() {
        ApplicationStatus applicationStatus = runTimeContext.cluster().getApplicationStatus(applicationRun);
        ApplicationState applicationState = applicationStatus != null? applicationStatus.getApplicationState():null;
        if(applicationState != null && applicationState.equals(ApplicationState.PENDING)) {
            log.info("Cancelling Cluster Job Due to Timeout: "+ applicationRun.getRunId());
            runTimeContext.cluster().cancel(applicationRun);
            // The flag is set after cancel returns, so if cancel throws, the flag stays false.
            isTimedOut.compareAndSet(false,true);
            log.info("Cluster Job is Cancelled: "+ applicationRun.getRunId());
        }
    }
}
