// Stand-in for the Databricks REST client library (com.level11data.databricks), written from job-dispatcher-core's calls.
package com.level11data.databricks.client.entities.jobs;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.level11data.databricks.client.entities.JsonEntity;

/**
 * Settings of a job (jobs/create).
 */
public class JobSettingsDTO extends JsonEntity {
    @JsonProperty("name")
    public String Name;
    @JsonProperty("spark_jar_task")
    public SparkJarTaskDTO SparkJarTask;
}
