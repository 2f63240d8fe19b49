/*
 * Builds a StorageConfiguration for GCS storage and, while constructing, fills in missing settings
 * on the model's connection object in place, so the caller's model sees the changes. It first
 * takes the service credentials path from the environment's Hive metastore when none is set, then
 * asks the connection to load client credentials and service credentials data when those are
 * absent.
 */
package io.milerix.platform.job.dispatcher.core.storage.impl.gcs;

import io.milerix.platform.job.dispatcher.core.storage.api.StorageConfiguration;
import io.milerix.platform.metadb.core.model.entities.environment.EnvironmentModel;
import io.milerix.platform.metadb.core.model.entities.environment.metastore.hive.HiveMetastoreModel;
import io.milerix.platform.metadb.core.model.entities.environment.storage.StorageModel;
import io.milerix.platform.metadb.core.model.entities.environment.storage.gcs.GCSConnectionModel;
import io.milerix.platform.metadb.core.model.entities.environment.storage.gcs.GCSStorageModel;
import io.milerix.platform.metadb.core.repository.EnvironmentRepository;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GCStorageConfiguration extends StorageConfiguration {
    private static final Logger log = LoggerFactory.getLogger(GCStorageConfiguration.class);
    public GCStorageConfiguration(StorageModel storageConfigurationModel) {
        super(storageConfigurationModel);
        // The casts require a GCSStorageModel whose connection is a GCSConnectionModel; any other
        // type throws ClassCastException here.
        GCSStorageModel storageModel = (GCSStorageModel) storageConfigurationModel;
        GCSConnectionModel connection = (GCSConnectionModel) storageModel.getConnection();

        if (connection.getEnvironmentServiceCredentialsPath() == null) {
            // The environment is found by the hex string of the model's environment id, and its
            // metastore must be a HiveMetastoreModel for the cast below to succeed.
            EnvironmentModel environment = EnvironmentRepository.findOne(storageConfigurationModel.getEnvironmentId().toHexString());
            log.info("Updating gcs storage service credential file path from the environment");
            connection.setEnvironmentServiceCredentialsPath(((HiveMetastoreModel) environment.getMetastoreModel()).getConfigurationModel().getServiceCredentialsPath());
        }
        // Fills in client credentials when none are set
        if(connection.getPrivateKey() == null && connection.getClientEmail() == null && connection.getPrivateKeyId() == null) {
            // Reached only when private key, client email and private key id are all null; if any
            // one of them is set, none are reloaded.
            log.info("Updating client credentials");
            connection.updateAuthenticationConfigurations();
        }
        // Fills in service credentials data when missing
        if (connection.getServiceCredentialsData() == null) {
            log.info("Updating service credentials data");
            connection.updateServiceCredentialsData();
        }
    }
}
