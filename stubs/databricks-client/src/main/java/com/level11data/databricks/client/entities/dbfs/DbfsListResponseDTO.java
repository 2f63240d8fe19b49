// Stand-in for the Databricks REST client library (com.level11data.databricks), written from job-dispatcher-core's calls.
package com.level11data.databricks.client.entities.dbfs;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.level11data.databricks.client.entities.JsonEntity;

/**
 * Reply of dbfs/list.
 */
public class DbfsListResponseDTO extends JsonEntity {
    @JsonProperty("files")
    public java.util.List<FileInfoDTO> Files = new java.util.ArrayList<>();
}
