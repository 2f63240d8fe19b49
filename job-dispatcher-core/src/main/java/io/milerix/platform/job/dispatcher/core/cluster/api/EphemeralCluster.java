/*
 * Base for temporary clusters that keeps the configuration for subclasses and rejects stop,
 * leaving the other Cluster operations to subclasses.
 */
package io.milerix.platform.job.dispatcher.core.cluster.api;

/**
 * Ephemeral (temporary) cluster; stopping is not supported.
 */
public abstract class EphemeralCluster implements Cluster {

    protected final ClusterConfiguration clusterConfiguration;

    public EphemeralCluster(ClusterConfiguration clusterConfiguration) {
        this.clusterConfiguration = clusterConfiguration;
    }

    @Override
    public void stop() {
        throw new UnsupportedOperationException("Unsupported operation: stop");
    }
}
