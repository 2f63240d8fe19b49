/*
 * Spark engine for EMR whose session comes from the single EMRSparkSession shared by the whole
 * JVM.
 */
package io.milerix.platform.job.dispatcher.core.execution.impl.emr;

import io.milerix.platform.job.dispatcher.core.execution.api.EngineConfiguration;
import io.milerix.platform.job.dispatcher.core.execution.api.spark.IWSparkSession;
import io.milerix.platform.job.dispatcher.core.execution.api.spark.SparkEngine;

public class EMRSparkEngine extends SparkEngine {
    public EMRSparkEngine(final EngineConfiguration engineConfiguration){
     super(engineConfiguration);
    }

    @Override
    public IWSparkSession iwSparkSessionInstance() {
        // The configuration passed here is used only if no EMRSparkSession exists yet; otherwise
        // the existing one is returned.
        return EMRSparkSession.getInstance(this.engineConfiguration);
    }
}
