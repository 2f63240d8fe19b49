// Stand-in for the Databricks REST client library (com.level11data.databricks), written from job-dispatcher-core's calls.
package com.level11data.databricks.client.entities.jobs;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.level11data.databricks.client.entities.JsonEntity;

/**
 * The cluster a run ran on.
 */
public class ClusterInstanceDTO extends JsonEntity {
    @JsonProperty("cluster_id")
    public String ClusterId;
}
