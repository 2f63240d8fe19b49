/*
 * Base for per-backend storage settings that wraps a storage model and fixes its storage type when
 * the object is constructed. The type is read once and kept in a final field.
 */
package io.milerix.platform.job.dispatcher.core.storage.api;

import io.milerix.platform.metadb.core.model.entities.environment.storage.StorageModel;
import io.milerix.platform.metadb.core.model.entities.environment.storage.StorageType;

/**
 * Abstract Storage Configurations.
 */
public abstract class StorageConfiguration {

    protected final StorageType storageType;

    protected final StorageModel storageModel;

    protected StorageConfiguration(StorageModel storageModel) {
        this.storageModel = storageModel;
        // The type is copied at construction, so later changes to the model's type are not
        // reflected in getStorageType. A null model throws NullPointerException here.
        this.storageType = storageModel.getStorageType();
    }

    public StorageType getStorageType() {
        return storageType;
    }

    public StorageModel getStorageModel() {
        return storageModel;
    }
}
