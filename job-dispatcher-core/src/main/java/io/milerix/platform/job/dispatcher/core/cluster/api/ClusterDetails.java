package io.milerix.platform.job.dispatcher.core.cluster.api;

/**
 * Cluster details
 */
public interface ClusterDetails {
}
