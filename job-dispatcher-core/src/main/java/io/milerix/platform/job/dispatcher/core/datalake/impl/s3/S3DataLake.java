/*
 * Wraps S3 storage as a DataLake, built from either an S3 storage configuration or a cluster
 * configuration. Each of the four constructors derives one S3FSConfiguration, which
 * fsConfiguration() returns unchanged. fs() turns it into a Hadoop Configuration and a base path
 * for a new S3FS. Only the engine-backed constructor stores an Engine, and only then does fs()
 * merge in the Hadoop settings of the engine's Spark session.
 */
package io.milerix.platform.job.dispatcher.core.datalake.impl.s3;

import io.milerix.platform.job.dispatcher.core.cluster.api.ClusterConfiguration;
import io.milerix.platform.job.dispatcher.core.datalake.api.DataLake;
import io.milerix.platform.job.dispatcher.core.datalake.api.FSAccessPoint;
import io.milerix.platform.job.dispatcher.core.execution.api.Engine;
import io.milerix.platform.job.dispatcher.core.fs.api.FSConfiguration;
import io.milerix.platform.job.dispatcher.core.fs.api.IWFS;
import io.milerix.platform.job.dispatcher.core.fs.impl.s3.S3FS;
import io.milerix.platform.job.dispatcher.core.fs.impl.s3.S3FSConfiguration;
import io.milerix.platform.job.dispatcher.core.storage.api.StorageConfiguration;
import io.milerix.platform.job.dispatcher.core.storage.impl.s3.S3StorageConfiguration;

import org.apache.hadoop.conf.Configuration;

public class S3DataLake implements DataLake {
    private final S3FSConfiguration s3FSConfiguration;
    private S3StorageConfiguration s3StorageConfiguration;
    private ClusterConfiguration clusterConfiguration;
    private final Engine engine;

    public S3DataLake(StorageConfiguration storageConfiguration) {
        // A storage configuration of any other type fails this cast with ClassCastException.
        this.s3StorageConfiguration = (S3StorageConfiguration) storageConfiguration;
        this.s3FSConfiguration = new S3FSConfiguration(this.s3StorageConfiguration);
        this.engine = null;
    }

    /**
     * Cluster-based construction leaves s3StorageConfiguration null and sets no engine.
     */
    public S3DataLake(ClusterConfiguration clusterConfiguration){
        this.clusterConfiguration = clusterConfiguration;
        this.s3FSConfiguration = new S3FSConfiguration(clusterConfiguration);
        this.engine = null;
    }

    /**
     * The only constructor that lets the caller choose the access point. The others use
     * FSAccessPoint.CLUSTER or pass none.
     */
    public S3DataLake(ClusterConfiguration clusterConfiguration, FSAccessPoint accessPoint){
        this.clusterConfiguration = clusterConfiguration;
        this.s3FSConfiguration = new S3FSConfiguration(clusterConfiguration, accessPoint);
        this.engine = null;
    }

    public S3DataLake(StorageConfiguration storageConfiguration, Engine engine) {
        this.s3StorageConfiguration = (S3StorageConfiguration) storageConfiguration;
        // The engine path always uses FSAccessPoint.CLUSTER.
        this.s3FSConfiguration = new S3FSConfiguration(this.s3StorageConfiguration, FSAccessPoint.CLUSTER);
        this.engine = engine;
    }

    @Override
    public IWFS fs() {
        Configuration conf = s3FSConfiguration.hdfsConfiguration();
        if(engine != null){
            // Through addResource, engine properties override non-final ones in conf. This changes
            // the object hdfsConfiguration() returned.
            conf.addResource(engine.iwSparkSessionInstance().hdfsConfiguration());
        }
        return new S3FS(conf, s3FSConfiguration.storageBasePath());
    }

    @Override
    public FSConfiguration fsConfiguration() {
        return s3FSConfiguration;
    }
}
