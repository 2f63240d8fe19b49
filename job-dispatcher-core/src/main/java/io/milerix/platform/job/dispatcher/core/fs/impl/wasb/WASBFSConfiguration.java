/*
 * Derives the Azure blob base URL and the Hadoop settings from a WASB storage model. It keeps no
 * fields of its own: each call re-reads the connection through the parent's storageConfiguration,
 * so both methods reflect the model at call time. hdfsConfiguration is the property map copied
 * into a new Hadoop Configuration.
 */
package io.milerix.platform.job.dispatcher.core.fs.impl.wasb;

import io.milerix.platform.job.dispatcher.commons.configuration.IWConfiguration;
import io.milerix.platform.job.dispatcher.commons.util.Constants;
import io.milerix.platform.job.dispatcher.core.datalake.api.FSAccessPoint;
import io.milerix.platform.job.dispatcher.core.fs.api.FSConfiguration;
import io.milerix.platform.job.dispatcher.core.storage.api.StorageConfiguration;
import io.milerix.platform.metadb.core.model.entities.environment.storage.wasb.WASBConnectionModel;
import io.milerix.platform.metadb.core.model.entities.environment.storage.wasb.WASBStorageModel;

import org.apache.hadoop.conf.Configuration;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WASBFSConfiguration extends FSConfiguration {

  private static final Logger log = LoggerFactory.getLogger(WASBFSConfiguration.class);

  public WASBFSConfiguration(StorageConfiguration storageConfiguration) {
    super(storageConfiguration);
  }

  public WASBFSConfiguration(StorageConfiguration storageConfiguration, FSAccessPoint accessPoint) {
    super(storageConfiguration, accessPoint);
  }

  @Override
  public String storageBasePath() {
    WASBConnectionModel connectionModel = ((WASBStorageModel)storageConfiguration.getStorageModel()).getConnection();
    return String.format("%s%s@%s/", connectionModel.getScheme(), connectionModel.getContainerName(),
        Constants.getAzureBlobSuffix(connectionModel.getStorageAccountName(),
            storageConfiguration.getStorageModel().getSupportGovCloud()));
  }

  @Override
  public Configuration hdfsConfiguration() {
    Configuration conf = new Configuration();
    // Null values are logged and skipped because Hadoop's Configuration.set rejects them.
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

    // Local runs register both wasb and wasbs, since the base path may use either scheme (keeping an implementation
    // the Hadoop settings name).
    if(isFSAccessOnLocal()) {
      //Fix for local run
      configuration.put("fs.AbstractFileSystem.wasb.impl","org.apache.hadoop.fs.azure.Wasb");
      // Keeps any implementation already set in the default Hadoop resources and falls back to the
      // native Azure class only when none is set.
      configuration.put("fs.wasb.impl", new Configuration().get("fs.wasb.impl", "org.apache.hadoop.fs.azure.NativeAzureFileSystem"));
      configuration.put("fs.AbstractFileSystem.wasbs.impl","org.apache.hadoop.fs.azure.Wasbs");
      configuration.put("fs.wasbs.impl", new Configuration().get("fs.wasbs.impl", "org.apache.hadoop.fs.azure.NativeAzureFileSystem$Secure"));
    }

    WASBConnectionModel connectionModel = ((WASBStorageModel)storageConfiguration.getStorageModel()).getConnection();
    // The property name is built from the same account name and gov-cloud flag that
    // storageBasePath passes to Constants, so the key is registered under the matching account.
    configuration.put(Constants.getAzureBlobAccountKeyProperty(connectionModel.getStorageAccountName(),
        storageConfiguration.getStorageModel().getSupportGovCloud()),
        connectionModel.getAccountKey());
    // Both schemes bypass the FileSystem cache, so each lookup picks up this account key.
    configuration.put("fs.wasb.impl.disable.cache", "true");
    configuration.put("fs.wasbs.impl.disable.cache", "true");
    return configuration;
  }
}
