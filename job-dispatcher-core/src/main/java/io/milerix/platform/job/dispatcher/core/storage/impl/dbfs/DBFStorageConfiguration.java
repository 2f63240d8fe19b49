/*
 * Wraps a DBFS storage model as a StorageConfiguration, passing the model unchanged to the base
 * class and adding nothing else.
 */
package io.milerix.platform.job.dispatcher.core.storage.impl.dbfs;

import io.milerix.platform.job.dispatcher.core.storage.api.StorageConfiguration;
import io.milerix.platform.metadb.core.model.entities.environment.storage.StorageModel;

public class DBFStorageConfiguration extends StorageConfiguration {
    public DBFStorageConfiguration(StorageModel storageConfigurationModel) {
        super(storageConfigurationModel);
    }
}
