/*
 * Maps a configuration's compute type, and for EMR and Dataproc its launch strategy, to a concrete
 * Cluster implementation, and also builds configurations from compute engine models and
 * file-system handles for a cluster. getClusterConfiguration turns a stored ComputeEngineModel
 * into the matching ClusterConfiguration, which getCluster or getInteractiveCluster then turn into
 * a cluster. Interactive compute types resolve to different classes depending on the entry point:
 * getInteractiveCluster gives dedicated interactive classes, while getCluster gives persistent or
 * local ones. The getCluster variants wrap every failure in IWException; the other methods let
 * exceptions through unchanged.
 */
package io.milerix.platform.job.dispatcher.core.cluster.api;

import io.milerix.platform.common.core.EntityType;
import io.milerix.platform.common.exception.IWException;
import io.milerix.platform.job.dispatcher.core.cluster.impl.databricks.DatabricksCluster;
import io.milerix.platform.job.dispatcher.core.cluster.impl.databricks.DatabricksClusterConfiguration;
import io.milerix.platform.job.dispatcher.core.cluster.impl.databricks.DatabricksInteractiveCluster;
import io.milerix.platform.job.dispatcher.core.cluster.impl.dataproc.DataprocClusterConfiguration;
import io.milerix.platform.job.dispatcher.core.cluster.impl.dataproc.DataprocEphemeralCluster;
import io.milerix.platform.job.dispatcher.core.cluster.impl.dataproc.DataprocInteractiveCluster;
import io.milerix.platform.job.dispatcher.core.cluster.impl.dataproc.DataprocPersistentCluster;
import io.milerix.platform.job.dispatcher.core.cluster.impl.emr.EMRClusterConfiguration;
import io.milerix.platform.job.dispatcher.core.cluster.impl.emr.EMREphemeralCluster;
import io.milerix.platform.job.dispatcher.core.cluster.impl.emr.EMRInteractiveCluster;
import io.milerix.platform.job.dispatcher.core.cluster.impl.emr.EMRPersistentCluster;
import io.milerix.platform.job.dispatcher.core.cluster.impl.local.LocalCluster;
import io.milerix.platform.job.dispatcher.core.datalake.api.DataLakeFactory;
import io.milerix.platform.job.dispatcher.core.datalake.api.FSAccessPoint;
import io.milerix.platform.job.dispatcher.core.fs.api.IWFS;
import io.milerix.platform.job.dispatcher.core.util.databricks.DBFSUtil;
import io.milerix.platform.metadb.core.model.entities.environment.compute.ComputeEngineModel;
import io.milerix.platform.metadb.core.model.entities.environment.compute.databricks.DatabricksComputeEngineModel;
import io.milerix.platform.metadb.core.model.entities.environment.compute.databricks.DatabricksInteractiveComputeEngineModel;
import io.milerix.platform.metadb.core.model.entities.environment.compute.dataproc.DataprocComputeEngineModel;
import io.milerix.platform.metadb.core.model.entities.environment.compute.dataproc.DataprocInteractiveComputeEngineModel;
import io.milerix.platform.metadb.core.model.entities.environment.compute.emr.EMRComputeEngineModel;
import io.milerix.platform.metadb.core.model.entities.environment.compute.emr.EMRInteractiveComputeEngineModel;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class ClusterFactory {

    /**
     * Every exception, including the IWException for an unsupported type or strategy and a
     * NullPointerException when the compute type or needed strategy is null, reaches the caller as
     * the cause of a Failed to load cluster IWException.
     */
    public static Cluster getCluster(ClusterConfiguration clusterConfiguration) {
        try {
            switch (clusterConfiguration.getComputeType()) {
                case emr:
                    // Each inner switch returns or throws in every case, so control never falls
                    // through to the next compute type.
                    switch (clusterConfiguration.getLaunchStrategy()) {
                        case ephemeral:
                            return new EMREphemeralCluster(clusterConfiguration);
                        case persistent:
                            EMRPersistentCluster cluster = new EMRPersistentCluster(clusterConfiguration);
                            return cluster;
                        default:
                            throw new IWException(String.format("Unsupported launch strategy: %s",
                                    clusterConfiguration.getLaunchStrategy().name()));
                    }
                case dataproc:
                    switch (clusterConfiguration.getLaunchStrategy()) {
                        case ephemeral:
                            return new DataprocEphemeralCluster(clusterConfiguration);
                        case persistent:
                            return new DataprocPersistentCluster(clusterConfiguration);
                        default:
                            throw new IWException(String.format("Unsupported launch strategy: %s",
                                    clusterConfiguration.getLaunchStrategy().name()));
                    }
                case databricks:
                    return new DatabricksCluster(clusterConfiguration);
                // Interactive EMR and Dataproc types reuse the persistent cluster classes here,
                // whereas getInteractiveCluster builds the dedicated interactive classes.
                case emrInteractive:
                    return new EMRPersistentCluster(clusterConfiguration);
                case dataprocInteractive:
                    return new DataprocPersistentCluster(clusterConfiguration);
                // Through this overload an interactive Databricks configuration runs on
                // LocalCluster; the overload taking an EntityType sends sources to
                // DatabricksInteractiveCluster instead.
                case databricksInteractive:
                    return new LocalCluster(clusterConfiguration);
                default:
                    throw new IWException(String.format("Unsupported cluster type: %s",
                            clusterConfiguration.getComputeType().name()));
            }
        } catch (Exception e) {
            throw new IWException("Failed to load cluster: ", e);
        }
    }

    /**
     * Only the three interactive compute types are accepted; anything else throws IWException, and
     * constructor failures are not wrapped.
     */
    public static Cluster getInteractiveCluster(ClusterConfiguration clusterConfiguration) {

        switch (clusterConfiguration.getComputeType()) {
            case databricksInteractive:
                return new DatabricksInteractiveCluster(clusterConfiguration);
            case dataprocInteractive:
                return new DataprocInteractiveCluster(clusterConfiguration);
            case emrInteractive:
                return new EMRInteractiveCluster(clusterConfiguration);
            default:
                throw new IWException(String.format("Unsupported compute type: %s",
                        clusterConfiguration.getComputeType().name()));
        }
    }

    /**
     * The model is first turned into a configuration, so its compute type decides both the
     * configuration class and the cluster class.
     */
    public static Cluster getInteractiveCluster(ComputeEngineModel computeEngineModel) {
        return getInteractiveCluster(getClusterConfiguration(computeEngineModel));
    }

    /**
     * Same mapping as the single-argument getCluster except for databricksInteractive, where the
     * entity type picks the class.
     */
    public static Cluster getCluster(ClusterConfiguration clusterConfiguration, EntityType entityType) {
        try {
            switch (clusterConfiguration.getComputeType()) {
                case emr:
                    switch (clusterConfiguration.getLaunchStrategy()) {
                        case ephemeral:
                            return new EMREphemeralCluster(clusterConfiguration);
                        case persistent:
                            EMRPersistentCluster cluster = new EMRPersistentCluster(clusterConfiguration);
                            return cluster;
                        default:
                            throw new IWException(String.format("Unsupported launch strategy: %s",
                                    clusterConfiguration.getLaunchStrategy().name()));
                    }
                case dataproc:
                    switch (clusterConfiguration.getLaunchStrategy()) {
                        case ephemeral:
                            return new DataprocEphemeralCluster(clusterConfiguration);
                        case persistent:
                            return new DataprocPersistentCluster(clusterConfiguration);
                        default:
                            throw new IWException(String.format("Unsupported launch strategy: %s",
                                    clusterConfiguration.getLaunchStrategy().name()));
                    }
                case databricks:
                    return new DatabricksCluster(clusterConfiguration);
                case emrInteractive:
                    return new EMRPersistentCluster(clusterConfiguration);
                case dataprocInteractive:
                    return new DataprocPersistentCluster(clusterConfiguration);
                case databricksInteractive:
                    // entityType is only read for this compute type and must then be non-null;
                    // EntityType.source yields DatabricksInteractiveCluster and any other value
                    // yields LocalCluster.
                    if (entityType.equals(EntityType.source)) {
                        return new DatabricksInteractiveCluster(clusterConfiguration);
                    } else {
                        return new LocalCluster(clusterConfiguration);
                    }
                default:
                    throw new IWException(String.format("Unsupported cluster type: %s",
                            clusterConfiguration.getComputeType().name()));
            }
        } catch (Exception e) {
            throw new IWException("Failed to load cluster: ", e);
        }
    }

    /**
     * Casts the model to the subclass expected for its compute type, so a model whose class
     * disagrees with its compute type fails with ClassCastException; interactive types share the
     * configuration class of their batch counterpart.
     */
    public static ClusterConfiguration getClusterConfiguration(ComputeEngineModel computeEngineModel) {
        switch (computeEngineModel.getComputeType()) {
            case emr:
                return new EMRClusterConfiguration((EMRComputeEngineModel) computeEngineModel);
            case dataproc:
                return new DataprocClusterConfiguration((DataprocComputeEngineModel) computeEngineModel);
            case databricks:
                return new DatabricksClusterConfiguration((DatabricksComputeEngineModel) computeEngineModel);
            case emrInteractive:
                return new EMRClusterConfiguration((EMRInteractiveComputeEngineModel) computeEngineModel);
            case dataprocInteractive:
                return new DataprocClusterConfiguration((DataprocInteractiveComputeEngineModel) computeEngineModel);
            case databricksInteractive:
                return new DatabricksClusterConfiguration((DatabricksInteractiveComputeEngineModel) computeEngineModel);
            default:
                throw new IWException(String.format("Unsupported cluster type: %s", computeEngineModel.getComputeType().name()));
        }
    }

    /**
     * EMR and Dataproc variants pass the access point on to the data lake, while Databricks
     * variants use it only to choose between DBFS and the data lake.
     */
    public static IWFS getClusterFS(ClusterConfiguration clusterConfiguration, FSAccessPoint accessPoint) {
        switch (clusterConfiguration.getComputeType()) {
            case emr:
            case emrInteractive:
            case dataproc:
            case dataprocInteractive:
                return DataLakeFactory.getDataLake(clusterConfiguration, accessPoint).fs();
            case databricks:
            case databricksInteractive:
                // A LOCAL access point on Databricks yields a DBFSUtil built from the Databricks
                // compute engine, so the configuration must be a DatabricksClusterConfiguration;
                // other access points use the data lake overload without an access point.
                if (accessPoint.equals(FSAccessPoint.LOCAL)) {
                    return new DBFSUtil(((DatabricksClusterConfiguration) clusterConfiguration).getDatabricksComputeEngine());
                } else {
                    return DataLakeFactory.getDataLake(clusterConfiguration).fs();
                }
            default:
                throw new IWException(String.format("Unsupported cluster type: %s", clusterConfiguration.getComputeType().name()));

        }
    }
}
