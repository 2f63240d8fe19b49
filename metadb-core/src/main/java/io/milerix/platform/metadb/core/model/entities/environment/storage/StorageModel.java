/*
 * Root of the environment storage hierarchy: Jackson reads storage_type and builds the matching
 * subclass, and each subclass adds its own connection object. The common part is the owning
 * environment's id, the storage kind and a gov-cloud flag. Output carries storage_type only
 * through the storageType field, so that field must be set before writing or the result cannot be
 * read back.
 */
package io.milerix.platform.metadb.core.model.entities.environment.storage;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.fasterxml.jackson.databind.PropertyNamingStrategy;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonNaming;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;

import io.milerix.platform.metadb.core.model.entities.environment.storage.adls.gen1.ADLSGen1StorageModel;
import io.milerix.platform.metadb.core.model.entities.environment.storage.adls.gen2.ADLSGen2StorageModel;
import io.milerix.platform.metadb.core.model.entities.environment.storage.dbfs.DBFSStorageModel;
import io.milerix.platform.metadb.core.model.entities.environment.storage.gcs.GCSStorageModel;
import io.milerix.platform.metadb.core.model.entities.environment.storage.s3.S3StorageModel;
import io.milerix.platform.metadb.core.model.entities.environment.storage.wasb.WASBStorageModel;
import io.milerix.platform.metadb.core.repository.ExtendedJson;

import org.bson.types.ObjectId;

/**
 * The storage of an environment (collection environment_storage). storage_type picks the subclass.
 */
@JsonNaming(PropertyNamingStrategy.SnakeCaseStrategy.class)
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, include = JsonTypeInfo.As.EXISTING_PROPERTY, property = "storage_type", visible = true)
@JsonSubTypes({
        // The six names match the six StorageType constants one for one. Reading "storage_type":
        // "adls_gen2" builds an ADLSGen2StorageModel and, through the visible type id, also stores
        // StorageType.adls_gen2.
        @JsonSubTypes.Type(value = ADLSGen1StorageModel.class, name = "adls_gen1"),
        @JsonSubTypes.Type(value = ADLSGen2StorageModel.class, name = "adls_gen2"),
        @JsonSubTypes.Type(value = DBFSStorageModel.class, name = "dbfs"),
        @JsonSubTypes.Type(value = GCSStorageModel.class, name = "gcs"),
        @JsonSubTypes.Type(value = S3StorageModel.class, name = "s3"),
        @JsonSubTypes.Type(value = WASBStorageModel.class, name = "wasb")
})
public abstract class StorageModel {
    // Stored as a BSON ObjectId. The ExtendedJson serializer and deserializer handle its JSON form
    // instead of Jackson's default bean handling.
    @JsonSerialize(using = ExtendedJson.ObjectIdSerializer.class)
    @JsonDeserialize(using = ExtendedJson.ObjectIdDeserializer.class)
    private ObjectId environmentId;
    private StorageType storageType;
    // A nullable Boolean, so absent and false are different states, and a null value is left out
    // of output.
    private Boolean supportGovCloud;

    public ObjectId getEnvironmentId() {
        return environmentId;
    }

    public void setEnvironmentId(ObjectId environmentId) {
        this.environmentId = environmentId;
    }

    public StorageType getStorageType() {
        return storageType;
    }

    public void setStorageType(StorageType storageType) {
        this.storageType = storageType;
    }

    public Boolean getSupportGovCloud() {
        return supportGovCloud;
    }

    public void setSupportGovCloud(Boolean supportGovCloud) {
        this.supportGovCloud = supportGovCloud;
    }
}
