/*
 * Carries the lower and upper task-node counts of an autoscaling EMR cluster as min_task_nodes and
 * max_task_nodes in snake_case JSON, and omits either one when it is null.
 */
package io.milerix.platform.metadb.core.model.entities.environment.compute.emr;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.PropertyNamingStrategy;
import com.fasterxml.jackson.databind.annotation.JsonNaming;

/**
 * Task node bounds of an autoscaling EMR cluster.
 */
@JsonNaming(PropertyNamingStrategy.SnakeCaseStrategy.class)
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
public class TaskNodeAutoScaleModel {
    /**
     * Nothing here compares the two bounds, so a pair such as 5 and 2 is stored and written back
     * as given.
     */
    private Integer minTaskNodes;
    private Integer maxTaskNodes;

    public Integer getMinTaskNodes() {
        return minTaskNodes;
    }

    public void setMinTaskNodes(Integer minTaskNodes) {
        this.minTaskNodes = minTaskNodes;
    }

    public Integer getMaxTaskNodes() {
        return maxTaskNodes;
    }

    public void setMaxTaskNodes(Integer maxTaskNodes) {
        this.maxTaskNodes = maxTaskNodes;
    }
}
