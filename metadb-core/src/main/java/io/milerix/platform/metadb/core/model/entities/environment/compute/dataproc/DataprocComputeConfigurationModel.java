/*
 * Joins the Dataproc connection, held as connection, with the cluster settings, held as runtime.
 * Both the job and interactive Dataproc engine models hold one. Either part may be null, and a
 * null part is omitted on write.
 */
package io.milerix.platform.metadb.core.model.entities.environment.compute.dataproc;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.PropertyNamingStrategy;
import com.fasterxml.jackson.databind.annotation.JsonNaming;

/**
 * Connection and runtime of a Dataproc compute.
 */
@JsonNaming(PropertyNamingStrategy.SnakeCaseStrategy.class)
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
public class DataprocComputeConfigurationModel {
    private DataprocComputeConnectionModel connection;
    private DataprocRuntimeModel runtime;

    public DataprocComputeConnectionModel getConnection() {
        return connection;
    }

    public void setConnection(DataprocComputeConnectionModel connection) {
        this.connection = connection;
    }

    public DataprocRuntimeModel getRuntime() {
        return runtime;
    }

    public void setRuntime(DataprocRuntimeModel runtime) {
        this.runtime = runtime;
    }
}
