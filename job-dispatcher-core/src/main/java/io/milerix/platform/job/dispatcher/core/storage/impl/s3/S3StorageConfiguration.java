/*
 * Builds a StorageConfiguration for S3 storage and leaves plain-text access and secret keys on the
 * model's S3 connection. Unless the connection is already marked as having credentials set, the
 * keys come from the connection itself when overridden, or else from the environment's Hive
 * metastore configuration. They are then decrypted and written back onto the same connection
 * object.
 */
package io.milerix.platform.job.dispatcher.core.storage.impl.s3;

import io.milerix.platform.common.encryption.EncryptionUtil;
import io.milerix.platform.job.dispatcher.core.storage.api.StorageConfiguration;
import io.milerix.platform.metadb.core.model.entities.environment.EnvironmentModel;
import io.milerix.platform.metadb.core.model.entities.environment.metastore.hive.HiveMetastoreConfigurationModel;
import io.milerix.platform.metadb.core.model.entities.environment.metastore.hive.HiveMetastoreModel;
import io.milerix.platform.metadb.core.model.entities.environment.storage.StorageModel;
import io.milerix.platform.metadb.core.model.entities.environment.storage.s3.S3ConnectionModel;
import io.milerix.platform.metadb.core.model.entities.environment.storage.s3.S3StorageModel;
import io.milerix.platform.metadb.core.repository.EnvironmentRepository;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class S3StorageConfiguration extends StorageConfiguration {
    private static final Logger log = LoggerFactory.getLogger(S3StorageConfiguration.class);

    public S3StorageConfiguration(StorageModel storageConfigurationModel) {
        super(storageConfigurationModel);
        S3StorageModel storageModel = (S3StorageModel) storageConfigurationModel;
        S3ConnectionModel connectionModel = (S3ConnectionModel) storageModel.getConnection();
        // The isCredentialSet flag limits this block to one run per connection model, so a second
        // construction over the same model does not decrypt keys that are already decrypted.
        if (!connectionModel.getIsCredentialSet()) {
            log.info("Updating S3 access credentials for the storage");
            if (!connectionModel.getIsCredentialOverridden()) {
                // The environment is found by the model's environment id; a metastore that is not
                // a HiveMetastoreModel fails the cast.
                EnvironmentModel environment = EnvironmentRepository.findOne(storageConfigurationModel.getEnvironmentId().toHexString());
                HiveMetastoreConfigurationModel configuration = ((HiveMetastoreModel) environment.getMetastoreModel()).getConfigurationModel();
                connectionModel.setAccessKey(configuration.getAccessKey());
                connectionModel.setSecretKey(configuration.getSecretKey());
            }
            // Both branches reach here, so keys from either source are treated as encrypted and
            // replaced with their decrypted form.
            connectionModel.setAccessKey(EncryptionUtil.decryptPassword(connectionModel.getAccessKey()));
            connectionModel.setSecretKey(EncryptionUtil.decryptPassword(connectionModel.getSecretKey()));
            connectionModel.setIsCredentialSet(true);
        }
    }
}
