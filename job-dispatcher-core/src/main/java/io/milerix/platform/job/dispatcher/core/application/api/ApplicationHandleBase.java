/*
 * Shared state for application handles: one built-in progress listener, two listener lists for
 * job-level and application-level subscribers, and the runtime context used to reach the cluster.
 * The lists are plain ArrayLists, so subclasses must guard access themselves.
 * BatchApplicationHandle does this by synchronizing on each list.
 */
package io.milerix.platform.job.dispatcher.core.application.api;

import io.milerix.platform.job.dispatcher.client.api.JobProgressListener;
import io.milerix.platform.job.dispatcher.client.api.JobStatus;
import io.milerix.platform.job.dispatcher.core.context.RunTimeContext;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class ApplicationHandleBase implements ApplicationHandle {

    private static final Logger log = LoggerFactory.getLogger(ApplicationHandleBase.class);
    /**
     * Held apart from the lists, so a subclass must add it to applicationProgressListeners itself
     * if it should get status pushes.
     */
    protected final ApplicationProgressListener applicationProgressListener;
    protected final List<JobProgressListener<JobStatus>> jobProgressListeners;
    protected final List<ApplicationProgressListener> applicationProgressListeners;
    protected final RunTimeContext runTimeContext;

    public ApplicationHandleBase(ApplicationProgressListener applicationProgressListener,
                                 RunTimeContext runTimeContext) {
        this.jobProgressListeners = new ArrayList<>();
        this.applicationProgressListeners = new ArrayList<>();
        this.applicationProgressListener = applicationProgressListener;
        this.runTimeContext = runTimeContext;
    }
}
