/*
 * Describes one failed configuration operation: the key involved, an error message, the request
 * kind and, optionally, the entity it concerned. Fluent setters fill it in. It can be serialized
 * by Jackson or turned into a Vert.x JsonObject through toJsonObject, and both use the same
 * snake_case keys.
 */
package io.milerix.platform.config.common.model;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.PropertyNamingStrategy;
import com.fasterxml.jackson.databind.annotation.JsonNaming;

import io.vertx.core.json.JsonObject;

@JsonNaming(PropertyNamingStrategy.SnakeCaseStrategy.class)
public class Error {
    @JsonProperty("status")
    private Status status;
    @JsonProperty("key")
    private String key;
    @JsonProperty("error")
    private String error;
    @JsonProperty("entity_id")
    private String entityId;
    @JsonProperty("entity_type")
    private EntityType entityType;
    @JsonProperty("request")
    private RequestType request;

    /**
     * A new Error starts with FAILURE status, so callers only need to set the other fields.
     */
    public Error() {
        status = Status.FAILURE;
    }

    public Status getStatus() {
        return status;
    }
    public String getKey() {
        return key;
    }
    public String getError() {
        return error;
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
    public Error setStatus(Status status) {
        this.status = status;
        return this;
    }

    public Error setKey(String key) {
        this.key = key;
        return this;
    }

    public Error setError(String error) {
        this.error = error;
        return this;
    }

    public Error setEntityId(String entityId) {
        this.entityId = entityId;
        return this;
    }

    public Error setEntityType(EntityType entityType) {
        this.entityType = entityType;
        return this;
    }

    public Error setRequest(RequestType request) {
        this.request = request;
        return this;
    }

    /**
     * status and request are written through their toString, so both must be set before this call.
     * key and error are copied as they are.
     */
    public JsonObject toJsonObject() {
        JsonObject jsonObject = new JsonObject();
        jsonObject.put("status", this.status.toString());
        jsonObject.put("key", this.key);
        jsonObject.put("error", this.error);
        // The entity fields are written only as a pair; if either one is null, both keys are left
        // out rather than written half-filled.
        if(this.entityId != null && this.entityType != null) {
            jsonObject.put("entity_id", this.entityId);
            jsonObject.put("entity_type", this.entityType.toString());
        }
        jsonObject.put("request", this.request.toString());
        return jsonObject;
    }
}
