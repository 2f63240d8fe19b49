/*
 * Base for compute engines that pair an EngineType with the EngineConfiguration built for them.
 * Subclasses supply their Spark session through iwSparkSessionInstance, and setters let both
 * fields be replaced after construction.
 */
package io.milerix.platform.job.dispatcher.core.execution.api;

import io.milerix.platform.metadb.core.model.entities.environment.compute.EngineType;

public abstract class Engine {

    protected EngineConfiguration engineConfiguration;
    protected EngineType executionType;

    public Engine(EngineType executionType, EngineConfiguration engineConfiguration) {
        this.executionType = executionType;
        this.engineConfiguration = engineConfiguration;
    }

    /**
     * Returns the session type from the spark subpackage, not the IWSparkSession declared in this
     * package.
     */
    public abstract io.milerix.platform.job.dispatcher.core.execution.api.spark.IWSparkSession iwSparkSessionInstance();

    public EngineConfiguration getEngineConfiguration() {
        return engineConfiguration;
    }

    public EngineType getExecutionType() {
        return executionType;
    }

    public void setEngineConfiguration(EngineConfiguration engineConfiguration) {
        this.engineConfiguration = engineConfiguration;
    }

    public void setExecutionType(EngineType executionType) {
        this.executionType = executionType;
    }
}
