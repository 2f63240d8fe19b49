/*
 * Engine for Databricks job runs; it hands out the process-wide DatabricksSparkSession.
 */
package io.milerix.platform.job.dispatcher.core.execution.impl.databricks;

import io.milerix.platform.job.dispatcher.core.execution.api.EngineConfiguration;
import io.milerix.platform.job.dispatcher.core.execution.api.spark.IWSparkSession;
import io.milerix.platform.job.dispatcher.core.execution.api.spark.SparkEngine;

public class DatabricksSparkEngine extends SparkEngine {


    public DatabricksSparkEngine(EngineConfiguration engineConfiguration) {
        super(engineConfiguration);
    }

    @Override
    public IWSparkSession iwSparkSessionInstance() {
        // Only the first call's configuration builds the shared session, and any
        // SparkEngineConfiguration subclass passes the cast in getInstance.
        return DatabricksSparkSession.getInstance(engineConfiguration);
    }

}
