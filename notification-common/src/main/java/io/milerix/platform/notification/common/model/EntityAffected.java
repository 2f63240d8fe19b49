/*
 * Carries one entity, by id and EntityType, that a notification's event reaches besides its own
 * entity. Jackson binds it with snake-case keys, and validate reports missing fields as errors
 * instead of throwing.
 */
package io.milerix.platform.notification.common.model;

import com.fasterxml.jackson.databind.PropertyNamingStrategy;
import com.fasterxml.jackson.databind.annotation.JsonNaming;

import io.milerix.platform.common.core.EntityType;
import io.milerix.platform.common.validation.ValidationContext;
import io.milerix.platform.common.validation.ValidationErrorLevel;

/**
 * An entity touched by the event of a Notification (e.g. a dependent of an entity whose schema
 * changed). Written as {"entity_id": ..., "entity_type": ...}.
 */
@JsonNaming(PropertyNamingStrategy.SnakeCaseStrategy.class)
public class EntityAffected {
    private String entityId;
    private EntityType entityType;

    /**
     * Jackson's default deserialization needs this no-argument constructor; both fields start
     * null, so validate flags each one until it is bound.
     */
    public EntityAffected() {}

    public EntityAffected(String entityId, EntityType entityType) {
        this.entityId = entityId;
        this.entityType = entityType;
    }

    public String getEntityId() {
        return entityId;
    }

    public EntityType getEntityType() {
        return entityType;
    }

    /**
     * Checks the two fields independently, so an instance with neither set returns one context
     * holding two ERROR entries, and one with both set returns it with none.
     */
    public ValidationContext validate() {
        ValidationContext vc = new ValidationContext();
        if (entityId == null) {
            vc.addError(ValidationErrorLevel.ERROR, "entity id cannot be null in affected entity");
        }
        if (entityType == null) {
            vc.addError(ValidationErrorLevel.ERROR, "entity type cannot be null in affected entity");
        }
        return vc;
    }

    @Override
    public String toString() {
        return "EntityAffected{" +
                "entityId='" + entityId + '\'' +
                ", entityType=" + entityType +
                '}';
    }
}
