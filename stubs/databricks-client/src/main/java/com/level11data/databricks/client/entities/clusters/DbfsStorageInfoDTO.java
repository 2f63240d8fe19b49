// Stand-in for the Databricks REST client library (com.level11data.databricks), written from job-dispatcher-core's calls.
package com.level11data.databricks.client.entities.clusters;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.level11data.databricks.client.entities.JsonEntity;

/**
 * A DBFS location.
 */
public class DbfsStorageInfoDTO extends JsonEntity {
    @JsonProperty("destination")
    public String Destination;
}
