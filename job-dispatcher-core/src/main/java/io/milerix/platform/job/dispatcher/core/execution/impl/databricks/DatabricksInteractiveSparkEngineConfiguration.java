/*
 * Configuration for a Databricks interactive cluster: it tags itself with compute type
 * databricksInteractive and carries the compute engine model from which
 * DatabricksConnectSparkSession reads the cluster id, JDBC url, connection details and org id.
 */
package io.milerix.platform.job.dispatcher.core.execution.impl.databricks;

import io.milerix.platform.common.core.EntityType;
import io.milerix.platform.job.dispatcher.commons.configuration.IWConfiguration;
import io.milerix.platform.job.dispatcher.core.execution.api.spark.SparkEngineConfiguration;
import io.milerix.platform.metadb.core.model.entities.environment.compute.ComputeType;
import io.milerix.platform.metadb.core.model.entities.environment.compute.databricks.DatabricksInteractiveComputeEngineModel;

public class DatabricksInteractiveSparkEngineConfiguration extends SparkEngineConfiguration {

    /**
     * Fixed at construction; every session build reads its connection values from here.
     */
    protected final DatabricksInteractiveComputeEngineModel computeEngineModel;

    public DatabricksInteractiveSparkEngineConfiguration(DatabricksInteractiveComputeEngineModel computeEngineModel, EntityType entityType, IWConfiguration storageConfiguration, IWConfiguration userEngineConfiguration) {
        super(ComputeType.databricksInteractive, entityType, storageConfiguration, userEngineConfiguration);
        this.computeEngineModel = computeEngineModel;
    }

    @Override
    public IWConfiguration loadDefaultEngineConfigurations() {
        // No default engine settings are supplied; callers receive null.
        return null;
    }

    public DatabricksInteractiveComputeEngineModel getComputeEngineModel() {
        return computeEngineModel;
    }
}
