/*
 * Represents one key and value pair to add to a configuration incrementally. The value can be any
 * object. validate checks both halves, and toJsonObject copies them into a Vert.x JsonObject under
 * the keys Jackson also uses.
 */
package io.milerix.platform.config.common.model;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.PropertyNamingStrategy;
import com.fasterxml.jackson.databind.annotation.JsonNaming;

import io.milerix.platform.common.validation.ValidationContext;
import io.milerix.platform.common.validation.ValidationErrorLevel;
import io.vertx.core.json.JsonObject;

@JsonNaming(PropertyNamingStrategy.SnakeCaseStrategy.class)
public class RequestAdditions {
    @JsonProperty("key")
    private String key;
    /**
     * Typed as Object, so the value can be a string, a number or a nested structure, whatever
     * Jackson reads from the request.
     */
    @JsonProperty("value")
    private Object value;

    public RequestAdditions() {

    }
    public String getKey() {
        return key;
    }
    public Object getValue() {
        return value;
    }
    public RequestAdditions setKey(String key) {
        this.key = key;
        return this;
    }

    public RequestAdditions setValue(Object value) {
        this.value = value;
        return this;
    }

    /**
     * Reports each problem separately: a null or empty key is one error and a null value is
     * another, so an empty instance yields two. An empty string or empty map as the value passes.
     */
    public ValidationContext validate() {
        ValidationContext vc = new ValidationContext();
        if(this.key == null || this.key.isEmpty()) vc.addError(ValidationErrorLevel.ERROR, "key cannot be null in incremental additions.");
        if(this.value == null) vc.addError(ValidationErrorLevel.ERROR, "value cannot be null in incremental additions");
        return vc;
    }

    /**
     * The value is handed to JsonObject as it is, without conversion.
     */
    public JsonObject toJsonObject() {
        JsonObject jsonObject = new JsonObject();
        jsonObject.put("key", this.key);
        jsonObject.put("value", this.value);
        return jsonObject;
    }
}
