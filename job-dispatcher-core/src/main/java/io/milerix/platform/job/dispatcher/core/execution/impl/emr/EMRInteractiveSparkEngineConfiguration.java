/*
 * Holds the settings for an interactive EMR Spark engine. The compute type is fixed to
 * emrInteractive, and the caller's entity type, storage settings and user engine settings are
 * handed to the parent class. The EMR runtime model is stored here and exposed through a getter.
 */
package io.milerix.platform.job.dispatcher.core.execution.impl.emr;

import io.milerix.platform.common.core.EntityType;
import io.milerix.platform.job.dispatcher.commons.configuration.IWConfiguration;
import io.milerix.platform.job.dispatcher.core.execution.api.spark.SparkEngineConfiguration;
import io.milerix.platform.metadb.core.model.entities.environment.compute.ComputeType;
import io.milerix.platform.metadb.core.model.entities.environment.compute.emr.EMRRuntimeModel;

/**
 * Configuration for AWS Interactive EMR Spark Engines
 */
public class EMRInteractiveSparkEngineConfiguration extends SparkEngineConfiguration {

    protected final EMRRuntimeModel runtimeModel;

    public EMRInteractiveSparkEngineConfiguration(EMRRuntimeModel runtimeModel, EntityType entityType,
                                                       IWConfiguration storageConfiguration,
                                                       IWConfiguration userEngineConfiguration) {
        super(ComputeType.emrInteractive, entityType, storageConfiguration, userEngineConfiguration);
        this.runtimeModel = runtimeModel;
    }

    @Override
    public IWConfiguration loadDefaultEngineConfigurations() {
        // Returns null, so this class supplies no default engine settings.
        return null;
    }

    public EMRRuntimeModel getRuntimeModel(){
        return runtimeModel;
    }
}
