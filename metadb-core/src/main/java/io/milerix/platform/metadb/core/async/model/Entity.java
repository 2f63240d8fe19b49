/*
 * Model pairing an entity id with an entity type. It is mapped to and from JSON with snake_case
 * property names, ignores unknown input properties and leaves null fields out of its output.
 * Setters return the same instance so they can be chained, and validate() reports missing fields
 * as messages instead of throwing.
 */
package io.milerix.platform.metadb.core.async.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.databind.PropertyNamingStrategy;
import com.fasterxml.jackson.databind.annotation.JsonNaming;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;
import com.google.common.collect.Lists;

import io.milerix.platform.common.core.EntityType;

import java.util.List;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL)
@JsonNaming(value = PropertyNamingStrategy.SnakeCaseStrategy.class)
public class Entity {
    private String entityId;
    private EntityType entityType;

    public String getEntityId() {
        return entityId;
    }

    public Entity setEntityId(String entityId) {
        this.entityId = entityId;
        return this;
    }

    public EntityType getEntityType() {
        return entityType;
    }

    public Entity setEntityType(EntityType entityType) {
        this.entityType = entityType;
        return this;
    }

    /**
     * Adds one message per null field: an entity with both fields set yields an empty list, and
     * one with neither set yields two messages.
     */
    public List<String> validate() {
        List<String> errorList = Lists.newArrayList();
        if (entityId == null) {
            errorList.add("Entity Id cannot be null");
        }
        if (entityType == null) {
            errorList.add("Entity Type cannot be null");
        }
        return errorList;
    }
}
