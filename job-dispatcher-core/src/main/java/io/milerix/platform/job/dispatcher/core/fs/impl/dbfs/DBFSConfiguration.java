/*
 * Supplies Hadoop settings for DBFS. The base path is fixed, and the only property disables the
 * DBFS file-system cache. hdfsConfiguration copies the non-null entries of
 * fsConfigurationProperties into a new Hadoop Configuration. None of the three constructors adds
 * state beyond what it passes to FSConfiguration, so the storage-based and cluster-based instances
 * produce identical settings.
 */
package io.milerix.platform.job.dispatcher.core.fs.impl.dbfs;

import io.milerix.platform.job.dispatcher.commons.configuration.IWConfiguration;
import io.milerix.platform.job.dispatcher.core.cluster.api.ClusterConfiguration;
import io.milerix.platform.job.dispatcher.core.datalake.api.FSAccessPoint;
import io.milerix.platform.job.dispatcher.core.fs.api.FSConfiguration;
import io.milerix.platform.job.dispatcher.core.storage.api.StorageConfiguration;

import org.apache.hadoop.conf.Configuration;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DBFSConfiguration extends FSConfiguration {
    private static final Logger log = LoggerFactory.getLogger(DBFSConfiguration.class);

    public DBFSConfiguration(StorageConfiguration storageConfiguration) {
        super(storageConfiguration);
    }

    public DBFSConfiguration(StorageConfiguration storageConfiguration, FSAccessPoint accessPoint) {
        super(storageConfiguration, accessPoint);
    }

    public DBFSConfiguration(ClusterConfiguration clusterConfiguration) {
        super(clusterConfiguration);
    }

    @Override
    public String storageBasePath() {
        // This root is constant and does not depend on the storage or cluster configuration.
        return "dbfs:///";
    }

    @Override
    public Configuration hdfsConfiguration() {
        Configuration conf = new Configuration();
        // The map built here only ever holds one non-null value, so the null branch exists to
        // match the other configurations and never fires here.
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
        // Disabling the cache makes FileSystem.get return a new dbfs instance rather than a shared
        // cached one.
        configuration.put("fs.dbfs.impl.disable.cache", "true");
        return configuration;
    }
}
