// Stand-in for the Databricks REST client library (com.level11data.databricks), written from job-dispatcher-core's calls.
package com.level11data.databricks.client.entities.jobs;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.level11data.databricks.client.entities.JsonEntity;

/**
 * Request of jobs/runs/submit.
 */
public class RunsSubmitRequestDTO extends JsonEntity {
    /**
     * Databricks runs/submit also takes notebook_task, spark_python_task and timeout_seconds,
     * which are not mapped here.
     */
    @JsonProperty("run_name")
    public String RunName;
    @JsonProperty("existing_cluster_id")
    public String ExistingClusterId;
    @JsonProperty("new_cluster")
    public com.level11data.databricks.client.entities.clusters.ClusterInfoDTO NewCluster;
    @JsonProperty("libraries")
    public com.level11data.databricks.client.entities.libraries.LibraryDTO[] Libraries;
    @JsonProperty("spark_jar_task")
    public SparkJarTaskDTO SparkJarTask;
}
