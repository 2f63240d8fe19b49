// Stand-in for the Databricks REST client library (com.level11data.databricks), written from job-dispatcher-core's calls.
package com.level11data.databricks.client.entities.jobs;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.level11data.databricks.client.entities.JsonEntity;

/**
 * A job run (jobs/runs/get; the metadata of jobs/runs/get-output; the run of jobs/runs/cancel).
 */
public class RunDTO extends JsonEntity {
    @JsonProperty("run_id")
    public long RunId;
    @JsonProperty("state")
    public RunStateDTO State;
    @JsonProperty("cluster_instance")
    public ClusterInstanceDTO ClusterInstance;
    @JsonProperty("start_time")
    public long StartTime;
    @JsonProperty("setup_duration")
    public long SetupDuration;
    @JsonProperty("execution_duration")
    public long ExecutionDuration;
    @JsonProperty("cleanup_duration")
    public long CleanupDuration;
    @JsonProperty("trigger")
    public String TriggerType;
}
