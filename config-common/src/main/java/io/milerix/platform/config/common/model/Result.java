/*
 * Outcome record for a single config request: a status that starts as SUCCESS, the key involved,
 * an optional value, an optional entity id and type, and the RequestType that produced it. Setters
 * return this, so a result can be built in one chained expression. toJsonObject turns it into a
 * Vert.x JsonObject and drops the value and entity fields when they are unset.
 */
package io.milerix.platform.config.common.model;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.PropertyNamingStrategy;
import com.fasterxml.jackson.databind.annotation.JsonNaming;

import io.vertx.core.json.JsonObject;

@JsonNaming(PropertyNamingStrategy.SnakeCaseStrategy.class)
public class Result {

    /**
     * Defaults to SUCCESS, so setStatus is needed only to report a failure.
     */
    @JsonProperty(value = "status") private Status status = Status.SUCCESS;

    @JsonProperty(value = "key") private String key;

    @JsonProperty(value = "value") private Object value;

    @JsonProperty(value = "entity_id") private String entityId;

    @JsonProperty(value = "entity_type") private EntityType entityType;

    @JsonProperty(value = "request") private RequestType request;

    public Status getStatus() {
        return status;
    }

    public String getKey() {
        return key;
    }

    public Object getValue() {
        return value;
    }

    public String getEntityId() {
        return entityId;
    }

    public EntityType getEntityType() {
        return entityType;
    }

    public RequestType getRequest() {
        return request;
    }

    public Result setStatus(Status status) {
        this.status = status;
        return this;
    }

    public Result setKey(String key) {
        this.key = key;
        return this;
    }

    public Result setValue(Object value) {
        this.value = value;
        return this;
    }

    public Result setEntityId(String entityId) {
        this.entityId = entityId;
        return this;
    }

    public Result setEntityType(EntityType entityType) {
        this.entityType = entityType;
        return this;
    }

    public Result setRequest(RequestType request) {
        this.request = request;
        return this;
    }


    public JsonObject toJsonObject() {
        JsonObject jsonObject = new JsonObject();
        // status and request are written through toString, so both must be set before this call.
        // key is always present, as JSON null if unset.
        jsonObject.put("status", this.status.toString());
        jsonObject.put("key", this.key);
        if(this.value != null)
            jsonObject.put("value", this.value);
        // The entity fields are written as a pair: if either the id or the type is missing, both
        // are left out. For example, an id of "e1" with no type yields neither field.
        if(this.entityId != null && this.entityType != null){
            jsonObject.put("entity_id", this.entityId);
            jsonObject.put("entity_type", this.entityType.toString());
        }
        jsonObject.put("request", this.request.toString());
        return jsonObject;
    }

}
