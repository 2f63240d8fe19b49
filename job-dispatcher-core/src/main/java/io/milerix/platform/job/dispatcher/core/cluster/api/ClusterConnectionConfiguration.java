/*
 * Base for connection settings of one compute type; each subclass supplies its own build and
 * validate, and the compute type is fixed at construction and printed by the generated toString.
 */
package io.milerix.platform.job.dispatcher.core.cluster.api;

import io.milerix.platform.common.validation.ValidationContext;
import io.milerix.platform.metadb.core.model.entities.environment.compute.ComputeType;

import lombok.ToString;

@ToString
public abstract class ClusterConnectionConfiguration {
    private final ComputeType computeType;

    public ClusterConnectionConfiguration(ComputeType computeType) {
        this.computeType = computeType;
    }

    public abstract ClusterConnectionConfiguration build();

    public abstract ValidationContext validate();
}
