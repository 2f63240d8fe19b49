/*
 * Fixes the engine type to spark for every subclass, which then only decide how the session is
 * obtained from the engine configuration.
 */
package io.milerix.platform.job.dispatcher.core.execution.api.spark;

import io.milerix.platform.job.dispatcher.core.execution.api.Engine;
import io.milerix.platform.job.dispatcher.core.execution.api.EngineConfiguration;
import io.milerix.platform.metadb.core.model.entities.environment.compute.EngineType;

public abstract class SparkEngine extends Engine {

    public SparkEngine(EngineConfiguration engineConfiguration) {
        // EngineType.spark is passed here so no subclass can choose another engine type.
        super(EngineType.spark, engineConfiguration);
    }

}
