/*
 * Wraps an ADLS Gen2 storage configuration as a DataLake. The constructor builds one
 * ADLSGen2FSConfiguration and keeps it, and fsConfiguration() returns that same object. fs() turns
 * it into a Hadoop Configuration and a base path for a new ADLSGen2FS. When an Engine is supplied,
 * fs() also merges in the Hadoop configuration of that engine's Spark session.
 */
package io.milerix.platform.job.dispatcher.core.datalake.impl.adlsg2;

import io.milerix.platform.job.dispatcher.core.datalake.api.DataLake;
import io.milerix.platform.job.dispatcher.core.datalake.api.FSAccessPoint;
import io.milerix.platform.job.dispatcher.core.execution.api.Engine;
import io.milerix.platform.job.dispatcher.core.fs.api.FSConfiguration;
import io.milerix.platform.job.dispatcher.core.fs.api.IWFS;
import io.milerix.platform.job.dispatcher.core.fs.impl.adlsg2.ADLSGen2FS;
import io.milerix.platform.job.dispatcher.core.fs.impl.adlsg2.ADLSGen2FSConfiguration;
import io.milerix.platform.job.dispatcher.core.storage.api.StorageConfiguration;
import io.milerix.platform.job.dispatcher.core.storage.impl.adlsg2.ADLSGen2StorageConfiguration;

import org.apache.hadoop.conf.Configuration;

public class ADLSGen2DataLake implements DataLake {
    private final ADLSGen2FSConfiguration adlsGen2FSConfiguration;
    private final ADLSGen2StorageConfiguration adlsGen2StorageConfiguration;
    private final Engine engine;

    /**
     * The argument must be an ADLSGen2StorageConfiguration, otherwise the cast throws
     * ClassCastException. With no engine, fs() uses only the settings derived from storage.
     */
    public ADLSGen2DataLake(StorageConfiguration storageConfiguration) {
        this.adlsGen2StorageConfiguration = (ADLSGen2StorageConfiguration) storageConfiguration;
        this.adlsGen2FSConfiguration = new ADLSGen2FSConfiguration(this.adlsGen2StorageConfiguration);
        this.engine = null;
    }

    public ADLSGen2DataLake(StorageConfiguration storageConfiguration, Engine engine) {
        this.adlsGen2StorageConfiguration = (ADLSGen2StorageConfiguration) storageConfiguration;
        // Unlike the one-argument constructor, this one builds the FS configuration with
        // FSAccessPoint.CLUSTER.
        this.adlsGen2FSConfiguration = new ADLSGen2FSConfiguration(this.adlsGen2StorageConfiguration, FSAccessPoint.CLUSTER);
        this.engine = engine;
    }

    @Override
    public IWFS fs() {
        Configuration conf = adlsGen2FSConfiguration.hdfsConfiguration();
        if(engine != null){
            // Hadoop's addResource makes the engine's properties override non-final ones already
            // in conf. It changes the object that hdfsConfiguration() returned.
            conf.addResource(engine.iwSparkSessionInstance().hdfsConfiguration());
        }
        return new ADLSGen2FS(conf, adlsGen2FSConfiguration.storageBasePath());
    }

    @Override
    public FSConfiguration fsConfiguration() {
        return adlsGen2FSConfiguration;
    }
}
