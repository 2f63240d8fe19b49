// Stand-in for the Databricks REST client library (com.level11data.databricks), written from job-dispatcher-core's calls.
package com.level11data.databricks.client.entities.dbfs;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.level11data.databricks.client.entities.JsonEntity;

/**
 * Request of dbfs/put; Contents is the base64 data of the file.
 */
public class PutRequestDTO extends JsonEntity {
    @JsonProperty("path")
    public String Path;
    @JsonProperty("contents")
    public String Contents;
    @JsonProperty("overwrite")
    public boolean Overwrite;
}
