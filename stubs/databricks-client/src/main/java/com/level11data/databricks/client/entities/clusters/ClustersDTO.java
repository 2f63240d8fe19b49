// Stand-in for the Databricks REST client library (com.level11data.databricks), written from job-dispatcher-core's calls.
package com.level11data.databricks.client.entities.clusters;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.level11data.databricks.client.entities.JsonEntity;

/**
 * Reply of clusters/list.
 */
public class ClustersDTO extends JsonEntity {
    @JsonProperty("clusters")
    public java.util.List<ClusterInfoDTO> Clusters = new java.util.ArrayList<>();
}
