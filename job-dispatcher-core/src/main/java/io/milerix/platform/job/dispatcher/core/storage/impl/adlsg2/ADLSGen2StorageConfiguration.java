/*
 * Wraps an ADLS Gen2 storage model as a StorageConfiguration; the constructor only hands the model
 * to the base class.
 */
package io.milerix.platform.job.dispatcher.core.storage.impl.adlsg2;

import io.milerix.platform.job.dispatcher.core.storage.api.StorageConfiguration;
import io.milerix.platform.metadb.core.model.entities.environment.storage.StorageModel;

public class ADLSGen2StorageConfiguration extends StorageConfiguration {
    public ADLSGen2StorageConfiguration(StorageModel storageModel) {
        super(storageModel);
    }
}
