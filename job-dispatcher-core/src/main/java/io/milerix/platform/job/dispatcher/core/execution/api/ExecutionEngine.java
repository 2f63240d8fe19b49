/*
 * Holds an execution type and the IWSparkSession an engine runs on. The session starts null and is
 * available only after setSparkSession.
 */
package io.milerix.platform.job.dispatcher.core.execution.api;

import io.milerix.platform.metadb.core.model.entities.environment.execution.ExecutionType;

public abstract class ExecutionEngine {

    protected ExecutionType executionType;

    /**
     * This uses this package's IWSparkSession, whereas Engine returns the spark subpackage's type.
     */
    protected IWSparkSession sparkSession;

    public ExecutionEngine(ExecutionType executionType){
        this.executionType=executionType;
    }

    public ExecutionType getExecutionType() {
        return executionType;
    }

    public IWSparkSession getSparkSession() {
        return sparkSession;
    }

    public void setExecutionType(ExecutionType executionType) {
        this.executionType = executionType;
    }

    public void setSparkSession(IWSparkSession sparkSession) {
        this.sparkSession = sparkSession;
    }
}
