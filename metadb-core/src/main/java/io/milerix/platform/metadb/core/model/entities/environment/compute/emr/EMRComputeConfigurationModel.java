/*
 * Joins the EMR connection (credentials and region) with the EMR cluster settings, written as
 * connection and runtime. Both the job and interactive EMR engine models hold one. A null part is
 * left out when written, and unknown keys are ignored when read.
 */
package io.milerix.platform.metadb.core.model.entities.environment.compute.emr;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.PropertyNamingStrategy;
import com.fasterxml.jackson.databind.annotation.JsonNaming;

/**
 * Connection and runtime of an EMR compute.
 */
@JsonNaming(PropertyNamingStrategy.SnakeCaseStrategy.class)
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
public class EMRComputeConfigurationModel {
    private EMRComputeConnectionModel connection;
    private EMRRuntimeModel runtime;

    public EMRComputeConnectionModel getConnection() {
        return connection;
    }

    public void setConnection(EMRComputeConnectionModel connection) {
        this.connection = connection;
    }

    public EMRRuntimeModel getRuntime() {
        return runtime;
    }

    public void setRuntime(EMRRuntimeModel runtime) {
        this.runtime = runtime;
    }
}
