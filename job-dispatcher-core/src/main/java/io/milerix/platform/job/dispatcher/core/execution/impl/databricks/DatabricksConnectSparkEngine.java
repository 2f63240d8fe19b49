/*
 * Engine for a Databricks interactive cluster reached through Databricks Connect; it hands out the
 * process-wide DatabricksConnectSparkSession.
 */
package io.milerix.platform.job.dispatcher.core.execution.impl.databricks;

import io.milerix.platform.job.dispatcher.core.execution.api.EngineConfiguration;
import io.milerix.platform.job.dispatcher.core.execution.api.spark.IWSparkSession;
import io.milerix.platform.job.dispatcher.core.execution.api.spark.SparkEngine;

public class DatabricksConnectSparkEngine extends SparkEngine {
    public DatabricksConnectSparkEngine(EngineConfiguration engineConfiguration) {
        super(engineConfiguration);
    }

    @Override
    public IWSparkSession iwSparkSessionInstance() {
        // Only the first call's configuration builds the shared session, and it must be a
        // DatabricksInteractiveSparkEngineConfiguration or the cast in getInstance throws
        // ClassCastException.
        return DatabricksConnectSparkSession.getInstance(engineConfiguration);
    }
}
