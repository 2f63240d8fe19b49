/*
 * Contract for tracking a submitted application. Callers query its state or full status, register
 * job-level or application-level listeners, push a status to them, block until it runs or
 * finishes, or cancel it.
 */
package io.milerix.platform.job.dispatcher.core.application.api;

import io.milerix.platform.common.core.ApplicationState;
import io.milerix.platform.job.dispatcher.client.api.JobProgressListener;
import io.milerix.platform.job.dispatcher.client.api.JobStatus;

public interface ApplicationHandle {

    public ApplicationState getApplicationState();

    public ApplicationStatus getApplicationStatus();

    public void addListener(JobProgressListener<JobStatus> listener);

    public void addListener(ApplicationProgressListener listener);

    public void updateListeners(ApplicationStatus jobStatus);

    public void waitForCompletion() throws InterruptedException;

    public boolean cancel();

    public boolean isDone();

    public void waitUntilRunning() throws  InterruptedException;
}
