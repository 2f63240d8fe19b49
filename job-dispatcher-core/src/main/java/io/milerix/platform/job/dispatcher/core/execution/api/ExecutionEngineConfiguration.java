/*
 * Base for per-entity execution engine settings. Subclasses build the JSON configuration and load
 * Spark defaults, while the entity id and type stored here key the lookup of advanced Spark
 * settings in EntityConfigurationRepository.
 */
package io.milerix.platform.job.dispatcher.core.execution.api;

import io.milerix.platform.common.core.EntityType;
import io.milerix.platform.metadb.core.model.entities.environment.execution.ExecutionType;
import io.milerix.platform.metadb.core.repository.EntityConfigurationRepository;
import io.vertx.core.json.JsonObject;

public abstract class ExecutionEngineConfiguration {

    private ExecutionType executionEngineType;

    private String entityId;

    private EntityType entityType;

    public ExecutionEngineConfiguration(ExecutionType executionEngineType,String entityId,EntityType entityType){
        this.executionEngineType=executionEngineType;
        this.entityId=entityId;
        this.entityType=entityType;
    }

    public abstract JsonObject getConfiguration();

    public abstract void loadDefaultSparkConfigurations();

    /**
     * Calls the repository on each invocation with the current entityId and entityType, so the
     * setters change which entity's settings come back.
     */
    public String getEntityAdvancedSparkConfiguration(){
        return EntityConfigurationRepository.getEntitySparkSettings(entityId,entityType);
    }

    public ExecutionType getExecutionEngineType() {
        return executionEngineType;
    }

    public String getEntityId() {
        return entityId;
    }

    public EntityType getEntityType() {
        return entityType;
    }

    public void setExecutionEngineType(ExecutionType executionEngineType) {
        this.executionEngineType = executionEngineType;
    }

    public void setEntityId(String entityId) {
        this.entityId = entityId;
    }

    public void setEntityType(EntityType entityType) {
        this.entityType = entityType;
    }
}
