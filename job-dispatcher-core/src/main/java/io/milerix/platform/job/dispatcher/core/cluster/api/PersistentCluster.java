package io.milerix.platform.job.dispatcher.core.cluster.api;

import io.milerix.platform.metadb.core.model.entities.environment.cluster.ClusterStatus;
import io.milerix.platform.metadb.core.model.entities.environment.cluster.IWClusterStatus;

/**
 * PersistentCluster is a Plug point of job dispatcher framework.
 */
public abstract class PersistentCluster implements Cluster {

    /**
     * Set once at construction and shared with subclasses.
     */
    protected final ClusterConfiguration clusterConfiguration;

    /**
     * Creates a new {@link io.milerix.platform.job.dispatcher.core.cluster.api.PersistentCluster} for a given
     * {@link io.milerix.platform.job.dispatcher.core.cluster.api.ClusterConfiguration}.
     * @param clusterConfiguration cluster configuration
     */
    public PersistentCluster(ClusterConfiguration clusterConfiguration) {
        this.clusterConfiguration = clusterConfiguration;
    }

    /**
     * Sync cluster state
     */
    public abstract void syncClusterState();

    /**
     * Stop a running interactive cluster service
     */
    public abstract void stopInteractiveService();

    /**
     * Sync cluster metadata
     */
    public void syncMetadata() {
        // The defaults below throw UnsupportedOperationException, so callers may use these methods
        // only on subclasses that override them.
        throw new UnsupportedOperationException("Unsupported operation: sync metadata");
    }

    /**
     * Check cluster is running or not
     */
    public boolean isClusterRunning() {
        throw new UnsupportedOperationException("Unsupported operation: is cluster running");
    }

    /**
     * Overrides the Cluster contract with the same throwing default.
     */
    @Override
    public ClusterStatus getStatus() {
        throw new UnsupportedOperationException("Unsupported operation: get status");
    }

    public IWClusterStatus getIWStatus() {
        throw new UnsupportedOperationException("Unsupported operation: get iw status");
    }
}
