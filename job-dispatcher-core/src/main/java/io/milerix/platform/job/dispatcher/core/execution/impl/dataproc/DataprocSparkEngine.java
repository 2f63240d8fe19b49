/*
 * Spark engine for Dataproc that hands out the process-wide DataprocSparkSession, built from this
 * engine's configuration.
 */
package io.milerix.platform.job.dispatcher.core.execution.impl.dataproc;

import io.milerix.platform.job.dispatcher.core.execution.api.EngineConfiguration;
import io.milerix.platform.job.dispatcher.core.execution.api.spark.IWSparkSession;
import io.milerix.platform.job.dispatcher.core.execution.api.spark.SparkEngine;

public class DataprocSparkEngine extends SparkEngine {
    public DataprocSparkEngine(final EngineConfiguration engineConfiguration){
     super(engineConfiguration);
    }

    @Override
    public IWSparkSession iwSparkSessionInstance() {
        // Only the first call's configuration builds the shared session; later engines receive
        // that same instance whatever their configuration.
        return DataprocSparkSession.getInstance(this.engineConfiguration);
    }
}
