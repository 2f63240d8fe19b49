/*
 * Base for engine settings that Jackson can deserialize polymorphically, with properties written
 * in snake_case. Each configuration couples the compute platform, the engine type and the entity
 * kind with two IWConfiguration sets, one for storage and one for user-supplied engine settings.
 * The factory reads the compute and engine types to choose an engine. Every field is final and is
 * set only by the constructor.
 */
package io.milerix.platform.job.dispatcher.core.execution.api;

import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.fasterxml.jackson.databind.PropertyNamingStrategy;
import com.fasterxml.jackson.databind.annotation.JsonNaming;

import io.milerix.platform.common.core.EntityType;
import io.milerix.platform.job.dispatcher.commons.configuration.IWConfiguration;
import io.milerix.platform.job.dispatcher.core.execution.api.spark.SparkEngineConfiguration;
import io.milerix.platform.metadb.core.model.entities.environment.compute.ComputeType;
import io.milerix.platform.metadb.core.model.entities.environment.compute.EngineType;

@JsonNaming(PropertyNamingStrategy.SnakeCaseStrategy.class)
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME,include = JsonTypeInfo.As.EXISTING_PROPERTY,property = "engine_type")
@JsonSubTypes({
    @JsonSubTypes.Type(value = SparkEngineConfiguration.class, name = "spark")
})
public abstract class EngineConfiguration {

    protected final EntityType entityType;

    protected final EngineType engineType;

    protected final ComputeType computeType;

    protected final IWConfiguration userEngineConfiguration;

    protected final IWConfiguration storageConfiguration;

    // The argument order (compute, engine, entity, storage, user) differs from the field order,
    // and subclass constructors must follow it.
    public EngineConfiguration(ComputeType computeType, EngineType engineType, EntityType entityType, IWConfiguration storageConfiguration, IWConfiguration userEngineConfiguration) {
        this.entityType = entityType;
        this.engineType = engineType;
        this.computeType = computeType;
        this.storageConfiguration = storageConfiguration;
        this.userEngineConfiguration = userEngineConfiguration;
    }

    public EntityType getEntityType() {
        return entityType;
    }

    public EngineType getEngineType() {
        return engineType;
    }

    public ComputeType getComputeType() {
        return computeType;
    }

    public IWConfiguration getUserEngineConfiguration() {
        return userEngineConfiguration;
    }

    public IWConfiguration getStorageConfiguration() {
        return this.storageConfiguration;
    }

    @Override
    public String toString() {
        return "EngineConfiguration(entityType=" + this.getEntityType() + ", engineType=" + this.getEngineType() + ", computeType=" + this.getComputeType() + ", userEngineConfiguration=" + this.getUserEngineConfiguration() + ", storageConfiguration=" + this.getStorageConfiguration() + ")";
    }
}
