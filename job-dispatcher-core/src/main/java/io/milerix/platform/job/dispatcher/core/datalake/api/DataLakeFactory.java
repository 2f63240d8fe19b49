/*
 * Static factory that maps a storage type or a cluster compute type to a concrete DataLake or
 * FSConfiguration. Storage-based methods switch on getStorageType(), and cluster-based methods
 * switch on getComputeType(). The FSAccessPoint argument changes the result only in specific
 * cases: dbfs in the storage path and EMR in the cluster path. The engine-based variant builds
 * data lakes meant to run on the cluster with the engine attached. Any type not listed throws
 * IWException naming that type.
 */
package io.milerix.platform.job.dispatcher.core.datalake.api;

import io.milerix.platform.common.exception.IWException;
import io.milerix.platform.job.dispatcher.core.cluster.api.ClusterConfiguration;
import io.milerix.platform.job.dispatcher.core.datalake.impl.adlsg1.ADLSGen1DataLake;
import io.milerix.platform.job.dispatcher.core.datalake.impl.adlsg2.ADLSGen2DataLake;
import io.milerix.platform.job.dispatcher.core.datalake.impl.databricks.DatabricksDataLake;
import io.milerix.platform.job.dispatcher.core.datalake.impl.databricks.DatabricksRestDataLake;
import io.milerix.platform.job.dispatcher.core.datalake.impl.gcs.GCSDataLake;
import io.milerix.platform.job.dispatcher.core.datalake.impl.s3.S3DataLake;
import io.milerix.platform.job.dispatcher.core.datalake.impl.wasb.WASBDataLake;
import io.milerix.platform.job.dispatcher.core.execution.api.Engine;
import io.milerix.platform.job.dispatcher.core.fs.api.FSConfiguration;
import io.milerix.platform.job.dispatcher.core.fs.impl.adlsg1.ADLSGen1FSConfiguration;
import io.milerix.platform.job.dispatcher.core.fs.impl.adlsg2.ADLSGen2FSConfiguration;
import io.milerix.platform.job.dispatcher.core.fs.impl.dbfs.DBFSConfiguration;
import io.milerix.platform.job.dispatcher.core.fs.impl.gcs.GCSFSConfiguration;
import io.milerix.platform.job.dispatcher.core.fs.impl.s3.S3FSConfiguration;
import io.milerix.platform.job.dispatcher.core.fs.impl.wasb.WASBFSConfiguration;
import io.milerix.platform.job.dispatcher.core.storage.api.StorageConfiguration;

public class DataLakeFactory {
    /**
     * Picks the implementation from the storage type. Only dbfs looks at the access point; all
     * other types ignore it.
     */
    public static DataLake getDataLake(StorageConfiguration storageConfiguration, FSAccessPoint fsAccessPoint) {
        switch (storageConfiguration.getStorageType()) {
            case adls_gen1:
                return new ADLSGen1DataLake(storageConfiguration);
            case adls_gen2:
                return new ADLSGen2DataLake(storageConfiguration);
            case wasb:
                return new WASBDataLake(storageConfiguration);
            case s3:
                return new S3DataLake(storageConfiguration);
            case dbfs:
                // For example, dbfs with LOCAL gives DatabricksRestDataLake, and dbfs with CLUSTER
                // gives DatabricksDataLake. The access point is only dereferenced in this case, so
                // a null access point fails only for dbfs.
                if (fsAccessPoint.equals(FSAccessPoint.LOCAL)) {
                    return new DatabricksRestDataLake(storageConfiguration);
                } else {
                    return new DatabricksDataLake(storageConfiguration);
                }
            case gcs:
                return new GCSDataLake(storageConfiguration);
            default:
                throw new IWException(String.format("Unsupported storage type: %s",
                        storageConfiguration.getStorageType()));
        }
    }

    /**
     * Each interactive compute type maps to the same data lake as its batch form. No access point
     * is passed, so S3DataLake gets only the cluster configuration.
     */
    public static DataLake getDataLake(ClusterConfiguration clusterConfiguration) {
        switch (clusterConfiguration.getComputeType()) {
            case databricks:
            case databricksInteractive:
                return new DatabricksDataLake(clusterConfiguration);
            case dataproc:
            case dataprocInteractive:
                return new GCSDataLake(clusterConfiguration);
            case emr:
            case emrInteractive:
                return new S3DataLake(clusterConfiguration);
            default:
                throw new IWException(String.format("Unsupported cluster type: %s",
                    clusterConfiguration.getComputeType().name()));
        }
    }

    /**
     * Matches the two-argument form above, except that for emr and emrInteractive the access point
     * is passed on to S3DataLake. Databricks and Dataproc ignore it.
     */
    public static DataLake getDataLake(ClusterConfiguration clusterConfiguration, FSAccessPoint fsAccessPoint) {
        switch (clusterConfiguration.getComputeType()) {
            case databricks:
            case databricksInteractive:
                return new DatabricksDataLake(clusterConfiguration);
            case dataproc:
            case dataprocInteractive:
                return new GCSDataLake(clusterConfiguration);
            case emr:
            case emrInteractive:
                return new S3DataLake(clusterConfiguration, fsAccessPoint);
            default:
                throw new IWException(String.format("Unsupported cluster type: %s",
                    clusterConfiguration.getComputeType().name()));
        }
    }

    /**
     * Builds only the file system configuration, without a DataLake, and passes the access point
     * to every storage type.
     */
    public static FSConfiguration fsConfiguration(StorageConfiguration storageConfiguration, FSAccessPoint accessPoint) {
        switch (storageConfiguration.getStorageType()) {
            case adls_gen1:
                return new ADLSGen1FSConfiguration(storageConfiguration, accessPoint);
            case adls_gen2:
                return new ADLSGen2FSConfiguration(storageConfiguration, accessPoint);
            case wasb:
                return new WASBFSConfiguration(storageConfiguration, accessPoint);
            case s3:
                return new S3FSConfiguration(storageConfiguration, accessPoint);
            // Unlike getDataLake, dbfs does not branch on the access point here and always gives
            // DBFSConfiguration.
            case dbfs:
                return new DBFSConfiguration(storageConfiguration, accessPoint);
            case gcs:
                return new GCSFSConfiguration(storageConfiguration, accessPoint);
            default:
                throw new IWException(String.format("Unsupported storage type: %s",
                        storageConfiguration.getStorageType()));
        }
    }

    /**
     * Cluster-side variant: every storage type gets the engine, and dbfs always maps to
     * DatabricksDataLake with no Rest variant. There is no access-point argument.
     */
    public static DataLake getDataLakeOnCluster(StorageConfiguration storageConfiguration, Engine engine) {
        switch (storageConfiguration.getStorageType()) {
            case adls_gen1:
                return new ADLSGen1DataLake(storageConfiguration, engine);
            case adls_gen2:
                return new ADLSGen2DataLake(storageConfiguration, engine);
            case wasb:
                return new WASBDataLake(storageConfiguration, engine);
            case s3:
                return new S3DataLake(storageConfiguration, engine);
            case dbfs:
                return new DatabricksDataLake(storageConfiguration, engine);
            case gcs:
                return new GCSDataLake(storageConfiguration, engine);
            default:
                throw new IWException(String.format("Unsupported storage type: %s",
                        storageConfiguration.getStorageType()));
        }
    }
}
