// Stand-in for the Databricks REST client library (com.level11data.databricks), written from job-dispatcher-core's calls.
package com.level11data.databricks.client.entities.jobs;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.level11data.databricks.client.entities.JsonEntity;

/**
 * Reply of jobs/runs/get-output.
 */
public class JobRunOutputDTO extends JsonEntity {
    @JsonProperty("metadata")
    public RunDTO Metadata;
    @JsonProperty("error")
    public String Error;
}
