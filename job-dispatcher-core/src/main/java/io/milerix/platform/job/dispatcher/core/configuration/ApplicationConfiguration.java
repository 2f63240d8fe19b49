package io.milerix.platform.job.dispatcher.core.configuration;

import io.milerix.platform.common.core.EntityType;
import io.milerix.platform.job.dispatcher.core.application.api.ApplicationType;
import io.milerix.platform.job.dispatcher.core.datalake.api.DataLakeFactory;
import io.milerix.platform.job.dispatcher.core.datalake.api.FSAccessPoint;
import io.milerix.platform.job.dispatcher.core.storage.api.StorageFactory;

import java.util.Map;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * Sent to the job on the cluster (as base64 of its JSON): the environment template and the entity the job runs for,
 * and whether the application is batch or interactive.
 */
@Getter
@Setter
@ToString
public class ApplicationConfiguration {
    private EnvironmentTemplate environmentTemplate;
    private String entityId;
    private EntityType entityType;
    private ApplicationType applicationType;

    /**
     * The file system settings of the environment's storage, as the cluster reaches it.
     */
    public Map<String, String> fsConfig() {
        return DataLakeFactory.fsConfiguration(StorageFactory.getStorageConfiguration(environmentTemplate.getStorage()),
                FSAccessPoint.CLUSTER).fsConfigurationProperties();
    }
}
