// Stand-in for the Databricks REST client library (com.level11data.databricks), written from job-dispatcher-core's calls.
package com.level11data.databricks.client.entities.jobs;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.level11data.databricks.client.entities.JsonEntity;

/**
 * A Spark JAR task.
 */
public class SparkJarTaskDTO extends JsonEntity {
    @JsonProperty("main_class_name")
    public String MainClassName;
    @JsonProperty("parameters")
    public String[] Parameters;
}
