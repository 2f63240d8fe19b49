/*
 * Holds the lower and upper worker node counts for autoscaling, shared by the Databricks, Dataproc
 * and EMR runtime models. The two Integers are stored as given: nothing here checks that min is at
 * most max or that either is positive. A null bound is omitted from JSON.
 */
package io.milerix.platform.metadb.core.model.entities.environment.compute.emr;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.PropertyNamingStrategy;
import com.fasterxml.jackson.databind.annotation.JsonNaming;

/**
 * Worker node bounds of an autoscaling cluster.
 */
@JsonNaming(PropertyNamingStrategy.SnakeCaseStrategy.class)
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
public class AutoScaleModel {
    private Integer minWorkerNodes;
    private Integer maxWorkerNodes;

    public Integer getMinWorkerNodes() {
        return minWorkerNodes;
    }

    public void setMinWorkerNodes(Integer minWorkerNodes) {
        this.minWorkerNodes = minWorkerNodes;
    }

    public Integer getMaxWorkerNodes() {
        return maxWorkerNodes;
    }

    public void setMaxWorkerNodes(Integer maxWorkerNodes) {
        this.maxWorkerNodes = maxWorkerNodes;
    }
}
