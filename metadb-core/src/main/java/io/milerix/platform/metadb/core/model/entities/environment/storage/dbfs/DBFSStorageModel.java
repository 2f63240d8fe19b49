/*
 * The StorageModel subclass Jackson builds for storage_type "dbfs". Its connection object reuses
 * the model of a Databricks compute connection rather than a storage-specific one.
 */
package io.milerix.platform.metadb.core.model.entities.environment.storage.dbfs;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.PropertyNamingStrategy;
import com.fasterxml.jackson.databind.annotation.JsonNaming;

import io.milerix.platform.metadb.core.model.entities.environment.compute.databricks.DatabricksComputeConnectionModel;
import io.milerix.platform.metadb.core.model.entities.environment.storage.StorageModel;

/**
 * Storage of kind dbfs.
 */
@JsonNaming(PropertyNamingStrategy.SnakeCaseStrategy.class)
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
public class DBFSStorageModel extends StorageModel {
    /**
     * Serialized under connection using that compute model's own JSON mapping, so the connection
     * keys of a dbfs document follow whatever that class defines.
     */
    private DatabricksComputeConnectionModel connection;

    public DatabricksComputeConnectionModel getConnection() {
        return connection;
    }

    public void setConnection(DatabricksComputeConnectionModel connection) {
        this.connection = connection;
    }
}
