// Stand-in for the Databricks REST client library (com.level11data.databricks), written from job-dispatcher-core's calls.
package com.level11data.databricks.client.entities.dbfs;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.level11data.databricks.client.entities.JsonEntity;

/**
 * Reply of dbfs/read: bytes_read and the base64 data.
 */
public class ReadResponseDTO extends JsonEntity {
    @JsonProperty("bytes_read")
    public long BytesRead;
    @JsonProperty("data")
    public String data;
}
