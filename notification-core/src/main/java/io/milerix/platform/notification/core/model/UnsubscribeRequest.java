/*
 * Request payload naming one user to remove from an entity's subscribers, with the entity given by
 * id and type. Chained setters fill it. validate reports each missing field and, when a user is
 * present, merges that user's own validation errors into the same context. Equality and hashing
 * use only the entity fields, and toString renders the JSON form.
 */
package io.milerix.platform.notification.core.model;

import com.fasterxml.jackson.databind.PropertyNamingStrategy;
import com.fasterxml.jackson.databind.annotation.JsonNaming;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;

import io.milerix.platform.common.core.EntityType;
import io.milerix.platform.common.event.EventBase;
import io.milerix.platform.common.validation.ValidationContext;
import io.milerix.platform.common.validation.ValidationErrorLevel;
import io.milerix.platform.notification.common.model.User;
import io.vertx.core.json.Json;

import java.util.Objects;

/**
 * Nulls are dropped and names are written in snake case, for example entityType as entity_type.
 */
@JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL)
@JsonNaming(PropertyNamingStrategy.SnakeCaseStrategy.class)
public class UnsubscribeRequest extends EventBase {

    private String entityId;
    private EntityType entityType;
    private User user;

    public String getEntityId() {
        return entityId;
    }

    public UnsubscribeRequest setEntityId(String entityId) {
        this.entityId = entityId;
        return this;
    }

    public EntityType getEntityType() {
        return entityType;
    }

    public UnsubscribeRequest setEntityType(EntityType entityType) {
        this.entityType = entityType;
        return this;
    }

    public User getUser() {
        return user;
    }

    public UnsubscribeRequest setUser(User users) {
        this.user = users;
        return this;
    }

    public ValidationContext validate() {
        ValidationContext vc = new ValidationContext();
        if (entityId == null) {
            vc.addError(ValidationErrorLevel.ERROR, "Entity id can not be null in unsubscribe request");
        }
        if (entityType == null) {
            vc.addError(ValidationErrorLevel.ERROR, "Entity type can not be null in unsubscribe request");
        }
        if (user == null) {
            vc.addError(ValidationErrorLevel.ERROR, "User can not be null in unsubscribe request");
        } else {
            // Only reached for a non-null user, so the user's own checks never run on a missing
            // value.
            vc.addAll(user.validate());
        }
        return vc;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        UnsubscribeRequest that = (UnsubscribeRequest) o;
        // The user is not compared, so requests for one entity match whatever user they carry;
        // hashCode follows the same two fields.
        return Objects.equals(entityId, that.entityId) &&
                Objects.equals(entityType, that.entityType);
    }

    @Override
    public int hashCode() {
        return Objects.hash(entityId, entityType);
    }

    @Override
    public String toString() {
        return Json.encodePrettily(this);
    }
}
