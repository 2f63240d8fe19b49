/*
 * Wraps Google Cloud Storage as a DataLake, built from either a GCS storage configuration or a
 * cluster configuration. Every constructor derives one GCSFSConfiguration, which fsConfiguration()
 * returns as is. fs() turns it into a Hadoop Configuration and a base path for a new GCSFS. Only
 * the engine-backed constructor makes fs() merge in the Hadoop configuration of the engine's Spark
 * session.
 */
package io.milerix.platform.job.dispatcher.core.datalake.impl.gcs;

import io.milerix.platform.job.dispatcher.core.cluster.api.ClusterConfiguration;
import io.milerix.platform.job.dispatcher.core.datalake.api.DataLake;
import io.milerix.platform.job.dispatcher.core.datalake.api.FSAccessPoint;
import io.milerix.platform.job.dispatcher.core.execution.api.Engine;
import io.milerix.platform.job.dispatcher.core.fs.api.FSConfiguration;
import io.milerix.platform.job.dispatcher.core.fs.api.IWFS;
import io.milerix.platform.job.dispatcher.core.fs.impl.gcs.GCSFS;
import io.milerix.platform.job.dispatcher.core.fs.impl.gcs.GCSFSConfiguration;
import io.milerix.platform.job.dispatcher.core.storage.api.StorageConfiguration;
import io.milerix.platform.job.dispatcher.core.storage.impl.gcs.GCStorageConfiguration;

import org.apache.hadoop.conf.Configuration;

public class GCSDataLake implements DataLake {
    private final GCSFSConfiguration gcsFSConfiguration;
    private GCStorageConfiguration gcsStorageConfiguration;
    private ClusterConfiguration clusterConfiguration;
    private final Engine engine;

    public GCSDataLake(StorageConfiguration storageConfiguration) {
        // The argument must be a GCStorageConfiguration, otherwise the cast throws
        // ClassCastException.
        this.gcsStorageConfiguration = (GCStorageConfiguration) storageConfiguration;
        this.gcsFSConfiguration = new GCSFSConfiguration(this.gcsStorageConfiguration);
        this.engine = null;
    }

    /**
     * The cluster path leaves gcsStorageConfiguration null and sets no engine, so the FS settings
     * come only from the cluster configuration.
     */
    public GCSDataLake(ClusterConfiguration clusterConfiguration){
        this.clusterConfiguration = clusterConfiguration;
        this.gcsFSConfiguration = new GCSFSConfiguration(clusterConfiguration);
        this.engine = null;
    }

    public GCSDataLake(StorageConfiguration storageConfiguration, Engine engine) {
        this.gcsStorageConfiguration = (GCStorageConfiguration) storageConfiguration;
        // Passing FSAccessPoint.CLUSTER here is what sets this constructor apart from the
        // storage-only one.
        this.gcsFSConfiguration = new GCSFSConfiguration(this.gcsStorageConfiguration, FSAccessPoint.CLUSTER);
        this.engine = engine;
    }

    @Override
    public IWFS fs() {
        Configuration conf = gcsFSConfiguration.hdfsConfiguration();
        if(engine != null){
            // With addResource, later-added engine properties override non-final ones already in
            // conf. The object returned by hdfsConfiguration() is changed.
            conf.addResource(engine.iwSparkSessionInstance().hdfsConfiguration());
        }
        return new GCSFS(conf, gcsFSConfiguration.storageBasePath());
    }

    @Override
    public FSConfiguration fsConfiguration() {
        return gcsFSConfiguration;
    }
}
