/*
 * Turns S3 connection details into Hadoop file system settings. The details come either from an S3
 * storage model or from the connection and runtime models of an EMR compute engine. Each
 * constructor first lets the parent record its source and access point, then fills in the bucket,
 * the two keys and the URL scheme. The scheme chosen there drives the rest: storageBasePath
 * prefixes it to the bucket, and fsConfigurationProperties switches on it to pick the fs.s3a,
 * fs.s3n or fs.s3 property names for the keys. hdfsConfiguration copies those properties into a
 * fresh Hadoop Configuration.
 */
package io.milerix.platform.job.dispatcher.core.fs.impl.s3;

import io.milerix.platform.common.exception.IWException;
import io.milerix.platform.job.dispatcher.commons.configuration.IWConfiguration;
import io.milerix.platform.job.dispatcher.core.cluster.api.ClusterConfiguration;
import io.milerix.platform.job.dispatcher.core.cluster.impl.emr.EMRClusterConfiguration;
import io.milerix.platform.job.dispatcher.core.datalake.api.FSAccessPoint;
import io.milerix.platform.job.dispatcher.core.datalake.utils.DataLakeUtils;
import io.milerix.platform.job.dispatcher.core.fs.api.FSConfiguration;
import io.milerix.platform.job.dispatcher.core.storage.api.StorageConfiguration;
import io.milerix.platform.metadb.core.model.entities.environment.compute.ComputeEngineModel;
import io.milerix.platform.metadb.core.model.entities.environment.compute.emr.EMRComputeConfigurationModel;
import io.milerix.platform.metadb.core.model.entities.environment.compute.emr.EMRComputeConnectionModel;
import io.milerix.platform.metadb.core.model.entities.environment.compute.emr.EMRComputeEngineModel;
import io.milerix.platform.metadb.core.model.entities.environment.compute.emr.EMRInteractiveComputeEngineModel;
import io.milerix.platform.metadb.core.model.entities.environment.compute.emr.EMRRuntimeModel;
import io.milerix.platform.metadb.core.model.entities.environment.storage.s3.S3ConnectionModel;
import io.milerix.platform.metadb.core.model.entities.environment.storage.s3.S3StorageModel;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class S3FSConfiguration extends FSConfiguration {

  private static final Logger log = LoggerFactory.getLogger(S3FSConfiguration.class);
  /**
   * Set once by a setProperties overload: from a storage model it is the connection's bucket, and
   * from a cluster it is the runtime's staging bucket.
   */
  private String storageBucket;
  private String accessKey;
  private String secretKey;
  private String scheme;

  public S3FSConfiguration(StorageConfiguration storageConfiguration) {
    super(storageConfiguration);
    // The cast assumes the storage model is an S3StorageModel; any other model type fails here
    // with ClassCastException.
    setProperties(((S3StorageModel)storageConfiguration.getStorageModel()).getConnection());
  }

  public S3FSConfiguration(StorageConfiguration storageConfiguration, FSAccessPoint accessPoint) {
    super(storageConfiguration, accessPoint);
    setProperties(((S3StorageModel)storageConfiguration.getStorageModel()).getConnection());
  }

  public S3FSConfiguration(ClusterConfiguration clusterConfiguration) {
    super(clusterConfiguration);
    EMRComputeConfigurationModel computeConfigurationModel;
    ComputeEngineModel computeEngineModel = ((EMRClusterConfiguration)clusterConfiguration).getEmrComputeEngineModel();
    // Requires an EMRClusterConfiguration, and any engine model that is not an
    // EMRComputeEngineModel is cast to EMRInteractiveComputeEngineModel, so a third engine type
    // fails with ClassCastException.
    if(computeEngineModel instanceof EMRComputeEngineModel) {
      computeConfigurationModel = ((EMRComputeEngineModel)computeEngineModel).getConfigurationModel();
    } else {
      computeConfigurationModel = ((EMRInteractiveComputeEngineModel)computeEngineModel).getConfigurationModel();
    }
    setProperties(computeConfigurationModel.getConnection(), computeConfigurationModel.getRuntime());
  }

  public S3FSConfiguration(ClusterConfiguration clusterConfiguration, FSAccessPoint fsAccessPoint) {
    super(clusterConfiguration, fsAccessPoint);
    EMRComputeConfigurationModel computeConfigurationModel;
    // Same engine selection as the one-argument cluster constructor; the only difference is that
    // the access point is passed to the parent.
    ComputeEngineModel computeEngineModel = ((EMRClusterConfiguration)clusterConfiguration).getEmrComputeEngineModel();
    if(computeEngineModel instanceof EMRComputeEngineModel) {
      computeConfigurationModel = ((EMRComputeEngineModel)computeEngineModel).getConfigurationModel();
    } else {
      computeConfigurationModel = ((EMRInteractiveComputeEngineModel)computeEngineModel).getConfigurationModel();
    }
    setProperties(computeConfigurationModel.getConnection(), computeConfigurationModel.getRuntime());
  }

  private void setProperties(S3ConnectionModel s3ConnectionModel) {
    this.accessKey = s3ConnectionModel.getAccessKey();
    this.secretKey = s3ConnectionModel.getSecretKey();
    this.storageBucket = s3ConnectionModel.getBucketName();

    if(isFSAccessOnLocal()) {
      this.scheme = "s3a://";
    } else {
      this.scheme = s3ConnectionModel.getScheme();
    }
  }

  private void setProperties(EMRComputeConnectionModel connectionModel, EMRRuntimeModel runtimeModel) {
    this.accessKey = connectionModel.getAccessKey();
    this.secretKey = connectionModel.getSecretKey();
    this.storageBucket = runtimeModel.getStagingBucketName();

    if(isFSAccessOnLocal()) {
      this.scheme = "s3a://";
    } else {
      this.scheme = "s3://";
    }
  }

  @Override
  public String storageBasePath() {
    String basePath = DataLakeUtils.addSchemeIfNotPresent(storageBucket, scheme);
    log.info("Base path: {}", basePath);
    return basePath;
  }

  @Override
  public org.apache.hadoop.conf.Configuration hdfsConfiguration() {
    org.apache.hadoop.conf.Configuration conf = new org.apache.hadoop.conf.Configuration();
    // Every call builds a new Configuration from a freshly computed property map, so changes to it
    // do not reach other callers. Null values, such as keys a connection model did not carry, are
    // skipped with a warning because Hadoop's Configuration.set rejects null values.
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
    // A null scheme makes this String switch throw NullPointerException instead of reaching the
    // default branch.
    switch (scheme) {
      case "s3a://":
        if (isFSAccessOnLocal()) {
          //Fix for local run: the implementation the Hadoop settings name for s3a (core-default.xml: S3AFileSystem)
          configuration.put("fs.s3a.impl", new org.apache.hadoop.conf.Configuration().get("fs.s3a.impl", "org.apache.hadoop.fs.s3a.S3AFileSystem"));
          // Connection pool and thread sizes are raised only for local runs.
          configuration.put("fs.s3a.connection.maximum", "512");
          configuration.put("fs.s3a.threads.max", "500");
          configuration.put("fs.s3a.threads.core", "500");
        }
        configuration.put("fs.s3a.access.key", accessKey);
        configuration.put("fs.s3a.secret.key", secretKey);
        // Disabling the file system cache makes each FileSystem lookup build a new instance with
        // these keys, instead of reusing one cached for the same scheme and bucket with other
        // credentials.
        configuration.put("fs.s3a.impl.disable.cache", "true");
        break;

      case "s3n://":
        //Fix for local run
        if (isFSAccessOnLocal()) {
          configuration.put("fs.s3n.impl", "org.apache.hadoop.fs.s3native.NativeS3FileSystem");
        }
        configuration.put("fs.s3n.awsAccessKeyId", accessKey);
        configuration.put("fs.s3n.awsSecretAccessKey", secretKey);
        configuration.put("fs.s3n.impl.disable.cache", "true");
        break;

      case "s3://":
        if (isFSAccessOnLocal()) {
          //Fix for local run
          configuration.put("fs.s3.impl", "org.apache.hadoop.fs.s3.S3FileSystem");
        }
        configuration.put("fs.s3.awsAccessKeyId", accessKey);
        configuration.put("fs.s3.awsSecretAccessKey", secretKey);
        configuration.put("fs.s3.impl.disable.cache", "true");
        break;

      default:
        throw new IWException(String.format("Unsupported scheme: %s", scheme));
    }
    return configuration;
  }

  public String getStorageBucket() {
    return storageBucket;
  }

  public String getAccessKey() {
    return accessKey;
  }

  public String getSecretKey() {
    return secretKey;
  }

  public String getScheme() {
    return scheme;
  }
}
