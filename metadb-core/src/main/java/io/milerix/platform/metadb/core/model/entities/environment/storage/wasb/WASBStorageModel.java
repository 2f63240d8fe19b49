/*
 * The StorageModel subclass Jackson builds for storage_type "wasb"; it adds one nested connection
 * object.
 */
package io.milerix.platform.metadb.core.model.entities.environment.storage.wasb;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.PropertyNamingStrategy;
import com.fasterxml.jackson.databind.annotation.JsonNaming;

import io.milerix.platform.metadb.core.model.entities.environment.storage.StorageModel;

/**
 * Storage of kind wasb.
 */
@JsonNaming(PropertyNamingStrategy.SnakeCaseStrategy.class)
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
public class WASBStorageModel extends StorageModel {
    /**
     * Typed as WASBConnectionModel, so the connection object of a wasb document is read with that
     * class's keys, and any other keys are skipped.
     */
    private WASBConnectionModel connection;

    public WASBConnectionModel getConnection() {
        return connection;
    }

    public void setConnection(WASBConnectionModel connection) {
        this.connection = connection;
    }
}
