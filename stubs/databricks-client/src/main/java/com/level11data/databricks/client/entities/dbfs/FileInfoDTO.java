// Stand-in for the Databricks REST client library (com.level11data.databricks), written from job-dispatcher-core's calls.
package com.level11data.databricks.client.entities.dbfs;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.level11data.databricks.client.entities.JsonEntity;

/**
 * Status of a DBFS path (dbfs/get-status, an entry of dbfs/list).
 */
public class FileInfoDTO extends JsonEntity {
    @JsonProperty("path")
    public String Path;
    @JsonProperty("is_dir")
    public boolean IsDir;
    @JsonProperty("file_size")
    public long FileSize;
}
