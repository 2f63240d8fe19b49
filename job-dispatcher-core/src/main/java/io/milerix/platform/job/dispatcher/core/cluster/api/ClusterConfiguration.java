/*
 * Holds the settings every cluster type shares: connection settings, compute type, launch strategy
 * and an optional id of an existing cluster to reuse.
 */
package io.milerix.platform.job.dispatcher.core.cluster.api;

import io.milerix.platform.common.validation.ValidationContext;
import io.milerix.platform.metadb.core.model.entities.environment.compute.ComputeType;
import io.milerix.platform.metadb.core.model.entities.environment.compute.LaunchStrategy;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public abstract class ClusterConfiguration {

    protected ClusterConnectionConfiguration clusterConnectionConfiguration;
    protected String existingClusterId;
    private ComputeType computeType;
    protected LaunchStrategy launchStrategy;

    public ClusterConfiguration(ComputeType computeType) {
        this.computeType = computeType;
    }

    public abstract ClusterConfiguration build();

    public ValidationContext validate() {
        // The base check records nothing and returns a fresh, empty context.
        return new ValidationContext();
    }

    /**
     * A null or empty id means a new cluster is needed; any non-empty id, even one made of spaces,
     * counts as existing.
     */
    public boolean isNewCluster() {
        return this.existingClusterId == null || this.existingClusterId.isEmpty();
    }
}
