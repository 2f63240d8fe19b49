/*
 * Gives access to an ADLS Gen1 store as a DataLake. It is built from an ADLS Gen1 storage
 * configuration and, optionally, an engine. Each fs() call builds a Hadoop configuration from the
 * FS configuration, adds the engine's HDFS configuration when an engine is set, and returns a new
 * ADLSGen1FS rooted at the storage base path.
 */
package io.milerix.platform.job.dispatcher.core.datalake.impl.adlsg1;

import io.milerix.platform.job.dispatcher.core.datalake.api.DataLake;
import io.milerix.platform.job.dispatcher.core.datalake.api.FSAccessPoint;
import io.milerix.platform.job.dispatcher.core.execution.api.Engine;
import io.milerix.platform.job.dispatcher.core.fs.api.FSConfiguration;
import io.milerix.platform.job.dispatcher.core.fs.api.IWFS;
import io.milerix.platform.job.dispatcher.core.fs.impl.adlsg1.ADLSGen1FS;
import io.milerix.platform.job.dispatcher.core.fs.impl.adlsg1.ADLSGen1FSConfiguration;
import io.milerix.platform.job.dispatcher.core.storage.api.StorageConfiguration;
import io.milerix.platform.job.dispatcher.core.storage.impl.adlsg1.ADLSGen1StorageConfiguration;

import org.apache.hadoop.conf.Configuration;

public class ADLSGen1DataLake implements DataLake {

    /**
     * Built once in the constructor and returned as-is by fsConfiguration(). fs() reads its Hadoop
     * configuration and base path.
     */
    private final ADLSGen1FSConfiguration adlsGen1FSConfiguration;
    private final ADLSGen1StorageConfiguration adlsGen1StorageConfiguration;
    private final Engine engine;

    /**
     * Without an engine, fs() uses only the storage-derived settings. The cast throws
     * ClassCastException if the configuration is not ADLS Gen1.
     */
    public ADLSGen1DataLake(StorageConfiguration storageConfiguration) {
        this.adlsGen1StorageConfiguration = (ADLSGen1StorageConfiguration) storageConfiguration;
        this.adlsGen1FSConfiguration = new ADLSGen1FSConfiguration(adlsGen1StorageConfiguration);
        this.engine = null;
    }

    /**
     * Builds the FS configuration for the CLUSTER access point, for use with the given engine.
     */
    public ADLSGen1DataLake(StorageConfiguration storageConfiguration, Engine engine) {
        this.adlsGen1StorageConfiguration = (ADLSGen1StorageConfiguration) storageConfiguration;
        this.adlsGen1FSConfiguration = new ADLSGen1FSConfiguration(adlsGen1StorageConfiguration, FSAccessPoint.CLUSTER);
        this.engine = engine;
    }

    @Override
    public IWFS fs() {
        Configuration conf = adlsGen1FSConfiguration.hdfsConfiguration();
        // Hadoop's addResource layers the engine configuration after the storage-derived one, so
        // non-final keys set by the engine override matching keys.
        if (engine != null) {
            // Pickup the configuration of the cluster engine
            conf.addResource(engine.iwSparkSessionInstance().hdfsConfiguration());
        }
        // A new ADLSGen1FS is made on every call, so each returned instance must be closed by
        // whoever holds it.
        return new ADLSGen1FS(conf, adlsGen1FSConfiguration.storageBasePath());
    }

    @Override
    public FSConfiguration fsConfiguration() {
        return adlsGen1FSConfiguration;
    }
}
