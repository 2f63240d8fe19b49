/*
 * Wraps a WASB storage model as a StorageConfiguration; construction only forwards the model to
 * the base class.
 */
package io.milerix.platform.job.dispatcher.core.storage.impl.wasb;

import io.milerix.platform.job.dispatcher.core.storage.api.StorageConfiguration;
import io.milerix.platform.metadb.core.model.entities.environment.storage.StorageModel;

public class WASBStorageConfiguration extends StorageConfiguration {
    public WASBStorageConfiguration(StorageModel storageModel) {
        super(storageModel);
    }
}
