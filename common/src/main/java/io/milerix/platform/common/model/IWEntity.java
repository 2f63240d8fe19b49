/*
 * Base model with an entity id and type, serialized by Jackson with snake_case property names.
 * Setters return this for chaining, and validate supplies a validation result.
 */
package io.milerix.platform.common.model;

import com.fasterxml.jackson.databind.PropertyNamingStrategy;
import com.fasterxml.jackson.databind.annotation.JsonNaming;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;

import io.milerix.platform.common.core.EntityType;
import io.milerix.platform.common.validation.ValidationContext;

/**
 * Null fields are left out of the JSON, so an entity with only a type serializes as
 * {"entity_type": ...} with no entity_id key.
 */
@JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL)
@JsonNaming(value = PropertyNamingStrategy.SnakeCaseStrategy.class)
public class IWEntity {

  private String entityId;
  private EntityType entityType;

  public String getEntityId() {
    return entityId;
  }

  /**
   * The declared return type is IWEntity, so chaining on a subclass instance continues with the
   * base type.
   */
  public IWEntity setEntityId(String entityId) {
    this.entityId = entityId;
    return this;
  }

  public EntityType getEntityType() {
    return entityType;
  }

  public IWEntity setEntityType(EntityType entityType) {
    this.entityType = entityType;
    return this;
  }

  /**
   * The base implementation applies no checks and returns a new, empty ValidationContext on each
   * call.
   */
  public ValidationContext validate() {
    return new ValidationContext();
  }

}
