/*
 * The StorageModel subclass Jackson builds for storage_type "gcs"; it adds one nested
 * GCSConnectionModel.
 */
package io.milerix.platform.metadb.core.model.entities.environment.storage.gcs;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.PropertyNamingStrategy;
import com.fasterxml.jackson.databind.annotation.JsonNaming;

import io.milerix.platform.metadb.core.model.entities.environment.storage.StorageModel;

/**
 * Storage of kind gcs.
 */
@JsonNaming(PropertyNamingStrategy.SnakeCaseStrategy.class)
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
public class GCSStorageModel extends StorageModel {
    /**
     * Stored under connection. Deserializing does not run updateAuthenticationConfigurations, so
     * the credentials come only from the JSON until that method is called on this object.
     */
    private GCSConnectionModel connection;

    public GCSConnectionModel getConnection() {
        return connection;
    }

    public void setConnection(GCSConnectionModel connection) {
        this.connection = connection;
    }
}
