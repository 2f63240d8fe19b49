/*
 * Exposes DBFS as a DataLake, built from either a DBFS storage configuration or a cluster
 * configuration. Each constructor derives one DBFSConfiguration, which fsConfiguration() returns
 * unchanged. fs() turns it into a Hadoop Configuration for a new DBFS. That DBFS is built from the
 * configuration alone and gets no storage base path.
 */
package io.milerix.platform.job.dispatcher.core.datalake.impl.databricks;

import io.milerix.platform.job.dispatcher.core.cluster.api.ClusterConfiguration;
import io.milerix.platform.job.dispatcher.core.datalake.api.DataLake;
import io.milerix.platform.job.dispatcher.core.datalake.api.FSAccessPoint;
import io.milerix.platform.job.dispatcher.core.execution.api.Engine;
import io.milerix.platform.job.dispatcher.core.fs.api.FSConfiguration;
import io.milerix.platform.job.dispatcher.core.fs.api.IWFS;
import io.milerix.platform.job.dispatcher.core.fs.impl.dbfs.DBFS;
import io.milerix.platform.job.dispatcher.core.fs.impl.dbfs.DBFSConfiguration;
import io.milerix.platform.job.dispatcher.core.storage.api.StorageConfiguration;
import io.milerix.platform.job.dispatcher.core.storage.impl.dbfs.DBFStorageConfiguration;

import org.apache.hadoop.conf.Configuration;

public class DatabricksDataLake implements DataLake {
    private final DBFSConfiguration dbfsConfiguration;
    private DBFStorageConfiguration dbfsStorageConfiguration;
    private ClusterConfiguration clusterConfiguration;
    private final Engine engine;

    public DatabricksDataLake(StorageConfiguration storageConfiguration) {
        // Any StorageConfiguration that is not a DBFStorageConfiguration fails this cast with
        // ClassCastException.
        this.dbfsStorageConfiguration = (DBFStorageConfiguration) storageConfiguration;
        this.dbfsConfiguration = new DBFSConfiguration(this.dbfsStorageConfiguration);
        this.engine = null;
    }

    /**
     * This constructor leaves dbfsStorageConfiguration null and sets no engine. fs() then uses
     * only what DBFSConfiguration derives from the cluster.
     */
    public DatabricksDataLake(ClusterConfiguration clusterConfiguration){
        this.clusterConfiguration = clusterConfiguration;
        this.dbfsConfiguration = new DBFSConfiguration(clusterConfiguration);
        this.engine = null;
    }

    public DatabricksDataLake(StorageConfiguration storageConfiguration, Engine engine) {
        this.dbfsStorageConfiguration = (DBFStorageConfiguration) storageConfiguration;
        // The engine-backed path uses FSAccessPoint.CLUSTER and keeps the engine, so fs() can
        // merge in its Spark session's Hadoop settings.
        this.dbfsConfiguration = new DBFSConfiguration(this.dbfsStorageConfiguration, FSAccessPoint.CLUSTER);
        this.engine = engine;
    }

    /**
     * If a datalake has engine assigned, the engine's hdfsConfiguration gets added as a resource
     * to the original FS config.
     */

    @Override
    public IWFS fs() {
        Configuration conf = dbfsConfiguration.hdfsConfiguration();
        if(engine != null){
            // Through addResource, engine properties override non-final ones in conf. The returned
            // configuration object is changed in place.
            conf.addResource(engine.iwSparkSessionInstance().hdfsConfiguration());
        }
        return new DBFS(conf);
    }

    @Override
    public FSConfiguration fsConfiguration() {
        return this.dbfsConfiguration;
    }
}
