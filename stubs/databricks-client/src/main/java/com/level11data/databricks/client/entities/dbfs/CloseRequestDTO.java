// Stand-in for the Databricks REST client library (com.level11data.databricks), written from job-dispatcher-core's calls.
package com.level11data.databricks.client.entities.dbfs;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.level11data.databricks.client.entities.JsonEntity;

/**
 * Request of dbfs/close.
 */
public class CloseRequestDTO extends JsonEntity {
    @JsonProperty("handle")
    public long Handle;
}
