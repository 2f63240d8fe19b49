/*
 * The StorageModel subclass Jackson builds for storage_type "adls_gen1"; it adds one nested
 * connection object.
 */
package io.milerix.platform.metadb.core.model.entities.environment.storage.adls.gen1;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.PropertyNamingStrategy;
import com.fasterxml.jackson.databind.annotation.JsonNaming;

import io.milerix.platform.metadb.core.model.entities.environment.storage.StorageModel;

/**
 * Storage of kind adls_gen1.
 */
@JsonNaming(PropertyNamingStrategy.SnakeCaseStrategy.class)
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
public class ADLSGen1StorageModel extends StorageModel {
    /**
     * Read and written under the key connection. As an ADLSGen1ConnectionModel it has no place for
     * Gen2's file_system, so its ignoreUnknown setting drops that key on input.
     */
    private ADLSGen1ConnectionModel connection;

    public ADLSGen1ConnectionModel getConnection() {
        return connection;
    }

    public void setConnection(ADLSGen1ConnectionModel connection) {
        this.connection = connection;
    }
}
