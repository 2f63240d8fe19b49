// Stand-in for the Databricks REST client library (com.level11data.databricks), written from job-dispatcher-core's calls.
package com.level11data.databricks.client.entities.jobs;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.level11data.databricks.client.entities.JsonEntity;

/**
 * Reply of jobs/run-now.
 */
public class RunNowResponseDTO extends JsonEntity {
    @JsonProperty("run_id")
    public long RunId;
}
