/*
 * Holds the settings for a non-interactive EMR Spark engine. The compute type is fixed to emr, and
 * the EMR runtime model is kept next to the storage settings given to the parent.
 */
package io.milerix.platform.job.dispatcher.core.execution.impl.emr;

import io.milerix.platform.common.core.EntityType;
import io.milerix.platform.job.dispatcher.commons.configuration.IWConfiguration;
import io.milerix.platform.job.dispatcher.core.execution.api.spark.SparkEngineConfiguration;
import io.milerix.platform.metadb.core.model.entities.environment.compute.ComputeType;
import io.milerix.platform.metadb.core.model.entities.environment.compute.emr.EMRRuntimeModel;

/**
 * Configuration for AWS EMR Spark Engines
 */

public class EMRSparkEngineConfiguration extends SparkEngineConfiguration {

    protected final EMRRuntimeModel runtimeModel;

    public EMRSparkEngineConfiguration(EMRRuntimeModel runtimeModel, EntityType entityType,
                                       IWConfiguration storageConfiguration) {
        // No user engine settings are accepted; a new IWConfiguration stands in for them, unlike
        // the interactive constructor.
        super(ComputeType.emr, entityType, storageConfiguration, new IWConfiguration());
        this.runtimeModel = runtimeModel;
    }

    @Override
    public IWConfiguration loadDefaultEngineConfigurations() {
        // Returns null; no defaults are loaded.
        return null;
    }

    public EMRRuntimeModel getRuntimeModel() {
        return runtimeModel;
    }
}
