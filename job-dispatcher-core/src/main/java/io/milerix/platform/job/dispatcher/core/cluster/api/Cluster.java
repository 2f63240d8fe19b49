package io.milerix.platform.job.dispatcher.core.cluster.api;

import io.milerix.platform.job.dispatcher.core.application.api.Application;
import io.milerix.platform.job.dispatcher.core.application.api.ApplicationRun;
import io.milerix.platform.job.dispatcher.core.application.api.ApplicationStatus;
import io.milerix.platform.metadb.core.model.entities.environment.cluster.ClusterStatus;
import io.milerix.platform.metadb.core.model.entities.environment.compute.ComputeType;

/**
 * Extends AutoCloseable, so implementations can be used in try-with-resources. ClusterFactory
 * picks the implementation from the configuration's compute type and launch strategy.
 */
public interface Cluster extends AutoCloseable {

    /**
     * Create cluster
     */
    ClusterDetails create();

    ClusterDetails update();

    /**
     * Get cluster configuration
     */
    ClusterConfiguration getClusterConfiguration();

    /**
     * Terminate cluster
     */
    void terminate();

    void terminateAsync();

    /**
     * Stop cluster
     */
    void stop();

    /**
     * Restart cluster
     */
    void restart();

    /**
     * Get the status of the cluster.
     *
     * @return current cluster status
     */
    ClusterStatus getStatus();

    ComputeType getComputeType();

    /**
     * Submit application to cluster
     *
     * @param application application to submit
     * @return the submitted run
     */
    ApplicationRun submit(Application application);

    ApplicationStatus getApplicationStatus(ApplicationRun applicationRun);

    ApplicationStatus monitor(ApplicationRun applicationRun);

    /**
     * Terminate application
     *
     * @param applicationRun run to kill
     * @return whether the application was killed
     */
    boolean killApplication(ApplicationRun applicationRun);

    /**
     * Cancel the application
     *
     * @param applicationRun run to cancel
     */
    void cancel(ApplicationRun applicationRun);

    /**
     * Upload application resources eg jars to cluster file system
     */
    void uploadResources();
}
