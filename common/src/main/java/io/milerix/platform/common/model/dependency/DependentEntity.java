/*
 * Base for entities that another entity depends on, holding a DBObject id, an EntityType and an
 * optional name. The fields are package-private, so the subclasses in this package set the id and
 * type directly in their constructors; setters return this for chaining.
 */
package io.milerix.platform.common.model.dependency;

import com.fasterxml.jackson.annotation.JsonIgnore;

import io.milerix.platform.common.core.EntityType;
import io.milerix.platform.common.model.DBObject;

import java.util.Objects;

public abstract class DependentEntity {
    DBObject entityId;
    EntityType entityType;
    String entityName;

    public DBObject getEntityId() {
        return entityId;
    }

    public DependentEntity setEntityId(DBObject entityId) {
        this.entityId = entityId;
        return this;
    }

    /**
     * Returns the id's getOid value, or null when no id is set; setHexString goes the other way,
     * wrapping a string in a new DBObject.
     */
    @JsonIgnore
    public String getHexString() {
        if (this.entityId == null) {
            return null;
        }
        return this.entityId.getOid();
    }

    public DependentEntity setHexString(String entityId) {
        this.entityId = new DBObject(entityId);
        return this;
    }

    public EntityType getEntityType() {
        return entityType;
    }

    public DependentEntity setEntityType(EntityType entityType) {
        this.entityType = entityType;
        return this;
    }

    public String getEntityName() {
        return entityName;
    }

    public DependentEntity setEntityName(String entityName) {
        this.entityName = entityName;
        return this;
    }

    /**
     * Equality uses only the id and the exact class. Two CubeDependentEntity objects with the same
     * id but different names are equal, while a cube and a workflow with the same id are not.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        DependentEntity that = (DependentEntity) o;
        return Objects.equals(entityId, that.entityId);
    }

    @Override
    public int hashCode() {
        return Objects.hash(entityId);
    }

    @Override
    public String toString() {
        return "DependentEntity{" +
                "entityId=" + entityId +
                ", entityType=" + entityType +
                ", entityName='" + entityName + '\'' +
                '}';
    }
}
