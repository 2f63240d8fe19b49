/*
 * Configuration for Databricks job runs: it tags itself with compute type databricks and carries
 * the runtime model, with or without user engine settings.
 */
package io.milerix.platform.job.dispatcher.core.execution.impl.databricks;

import io.milerix.platform.common.core.EntityType;
import io.milerix.platform.job.dispatcher.commons.configuration.IWConfiguration;
import io.milerix.platform.job.dispatcher.core.execution.api.spark.SparkEngineConfiguration;
import io.milerix.platform.metadb.core.model.entities.environment.compute.ComputeType;
import io.milerix.platform.metadb.core.model.entities.environment.compute.databricks.DatabricksRuntimeModel;

public class DatabricksSparkEngineConfiguration extends SparkEngineConfiguration {

    protected final DatabricksRuntimeModel runtimeModel;

    public DatabricksSparkEngineConfiguration(DatabricksRuntimeModel runtimeModel, EntityType entityType,
                                              IWConfiguration storageConfiguration, IWConfiguration userEngineConfiguration) {
        super(ComputeType.databricks, entityType, storageConfiguration, userEngineConfiguration);
        this.runtimeModel = runtimeModel;
    }

    /**
     * The short form passes a freshly constructed IWConfiguration instead of null, so
     * getUserEngineConfiguration() never returns null for objects made this way.
     */
    public DatabricksSparkEngineConfiguration(DatabricksRuntimeModel runtimeModel, EntityType entityType, IWConfiguration storageConfiguration) {
        super(ComputeType.databricks, entityType, storageConfiguration, new IWConfiguration());
        this.runtimeModel = runtimeModel;
    }
    @Override
    public IWConfiguration loadDefaultEngineConfigurations() {
        // No default engine settings are supplied; callers receive null.
        return null;
    }

    public DatabricksRuntimeModel getRuntimeModel() {
        return runtimeModel;
    }
}
