// Stand-in for the Databricks REST client library (com.level11data.databricks), written from job-dispatcher-core's calls.
package com.level11data.databricks.client.entities.clusters;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.level11data.databricks.client.entities.JsonEntity;

/**
 * One init script of a cluster.
 */
public class InitScriptDTO extends JsonEntity {
    @JsonProperty("dbfs")
    public DbfsStorageInfoDTO DBFS;
}
