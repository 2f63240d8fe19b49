/*
 * The StorageModel subclass Jackson builds for storage_type "s3"; it adds one nested connection
 * object.
 */
package io.milerix.platform.metadb.core.model.entities.environment.storage.s3;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.PropertyNamingStrategy;
import com.fasterxml.jackson.databind.annotation.JsonNaming;

import io.milerix.platform.metadb.core.model.entities.environment.storage.StorageModel;

/**
 * Storage of kind s3.
 */
@JsonNaming(PropertyNamingStrategy.SnakeCaseStrategy.class)
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
public class S3StorageModel extends StorageModel {
    /**
     * Read and written under connection. When it is null, the document holds only the common
     * storage fields.
     */
    private S3ConnectionModel connection;

    public S3ConnectionModel getConnection() {
        return connection;
    }

    public void setConnection(S3ConnectionModel connection) {
        this.connection = connection;
    }
}
