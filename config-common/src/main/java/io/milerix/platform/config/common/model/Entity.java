/*
 * Identifies the object a configuration entry is attached to, as an id paired with an EntityType.
 * It serializes through Jackson under snake_case names and can also be turned into a Vert.x
 * JsonObject by hand.
 */
package io.milerix.platform.config.common.model;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.PropertyNamingStrategy;
import com.fasterxml.jackson.databind.annotation.JsonNaming;

import io.milerix.platform.common.validation.ValidationContext;
import io.milerix.platform.common.validation.ValidationErrorLevel;
import io.vertx.core.json.JsonObject;

@JsonNaming(PropertyNamingStrategy.SnakeCaseStrategy.class)
public class Entity {
    @JsonProperty("entity_id")
    private String entityId;
    @JsonProperty("entity_type")
    private EntityType entityType;

    public String getEntityId() {
        return entityId;
    }
    public EntityType getEntityType() {
        return entityType;
    }

    public Entity setEntityId(String entityId) {
        this.entityId = entityId;
        return this;
    }
    public Entity setEntityType(EntityType entityType) {
        this.entityType = entityType;
        return this;
    }

    /**
     * Collects one error for each missing field, so an empty Entity yields two errors; an
     * empty-string id passes, because only null is checked.
     */
    public ValidationContext validate(){
        ValidationContext vc = new ValidationContext();
        if(this.entityId == null){
            vc.addError(ValidationErrorLevel.ERROR, "Entity id cannot be null");
        }
        if(this.entityType == null){
            vc.addError(ValidationErrorLevel.ERROR, "Entity type cannot be null");
        }
        return vc;
    }

    /**
     * Builds the map with the same keys Jackson uses and writes the type through
     * EntityType.toString, giving values such as "table"; entityType must be set before this call.
     */
    public JsonObject toJsonObject() {
        JsonObject jsonObject = new JsonObject();
        jsonObject.put("entity_id", this.entityId);
        jsonObject.put("entity_type", this.entityType.toString());
        return jsonObject;
    }
}
