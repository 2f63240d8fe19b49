/*
 * Builds Hadoop settings for Google Cloud Storage from one of two sources. One is a GCS storage
 * model's connection. The other is a Dataproc cluster's connection plus its runtime's staging
 * bucket. Each constructor copies the credentials, scheme and bucket into fields once. After that,
 * fsConfigurationProperties writes the service-account credentials and connector classes into a
 * property map, hdfsConfiguration turns that map into a Hadoop Configuration, and storageBasePath
 * combines the bucket with the scheme. The project id is exposed only through its getter and is
 * never written into the properties.
 */
package io.milerix.platform.job.dispatcher.core.fs.impl.gcs;

import io.milerix.platform.job.dispatcher.commons.configuration.IWConfiguration;
import io.milerix.platform.job.dispatcher.core.cluster.api.ClusterConfiguration;
import io.milerix.platform.job.dispatcher.core.cluster.impl.dataproc.DataprocClusterConfiguration;
import io.milerix.platform.job.dispatcher.core.datalake.api.FSAccessPoint;
import io.milerix.platform.job.dispatcher.core.datalake.utils.DataLakeUtils;
import io.milerix.platform.job.dispatcher.core.fs.api.FSConfiguration;
import io.milerix.platform.job.dispatcher.core.storage.api.StorageConfiguration;
import io.milerix.platform.metadb.core.model.entities.environment.compute.ComputeEngineModel;
import io.milerix.platform.metadb.core.model.entities.environment.compute.dataproc.DataprocComputeConfigurationModel;
import io.milerix.platform.metadb.core.model.entities.environment.compute.dataproc.DataprocComputeConnectionModel;
import io.milerix.platform.metadb.core.model.entities.environment.compute.dataproc.DataprocComputeEngineModel;
import io.milerix.platform.metadb.core.model.entities.environment.compute.dataproc.DataprocInteractiveComputeEngineModel;
import io.milerix.platform.metadb.core.model.entities.environment.compute.dataproc.DataprocRuntimeModel;
import io.milerix.platform.metadb.core.model.entities.environment.storage.gcs.GCSConnectionModel;
import io.milerix.platform.metadb.core.model.entities.environment.storage.gcs.GCSStorageModel;

import org.apache.hadoop.conf.Configuration;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GCSFSConfiguration extends FSConfiguration {
    private static final Logger log = LoggerFactory.getLogger(GCSFSConfiguration.class);

    /**
     * These six fields are set only by the setProperties overloads called from the constructors,
     * and none of them changes afterwards.
     */
    private String projectId;
    private String privateKey;
    private String privateKeyId;
    private String clientEmail;
    private String scheme;
    private String storageBucket;

    public GCSFSConfiguration(StorageConfiguration storageConfiguration) {
        super(storageConfiguration);
        // The storage model must be a GCSStorageModel, or the cast throws ClassCastException.
        setProperties(((GCSStorageModel) this.storageConfiguration.getStorageModel()).getConnection());
    }

    public GCSFSConfiguration(StorageConfiguration storageConfiguration, FSAccessPoint accessPoint) {
        super(storageConfiguration, accessPoint);
        setProperties(((GCSStorageModel) this.storageConfiguration.getStorageModel()).getConnection());
    }

    public GCSFSConfiguration(ClusterConfiguration clusterConfiguration) {
        super(clusterConfiguration);
        // The cluster configuration must be a DataprocClusterConfiguration. Any engine model that
        // is not a DataprocComputeEngineModel is treated as a
        // DataprocInteractiveComputeEngineModel, so a third type fails with ClassCastException.
        ComputeEngineModel computeEngineModel = ((DataprocClusterConfiguration) clusterConfiguration).getDataprocComputeEngineModel();
        DataprocComputeConfigurationModel computeConfigurationModel;
        if (computeEngineModel instanceof DataprocComputeEngineModel) {
            computeConfigurationModel = ((DataprocComputeEngineModel) computeEngineModel).getConfigurationModel();
        } else {
            computeConfigurationModel = ((DataprocInteractiveComputeEngineModel) computeEngineModel).getConfigurationModel();
        }
        setProperties(computeConfigurationModel.getConnection(), computeConfigurationModel.getRuntime());
    }

    private void setProperties(GCSConnectionModel connectionModel) {
        this.projectId = connectionModel.getProjectId();
        this.privateKey = connectionModel.getPrivateKey();
        this.privateKeyId = connectionModel.getPrivateKeyId();
        this.clientEmail = connectionModel.getClientEmail();
        this.scheme = connectionModel.getScheme();
        this.storageBucket = connectionModel.getStorageBucket();
    }

    private void setProperties(DataprocComputeConnectionModel connectionModel, DataprocRuntimeModel runtimeModel) {
        this.projectId = connectionModel.getProjectId();
        this.privateKey = connectionModel.getPrivateKey();
        this.privateKeyId = connectionModel.getPrivateKeyId();
        this.clientEmail = connectionModel.getClientEmail();
        this.scheme = "gs://";
        this.storageBucket = runtimeModel.getStagingBucket();
    }

    @Override
    public String storageBasePath() {
        // The result comes from DataLakeUtils.addSchemeIfNotPresent, applied to the bucket and the
        // scheme captured at construction.
        return DataLakeUtils.addSchemeIfNotPresent(this.storageBucket, this.scheme);
    }

    @Override
    public Configuration hdfsConfiguration() {
        Configuration conf = new Configuration();
        // Credential fields may be null, for example when the connection lacks a key id. Such
        // entries are skipped with a warning instead of being set.
        fsConfigurationProperties().forEach((key, value) -> {
            if (value != null) {
                conf.set(key, value);
            } else {
                log.warn("{} key value is null", key);
            }
        });
        return conf;
    }

    @Override
    public IWConfiguration fsConfigurationProperties() {
        IWConfiguration configuration = new IWConfiguration();
        // The gs AbstractFileSystem mapping is always overwritten with the connector class, unlike
        // fs.gs.impl just below, which keeps any value already present in Hadoop's loaded
        // defaults.
        configuration.put("fs.AbstractFileSystem.gs.impl", "com.google.cloud.hadoop.fs.gcs.GoogleHadoopFS");
        // The implementation the Hadoop settings name for gs, else the GCS connector's.
        configuration.put("fs.gs.impl", new Configuration().get("fs.gs.impl", "com.google.cloud.hadoop.fs.gcs.GoogleHadoopFileSystem"));
        // This flag turns on service-account authentication. The next three lines supply the key,
        // key id and email that it uses.
        configuration.put("google.cloud.auth.service.account.enable", "true");
        configuration.put("fs.gs.auth.service.account.private.key", this.privateKey);
        configuration.put("fs.gs.auth.service.account.private.key.id", this.privateKeyId);
        configuration.put("fs.gs.auth.service.account.email", this.clientEmail);
        // Disabling the cache makes FileSystem.get build a new gs instance, so each one uses the
        // credentials set here instead of a cached instance's.
        configuration.put("fs.gs.impl.disable.cache", "true");
        return configuration;
    }

    public String getProjectId() {
        return projectId;
    }

    public String getPrivateKey() {
        return privateKey;
    }

    public String getPrivateKeyId() {
        return privateKeyId;
    }

    public String getClientEmail() {
        return clientEmail;
    }

    public String getScheme() {
        return scheme;
    }

    public String getStorageBucket() {
        return storageBucket;
    }
}
