/*
 * Describes one incremental update: the key to change, a new value of any type, and an UpdType of
 * append or overwrite. Jackson fills it from key, upd_value and upd_type, and validate gathers one
 * error for each missing field. toJsonObject writes the three fields back and renders the update
 * type through UpdType's toString.
 */
package io.milerix.platform.config.common.model;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.PropertyNamingStrategy;
import com.fasterxml.jackson.databind.annotation.JsonNaming;

import io.milerix.platform.common.validation.ValidationContext;
import io.milerix.platform.common.validation.ValidationErrorLevel;
import io.vertx.core.json.JsonObject;

@JsonNaming(PropertyNamingStrategy.SnakeCaseStrategy.class)
public class RequestUpdates {

    @JsonProperty(value = "key")
    private String key;

    @JsonProperty(value = "upd_value")
    private Object updatedValue;

    @JsonProperty(value = "upd_type")
    private UpdType updatedType;

    public String getKey() {
        return key;
    }

    public Object getUpdatedValue() {
        return updatedValue;
    }

    public UpdType getUpdatedType() {
        return updatedType;
    }

    public RequestUpdates setKey(String key) {
        this.key = key;
        return this;
    }

    public RequestUpdates setUpdatedValue(Object updatedValue) {
        this.updatedValue = updatedValue;
        return this;
    }

    public RequestUpdates setUpdatedType(UpdType updatedType) {
        this.updatedType = updatedType;
        return this;
    }

    public ValidationContext validate() {
        ValidationContext vc = new ValidationContext();
        if(this.key == null || this.key.isEmpty())
            vc.addError(ValidationErrorLevel.ERROR, "key cannot be null or Empty in incremental updates.");
        if(this.updatedValue == null)
            vc.addError(ValidationErrorLevel.ERROR, "Updated Value cannot be null or Empty in incremental updates.");
        if(this.updatedType == null)
            vc.addError(ValidationErrorLevel.ERROR, "Update Type cannot be null or it must be either append or overwroite in incremental updates.");
        return vc;
    }

    /**
     * Expects updatedType to be set, as it is after a validate with no errors, because toString is
     * called on it directly.
     */
    public JsonObject toJsonObject(){
        JsonObject jsonObject = new JsonObject();
        jsonObject.put("key", this.key);
        jsonObject.put("upd_value", this.updatedValue);
        jsonObject.put("upd_type", this.updatedType.toString());
        return jsonObject;
    }
}
