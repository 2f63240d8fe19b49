// Stand-in for the Databricks REST client library (com.level11data.databricks), written from job-dispatcher-core's calls.
package com.level11data.databricks.client.entities.jobs;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.level11data.databricks.client.entities.JsonEntity;

/**
 * Request of jobs/run-now.
 */
public class RunNowRequestDTO extends JsonEntity {
    @JsonProperty("job_id")
    public long JobId;
}
