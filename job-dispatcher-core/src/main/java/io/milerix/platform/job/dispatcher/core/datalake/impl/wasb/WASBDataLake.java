/*
 * Wraps WASB storage as a DataLake. The constructor derives one WASBFSConfiguration, which
 * fsConfiguration() returns as is. fs() turns it into a Hadoop Configuration and a base path for a
 * new WASBFS. When an Engine was supplied, fs() first merges in the Hadoop configuration of that
 * engine's Spark session.
 */
package io.milerix.platform.job.dispatcher.core.datalake.impl.wasb;

import io.milerix.platform.job.dispatcher.core.datalake.api.DataLake;
import io.milerix.platform.job.dispatcher.core.datalake.api.FSAccessPoint;
import io.milerix.platform.job.dispatcher.core.execution.api.Engine;
import io.milerix.platform.job.dispatcher.core.fs.api.FSConfiguration;
import io.milerix.platform.job.dispatcher.core.fs.api.IWFS;
import io.milerix.platform.job.dispatcher.core.fs.impl.wasb.WASBFS;
import io.milerix.platform.job.dispatcher.core.fs.impl.wasb.WASBFSConfiguration;
import io.milerix.platform.job.dispatcher.core.storage.api.StorageConfiguration;
import io.milerix.platform.job.dispatcher.core.storage.impl.wasb.WASBStorageConfiguration;

import org.apache.hadoop.conf.Configuration;

public class WASBDataLake implements DataLake {
    private final WASBStorageConfiguration wasbStorageConfiguration;
    private final WASBFSConfiguration wasbFSConfiguration;
    private final Engine engine;

    public WASBDataLake(StorageConfiguration storageConfiguration) {
        // The argument must be a WASBStorageConfiguration, otherwise the cast throws
        // ClassCastException.
        this.wasbStorageConfiguration = (WASBStorageConfiguration) storageConfiguration;
        this.wasbFSConfiguration = new WASBFSConfiguration(this.wasbStorageConfiguration);
        this.engine = null;
    }

    public WASBDataLake(StorageConfiguration storageConfiguration, Engine engine) {
        this.wasbStorageConfiguration = (WASBStorageConfiguration) storageConfiguration;
        // Unlike the storage-only constructor, this one builds the FS configuration with
        // FSAccessPoint.CLUSTER.
        this.wasbFSConfiguration = new WASBFSConfiguration(this.wasbStorageConfiguration, FSAccessPoint.CLUSTER);
        this.engine = engine;
    }

    @Override
    public IWFS fs() {
        Configuration conf = wasbFSConfiguration.hdfsConfiguration();
        if(engine != null){
            // With addResource, engine properties override non-final ones already in conf. The
            // returned configuration object is changed in place.
            conf.addResource(engine.iwSparkSessionInstance().hdfsConfiguration());
        }
        return new WASBFS(conf, wasbFSConfiguration.storageBasePath());
    }

    @Override
    public FSConfiguration fsConfiguration() {
        return wasbFSConfiguration;
    }
}
