/*
 * Holds the settings for a non-interactive Dataproc Spark engine, fixing the compute type to
 * dataproc and keeping the Dataproc runtime model alongside the storage settings passed to the
 * parent.
 */
package io.milerix.platform.job.dispatcher.core.execution.impl.dataproc;

import io.milerix.platform.common.core.EntityType;
import io.milerix.platform.job.dispatcher.commons.configuration.IWConfiguration;
import io.milerix.platform.job.dispatcher.core.execution.api.spark.SparkEngineConfiguration;
import io.milerix.platform.metadb.core.model.entities.environment.compute.ComputeType;
import io.milerix.platform.metadb.core.model.entities.environment.compute.dataproc.DataprocRuntimeModel;

/**
 * Configuration for GCP Dataproc Spark Engines
 */

public class DataprocSparkEngineConfiguration extends SparkEngineConfiguration {

    protected final DataprocRuntimeModel runtimeModel;

    public DataprocSparkEngineConfiguration(DataprocRuntimeModel runtimeModel, EntityType entityType,
                                            IWConfiguration storageConfiguration) {
        // Unlike the interactive variant, callers supply no user engine settings; a new
        // IWConfiguration is passed in their place.
        super(ComputeType.dataproc, entityType, storageConfiguration, new IWConfiguration());
        this.runtimeModel = runtimeModel;
    }

    @Override
    public IWConfiguration loadDefaultEngineConfigurations() {
        // No defaults are loaded here; the method returns null.
        return null;
    }

    public DataprocRuntimeModel getRuntimeModel() {
        return runtimeModel;
    }
}
