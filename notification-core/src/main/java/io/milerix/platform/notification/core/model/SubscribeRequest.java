/*
 * Request payload that ties a list of users to one entity, identified by id and type, for
 * subscription. Setters return the same instance so calls can be chained. validate gathers every
 * missing-field problem plus each user's own validation results into one context, rather than
 * stopping at the first problem. Equality and the JSON text come from the fields, and the user
 * list is kept out of equality.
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

import java.util.List;
import java.util.Objects;

/**
 * Null fields are left out of the JSON and property names become snake case, so entityId is
 * written as entity_id.
 */
@JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL)
@JsonNaming(PropertyNamingStrategy.SnakeCaseStrategy.class)
public class SubscribeRequest extends EventBase {

    private String entityId;
    private EntityType entityType;
    private List<User> users;

    public String getEntityId() {
        return entityId;
    }

    public SubscribeRequest setEntityId(String entityId) {
        this.entityId = entityId;
        return this;
    }

    public EntityType getEntityType() {
        return entityType;
    }

    public SubscribeRequest setEntityType(EntityType entityType) {
        this.entityType = entityType;
        return this;
    }

    public List<User> getUsers() {
        return users;
    }

    public SubscribeRequest setUsers(List<User> users) {
        this.users = users;
        return this;
    }

    /**
     * An empty users list passes here and adds no user errors; only a null list is reported.
     */
    public ValidationContext validate() {
        ValidationContext vc = new ValidationContext();
        if (entityId == null) {
            vc.addError(ValidationErrorLevel.ERROR, "entity id can not be null in subscribe request");
        }
        if (entityType == null) {
            vc.addError(ValidationErrorLevel.ERROR, "entity type can not be null in subscribe request");
        }
        if (users == null) {
            vc.addError(ValidationErrorLevel.ERROR, "users list can not be null in subscribe request");
        } else {
            users.forEach(u -> vc.addAll(u.validate()));
        }

        return vc;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        SubscribeRequest that = (SubscribeRequest) o;
        // Users are ignored, so two requests for the same entity with different user lists are
        // equal and hash alike.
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
