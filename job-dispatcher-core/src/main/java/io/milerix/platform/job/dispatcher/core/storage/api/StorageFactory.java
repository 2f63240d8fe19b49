/*
 * Maps a storage model to the concrete configuration subclass for its storage type, passing the
 * model through to that subclass's constructor. Each of the six supported types gets a new
 * instance on every call, and nothing is cached. Any other type fails with an IWException that
 * names the type.
 */
package io.milerix.platform.job.dispatcher.core.storage.api;

import io.milerix.platform.common.exception.IWException;
import io.milerix.platform.job.dispatcher.core.storage.impl.adlsg1.ADLSGen1StorageConfiguration;
import io.milerix.platform.job.dispatcher.core.storage.impl.adlsg2.ADLSGen2StorageConfiguration;
import io.milerix.platform.job.dispatcher.core.storage.impl.dbfs.DBFStorageConfiguration;
import io.milerix.platform.job.dispatcher.core.storage.impl.gcs.GCStorageConfiguration;
import io.milerix.platform.job.dispatcher.core.storage.impl.s3.S3StorageConfiguration;
import io.milerix.platform.job.dispatcher.core.storage.impl.wasb.WASBStorageConfiguration;
import io.milerix.platform.metadb.core.model.entities.environment.storage.StorageModel;

/**
 * Creates the relevant Storage Configurations.
 */
public class StorageFactory {

    /**
     * Selects the subclass with a switch on the model's storage type. For example, a model whose
     * type is s3 yields a new S3StorageConfiguration wrapping that same model. A null model, or a
     * null type, throws NullPointerException before any branch is reached.
     */
    public static StorageConfiguration getStorageConfiguration(StorageModel storageModel) {
        switch (storageModel.getStorageType()) {
            case dbfs:
                return new DBFStorageConfiguration(storageModel);
            case adls_gen1:
                return new ADLSGen1StorageConfiguration(storageModel);
            case adls_gen2:
                return new ADLSGen2StorageConfiguration(storageModel);
            case gcs:
                return new GCStorageConfiguration(storageModel);
            case s3:
                return new S3StorageConfiguration(storageModel);
            case wasb:
                return new WASBStorageConfiguration(storageModel);
            // Reached for any enum constant not listed above. The exception message includes the
            // constant's name.
            default:
                throw new IWException(String.format("Unsupported storage type: %s", storageModel.getStorageType().name()));
        }
    }
}
