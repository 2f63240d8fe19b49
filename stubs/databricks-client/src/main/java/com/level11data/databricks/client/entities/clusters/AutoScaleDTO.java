// Stand-in for the Databricks REST client library (com.level11data.databricks), written from job-dispatcher-core's calls.
package com.level11data.databricks.client.entities.clusters;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.level11data.databricks.client.entities.JsonEntity;

/**
 * Autoscale bounds of a cluster.
 */
public class AutoScaleDTO extends JsonEntity {
    @JsonProperty("min_workers")
    public Integer MinWorkers;
    @JsonProperty("max_workers")
    public Integer MaxWorkers;
}
