/*
 * The StorageModel subclass Jackson builds for storage_type "adls_gen2"; its connection uses the
 * Gen2 connection type.
 */
package io.milerix.platform.metadb.core.model.entities.environment.storage.adls.gen2;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.PropertyNamingStrategy;
import com.fasterxml.jackson.databind.annotation.JsonNaming;

import io.milerix.platform.metadb.core.model.entities.environment.storage.StorageModel;

/**
 * Storage of kind adls_gen2.
 */
@JsonNaming(PropertyNamingStrategy.SnakeCaseStrategy.class)
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
public class ADLSGen2StorageModel extends StorageModel {
    /**
     * Typed as ADLSGen2ConnectionModel, so a nested file_system key is kept here, whereas the Gen1
     * storage model would skip it.
     */
    private ADLSGen2ConnectionModel connection;

    public ADLSGen2ConnectionModel getConnection() {
        return connection;
    }

    public void setConnection(ADLSGen2ConnectionModel connection) {
        this.connection = connection;
    }
}
