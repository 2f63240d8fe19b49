/*
 * Holds one record of the jobs table as a plain bean: the entity it belongs to, who created it and
 * an embedded environment. Jackson writes it with snake_case keys and leaves out any field that is
 * null.
 */
package io.milerix.platform.metadb.core.model.entities;

import com.fasterxml.jackson.databind.PropertyNamingStrategy;
import com.fasterxml.jackson.databind.annotation.JsonNaming;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;

import io.milerix.platform.common.core.EntityType;
import io.milerix.platform.metadb.core.annotation.StoreTable;
import io.milerix.platform.metadb.core.model.entities.environment.EnvironmentModel;

import org.bson.types.ObjectId;

/**
 * Maps to the "jobs" table. Null fields are left out on write, and property names become
 * snake_case keys.
 */
@StoreTable(name = "jobs")
@JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL)
@JsonNaming(PropertyNamingStrategy.SnakeCaseStrategy.class)
public class Job implements Collection {
    /**
     * Written as entity_id; unlike the ObjectId fields of Application it has no ExtendedJson
     * serializer pair, so its JSON form is whatever the mapper does for ObjectId.
     */
    private ObjectId entityId;
    private EntityType entityType;
    private String createdBy;
    /**
     * The environment the job runs in.
     */
    private EnvironmentModel environmentModel;

    public ObjectId getEntityId() {
        return entityId;
    }

    public void setEntityId(ObjectId entityId) {
        this.entityId = entityId;
    }

    public EntityType getEntityType() {
        return entityType;
    }

    public void setEntityType(EntityType entityType) {
        this.entityType = entityType;
    }

    public String getCreatedBy() {
        return createdBy;
    }

    public void setCreatedBy(String createdBy) {
        this.createdBy = createdBy;
    }

    /**
     * Returns the embedded environment_model object, or null when the record has none; with
     * NON_NULL writing, a null environment is simply absent from the stored record.
     */
    public EnvironmentModel getEnvironmentModel() {
        return environmentModel;
    }

    public void setEnvironmentModel(EnvironmentModel environmentModel) {
        this.environmentModel = environmentModel;
    }
}
