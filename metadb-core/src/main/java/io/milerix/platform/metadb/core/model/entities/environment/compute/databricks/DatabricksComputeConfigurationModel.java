/*
 * Pairs the connection details of a Databricks workspace with the cluster settings to run there,
 * written in JSON as connection and runtime. Both the job and interactive Databricks engine models
 * hold one. Either part may be null; a null part is omitted on write, and unknown keys are ignored
 * on read.
 */
package io.milerix.platform.metadb.core.model.entities.environment.compute.databricks;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.PropertyNamingStrategy;
import com.fasterxml.jackson.databind.annotation.JsonNaming;

/**
 * Connection and runtime of a Databricks compute.
 */
@JsonNaming(PropertyNamingStrategy.SnakeCaseStrategy.class)
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
public class DatabricksComputeConfigurationModel {
    private DatabricksComputeConnectionModel connection;
    private DatabricksRuntimeModel runtime;

    public DatabricksComputeConnectionModel getConnection() {
        return connection;
    }

    public void setConnection(DatabricksComputeConnectionModel connection) {
        this.connection = connection;
    }

    public DatabricksRuntimeModel getRuntime() {
        return runtime;
    }

    public void setRuntime(DatabricksRuntimeModel runtime) {
        this.runtime = runtime;
    }
}
