package io.milerix.platform.job.dispatcher.core.configuration;

import io.milerix.platform.job.dispatcher.commons.configuration.IWConfiguration;
import io.milerix.platform.metadb.core.model.entities.environment.Platform;
import io.milerix.platform.metadb.core.model.entities.environment.compute.ComputeEngineModel;
import io.milerix.platform.metadb.core.model.entities.environment.metastore.MetastoreModel;
import io.milerix.platform.metadb.core.model.entities.environment.storage.StorageModel;

import lombok.Getter;
import lombok.Setter;

/**
 * What a job needs of its environment on the cluster: the compute, the storage, the metastore, the platform and the
 * user's engine settings. It travels inside the application configuration.
 */
@Getter
@Setter
public class EnvironmentTemplate {
    private ComputeEngineModel cluster;
    private StorageModel storage;
    private MetastoreModel metastoreModel;
    private Platform platform;
    private IWConfiguration userEngineConfiguration;
}
